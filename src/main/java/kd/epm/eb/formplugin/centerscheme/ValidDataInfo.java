package kd.epm.eb.formplugin.centerscheme;

import java.util.HashMap;
import java.util.Map;

/**
 * 引入文件中有效的业务模型、组织、科目、审批人：编码 -> id（组织、科目按业务模型编码分组）
 */
public class ValidDataInfo {

    private Map<String, Long> validBizModelInfo = new HashMap<>(4);
    private final Map<String, Map<String, Long>> validEntityInfo = new HashMap<>(4);
    private final Map<String, Map<String, Long>> validAccountInfo = new HashMap<>(4);
    private Map<String, Long> validUserInfo = new HashMap<>(4);

    public Map<String, Long> getValidBizModelInfo() {
        return validBizModelInfo;
    }

    public void setValidBizModelInfo(Map<String, Long> validBizModelInfo) {
        this.validBizModelInfo = validBizModelInfo;
    }

    public Map<String, Map<String, Long>> getValidEntityInfo() {
        return validEntityInfo;
    }

    public Map<String, Map<String, Long>> getValidAccountInfo() {
        return validAccountInfo;
    }

    public Map<String, Long> getValidUserInfo() {
        return validUserInfo;
    }

    public void setValidUserInfo(Map<String, Long> validUserInfo) {
        this.validUserInfo = validUserInfo;
    }
}
