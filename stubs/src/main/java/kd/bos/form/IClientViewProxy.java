// Stand-in for the Cosmic platform's kd.bos.form.IClientViewProxy: actions sent to the browser (download a file,
// close the window, call a control's method, a control's new property...). Here each action is printed, but a
// control's property, which its control prints.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object arg);

    void preInvokeControlMethod(String key, String methodName, Object... args);

    void setFieldProperty(String key, String property, Object value);
}
