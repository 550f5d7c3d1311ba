// Stand-in for the Cosmic platform's kd.bos.form.MessageBoxOptions: the buttons of a confirmation.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
