// Stand-in for the Cosmic platform's kd.bos.form.operate.SetEntryTop: only what this product's plug-ins call.
package kd.bos.form.operate;

public class SetEntryTop {}
