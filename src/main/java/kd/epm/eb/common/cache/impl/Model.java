package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 体系（epm_model）。
 */
public class Model extends BaseCache {

    private static final long serialVersionUID = 1L;

    private String reportType;

    public Model() {
    }

    public Model(Long id, String number, String name) {
        super(id, number, name);
    }

    public static Model of(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        Model model = new Model(obj.getLong("id"), obj.getString("number"), obj.getString("name"));
        if (obj.containsProperty("reporttype")) {
            model.setReportType(obj.getString("reporttype"));
        }
        return model;
    }

    /** 体系的应用类型（ApplicationTypeEnum 的 index） */
    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    /** 传统表报的预算编制体系 */
    public boolean isModelByEB() {
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    /** 新表报的预算编制体系 */
    public boolean isModelByNewEB() {
        return ApplicationTypeEnum.BG.getIndex().equals(reportType);
    }
}
