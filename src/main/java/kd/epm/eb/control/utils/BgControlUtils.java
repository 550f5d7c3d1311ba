package kd.epm.eb.control.utils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.form.IFormView;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 预算控制的工具：控制记录（t_eb_bgcontrolrecord，fmodelid、fbizmodelid 及各维度成员列，自定义维度按维度的映射序号
 * fieldmapped 存于 fuserdefined{序号}id 列）、新增权限下的默认体系、文本处理。
 */
public class BgControlUtils {

    /** 平台权限项：新增 */
    private static final String PERM_ITEM_ADD = "47156aff000000ac";

    /**
     * 当前用户对表单有新增权限的体系：优先取用户上次选择的体系，否则取第一个有权限的体系；都没有时为 0
     */
    public static Long getAddNewPermissionIncludeUserSelectModelId(String entityId, IFormView view) {
        ApplicationTypeEnum app = view == null ? null : ModelUtil.queryApp(view);
        Set<Long> modelIds = new LinkedHashSet<>(app == null ? MemberPermHelper.getLimitedModelListByUser()
                : MemberPermHelper.getLimitedModelListByUser(app));
        modelIds.addAll(FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", app, entityId, PERM_ITEM_ADD));
        Long selected = UserSelectUtils.getUserSelectModelId(view);
        if (IDUtils.isNotNull(selected) && modelIds.contains(selected)) {
            return selected;
        }
        return modelIds.isEmpty() ? 0L : modelIds.iterator().next();
    }

    /** 以分隔符连接的消息 */
    public static String handleMessageList(String separator, List<String> messages) {
        if (messages == null || messages.isEmpty()) {
            return "";
        }
        return String.join(separator == null ? "" : separator, messages);
    }

    /** 体系的业务模型下是否已有控制记录 */
    public static boolean hasBgControlRecord(long modelId, long bizModelId) {
        return exists("select fid from t_eb_bgcontrolrecord where fmodelid = ? and fbizmodelid = ?", new Object[]{modelId, bizModelId});
    }

    /** 体系下是否已有控制记录 */
    public static boolean hasEbBgControlRecord(long modelId) {
        return exists("select fid from t_eb_bgcontrolrecord where fmodelid = ?", new Object[]{modelId});
    }

    /** 截取到单元格可容纳的长度 */
    public static String subCellString(String str, int maxLength) {
        if (str == null || maxLength < 0 || str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, maxLength);
    }

    /** 自定义维度在控制记录中的成员列名；不是自定义维度或没有映射序号时为空 */
    public static String getUserDefinedIdField(Dimension dimension) {
        if (dimension == null || dimension.isPreset()) {
            return "";
        }
        String mapped = dimension.getFieldMapped();
        if (StringUtils.isEmpty(mapped)) {
            return "";
        }
        mapped = mapped.trim().toLowerCase();
        if (mapped.matches("\\d+")) {
            return "fuserdefined" + Integer.parseInt(mapped) + "id";
        }
        if (!mapped.startsWith("f")) {
            mapped = "f" + mapped;
        }
        return mapped.endsWith("id") ? mapped : mapped + "id";
    }

    private static boolean exists(String sql, Object[] params) {
        try (DataSet ds = DB.queryDataSet(BgControlUtils.class.getName(), BgBaseConstant.epm, sql, params)) {
            return ds.hasNext();
        }
    }
}
