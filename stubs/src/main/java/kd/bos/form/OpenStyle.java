// Stand-in for the Cosmic platform's kd.bos.form.OpenStyle: how and where a shown form opens. The Host prints the show
// type; where and how big the form is drawn (target, size, floating, focus) it does not keep.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }

    public void setFloatingDirection(FloatingDirection floatingDirection) {
    }

    public void setNoSwitchFocus(boolean noSwitchFocus) {
    }
}
