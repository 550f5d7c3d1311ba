package kd.epm.eb.common.enums;

import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.ModelServiceHelper;

/**
 * 体系的应用类型：index 为体系 epm_model.reporttype 的取值，appnum 为所属应用编码
 */
public enum ApplicationTypeEnum {
    /** 预算编制（传统表报），应用 eb */
    EB("2", "eb"),
    /** 预算编制（新表报），与传统表报同在应用 eb 下 */
    BG("5", "eb"),
    /** 预算控制 */
    BGC("6", "bgc"),
    /** 预算管理 */
    BGM("7", "bgm"),
    /** 预算建模 */
    BGMD("8", "bgmd"),
    /** 预算基础数据 */
    BGBD("9", "bgbd");

    private static final String[] MODEL_KEYS = {"KEY_MODEL_ID", "model", "modelId", "modelid"};

    private final String index;
    private final String appnum;

    ApplicationTypeEnum(String index, String appnum) {
        this.index = index;
        this.appnum = appnum;
    }

    public String getIndex() {
        return index;
    }

    public String getAppnum() {
        return appnum;
    }

    public static ApplicationTypeEnum getEnumByIndex(String index) {
        for (ApplicationTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    public static boolean isBGMD(String reportType) {
        return BGMD.index.equals(reportType);
    }

    /**
     * 按应用编码取应用类型；应用 eb 下同时有传统表报和新表报，按界面所在体系的报表类型区分
     */
    public static ApplicationTypeEnum getEnumByNumber(String appnum, IFormView view) {
        if (EB.appnum.equals(appnum)) {
            String reportType = getViewModelReportType(view);
            return BG.index.equals(reportType) ? BG : EB;
        }
        for (ApplicationTypeEnum e : values()) {
            if (e.appnum.equals(appnum)) {
                return e;
            }
        }
        return null;
    }

    private static String getViewModelReportType(IFormView view) {
        if (view == null) {
            return null;
        }
        Object modelId = null;
        for (String key : MODEL_KEYS) {
            modelId = view.getPageCache().get(key);
            if (modelId == null && view.getFormShowParameter() != null) {
                modelId = view.getFormShowParameter().getCustomParam(key);
            }
            if (modelId != null && !"".equals(modelId.toString()) && !"0".equals(modelId.toString())) {
                break;
            }
            modelId = null;
        }
        if (modelId == null) {
            return null;
        }
        Long id;
        try {
            id = modelId instanceof Number ? ((Number) modelId).longValue() : Long.valueOf(modelId.toString());
        } catch (NumberFormatException e) {
            return null;
        }
        return ModelServiceHelper.getReportType(id);
    }
}
