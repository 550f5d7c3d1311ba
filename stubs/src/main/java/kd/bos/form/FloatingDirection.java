// Stand-in for the Cosmic platform's kd.bos.form.FloatingDirection: only what this product's plug-ins call.
package kd.bos.form;

public enum FloatingDirection {
    ;
}
