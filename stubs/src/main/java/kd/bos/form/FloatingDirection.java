// Stand-in for the Cosmic platform's kd.bos.form.FloatingDirection: where a floating form opens.
package kd.bos.form;

public enum FloatingDirection {
    RightCenter
}
