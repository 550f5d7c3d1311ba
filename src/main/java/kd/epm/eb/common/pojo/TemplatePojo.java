package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 报表模板的简要信息
 */
public class TemplatePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateIdLong;
    private String templateNumberString;
    private String templateNameString;

    public Long getTemplateIdLong() {
        return templateIdLong;
    }

    public void setTemplateIdLong(Long templateIdLong) {
        this.templateIdLong = templateIdLong;
    }

    public String getTemplateNumberString() {
        return templateNumberString;
    }

    public void setTemplateNumberString(String templateNumberString) {
        this.templateNumberString = templateNumberString;
    }

    public String getTemplateNameString() {
        return templateNameString;
    }

    public void setTemplateNameString(String templateNameString) {
        this.templateNameString = templateNameString;
    }
}
