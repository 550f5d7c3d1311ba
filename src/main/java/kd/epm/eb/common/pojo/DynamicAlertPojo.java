package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 动态提示框的内容：页面标题、提示标题、提示明细与样式
 */
public class DynamicAlertPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pageTitleString;
    private String titleString;
    private String messageString;
    private StylePojo stylePojo;

    public String getPageTitleString() {
        return pageTitleString;
    }

    public void setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
    }

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public String getMessageString() {
        return messageString;
    }

    public void setMessageString(String messageString) {
        this.messageString = messageString;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }
}
