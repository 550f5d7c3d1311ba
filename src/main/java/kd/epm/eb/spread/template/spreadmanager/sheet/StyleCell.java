package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;

/**
 * 单元格的样式：文本缩进（成员在树中的层次）
 */
public class StyleCell implements Serializable {

    private static final long serialVersionUID = 1L;

    private int textIndent;

    public int getTextIndent() {
        return textIndent;
    }

    public void setTextIndent(int textIndent) {
        this.textIndent = textIndent;
    }
}
