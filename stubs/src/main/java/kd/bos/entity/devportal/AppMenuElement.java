// Stand-in for the Cosmic platform's kd.bos.entity.devportal.AppMenuElement: a menu item of an app and the form it opens.
package kd.bos.entity.devportal;

public class AppMenuElement {

    private final String formNumber;

    public AppMenuElement(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getFormNumber() {
        return formNumber;
    }
}
