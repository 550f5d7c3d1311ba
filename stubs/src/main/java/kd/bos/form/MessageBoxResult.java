// Stand-in for the Cosmic platform's kd.bos.form.MessageBoxResult: only what this product's plug-ins call.
package kd.bos.form;

public enum MessageBoxResult {
    ;
}
