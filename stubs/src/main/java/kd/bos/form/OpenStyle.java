// Stand-in for the Cosmic platform's kd.bos.form.OpenStyle: how and where a shown form opens.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private StyleCss inlineStyleCss;
    private FloatingDirection floatingDirection;
    private boolean noSwitchFocus;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public FloatingDirection getFloatingDirection() {
        return floatingDirection;
    }

    public void setFloatingDirection(FloatingDirection floatingDirection) {
        this.floatingDirection = floatingDirection;
    }

    public boolean isNoSwitchFocus() {
        return noSwitchFocus;
    }

    public void setNoSwitchFocus(boolean noSwitchFocus) {
        this.noSwitchFocus = noSwitchFocus;
    }
}
