package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

/**
 * 申报模板列在用户界面上的格式：列标识、标题、是否显示、是否冻结
 */
public class FormatColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String title;
    private boolean visible = true;
    private boolean freeze;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }
}
