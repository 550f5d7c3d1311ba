// Stand-in for the Cosmic platform's kd.bos.form.IClientViewProxy: actions sent to the browser (download a file,
// close the window, call a control's method...). Here each action is printed.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object arg);

    void preInvokeControlMethod(String key, String methodName, Object... args);
}
