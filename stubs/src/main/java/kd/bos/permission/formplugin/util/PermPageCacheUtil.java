// Stand-in for the Cosmic platform's permission page cache helper (kd.bos.permission.formplugin.util): a value of the
// permission form's page cache, else the form's custom parameter of that name (then kept in the page cache).
package kd.bos.permission.formplugin.util;

import kd.bos.form.IFormView;

public class PermPageCacheUtil {

    private final IFormView view;

    public PermPageCacheUtil(IFormView view) {
        this.view = view;
    }

    public String get(String key) {
        String value = view.getPageCache().get(key);
        if (value == null) {
            Object param = view.getFormShowParameter().getCustomParam(key);
            if (param != null) {
                value = param.toString();
                view.getPageCache().put(key, value);
            }
        }
        return value;
    }
}
