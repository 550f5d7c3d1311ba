// Stand-in for the Cosmic platform's kd.bos.form.CloseCallBack: only what this product's plug-ins call.
package kd.bos.form;

public class CloseCallBack {}
