package kd.epm.eb.business.templateperm;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 模板权限：eb_templateperm（model、templatetype 为 TemplateTypeEnum 的名称、template、user 为用户或用户组 id、
 * entity 为可用的组织，0 表示全部组织）。体系未设置任何模板权限时不受限；设置了权限的模板只对其中的用户（及所在用户组）开放，
 * 未设置权限的模板对所有人开放；体系管理员不受限。
 */
public class TemplatePermServiceHelper {

    private static final String TEMPLATE_PERM = "eb_templateperm";
    private static final Long ALL_ENTITY = 0L;

    /** 当前用户在体系下有权限的模板 */
    public static TemplateUserQueryResult getUserTemplatePermByModel(Long modelId, TemplateTypeEnum templateType) {
        return getUserTemplatePermDetails(modelId, templateType, null, null);
    }

    /**
     * 当前用户在体系下对模板（为空时为全部模板）及组织（为空时不限）的权限明细
     */
    public static TemplateUserQueryResult getUserTemplatePermDetails(Long modelId, TemplateTypeEnum templateType,
                                                                     Set<Long> templateIds, Set<Long> entityIds) {
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        TemplateTypeEnum type = templateType == null ? TemplateTypeEnum.BUDGET : templateType;
        Set<Long> templates = getModelTemplates(modelId, templateIds);
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("templatetype", "=", type.name()));
        List<DynamicObject> rows = QueryServiceHelper.query(TEMPLATE_PERM, "template,user,entity", filter.toArray());
        Long userId = UserUtils.getUserId();
        if (rows.isEmpty() || MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            return new TemplateUserQueryResult(true, templates, allEntities(templates));
        }
        Set<Long> owners = new HashSet<>(UserUtils.getAllRefUserGroupIds(userId));
        owners.add(userId);
        Set<Long> controlled = new HashSet<>(16);
        Map<Long, Set<Long>> userTemplates = new HashMap<>(16);
        for (DynamicObject row : rows) {
            long templateId = row.getLong("template");
            controlled.add(templateId);
            if (owners.contains(row.getLong("user"))) {
                userTemplates.computeIfAbsent(templateId, k -> new LinkedHashSet<>(8)).add(row.getLong("entity"));
            }
        }
        Set<Long> permTemplates = new LinkedHashSet<>(16);
        Map<Long, Set<Long>> templateEntityMap = new HashMap<>(16);
        for (Long templateId : templates) {
            Set<Long> entities;
            if (!controlled.contains(templateId)) {
                entities = Collections.singleton(ALL_ENTITY);
            } else if (userTemplates.containsKey(templateId)) {
                entities = userTemplates.get(templateId);
                if (entities.contains(ALL_ENTITY)) {
                    entities = Collections.singleton(ALL_ENTITY);
                } else if (entityIds != null) {
                    entities.retainAll(entityIds);
                }
            } else {
                continue;
            }
            if (!entities.isEmpty()) {
                permTemplates.add(templateId);
                templateEntityMap.put(templateId, new HashSet<>(entities));
            }
        }
        return new TemplateUserQueryResult(false, permTemplates, templateEntityMap);
    }

    private static Set<Long> getModelTemplates(Long modelId, Set<Long> templateIds) {
        Set<Long> result = new LinkedHashSet<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        if (templateIds != null) {
            filter.and(new QFilter("id", "in", templateIds));
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_templateentity", "id", filter.toArray())) {
            result.add(row.getLong("id"));
        }
        return result;
    }

    private static Map<Long, Set<Long>> allEntities(Set<Long> templates) {
        Map<Long, Set<Long>> map = new HashMap<>(templates.size());
        for (Long templateId : templates) {
            map.put(templateId, new HashSet<>(Collections.singleton(ALL_ENTITY)));
        }
        return map;
    }
}
