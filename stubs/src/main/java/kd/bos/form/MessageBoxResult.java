// Stand-in for the Cosmic platform's kd.bos.form.MessageBoxResult: the button the user pressed on a confirmation.
package kd.bos.form;

public enum MessageBoxResult {
    None(0), OK(1), Cancel(2), Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
