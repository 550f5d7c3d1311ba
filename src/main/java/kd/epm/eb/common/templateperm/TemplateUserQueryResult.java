package kd.epm.eb.common.templateperm;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 用户的模板权限：hasAllPerm 时不受限；否则 templates 为有权限的模板，templateEntityMap 为模板 -> 有权限的组织（含 0 表示全部组织）
 */
public class TemplateUserQueryResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean hasAllPerm;
    private final Set<Long> templates;
    private final Map<Long, Set<Long>> templateEntityMap;

    public TemplateUserQueryResult(boolean hasAllPerm, Set<Long> templates, Map<Long, Set<Long>> templateEntityMap) {
        this.hasAllPerm = hasAllPerm;
        this.templates = templates;
        this.templateEntityMap = templateEntityMap;
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public Set<Long> getTemplates() {
        return templates;
    }

    public Map<Long, Set<Long>> getTemplateEntityMap() {
        return templateEntityMap;
    }
}
