// Stand-in for the Cosmic platform's kd.bos.form.gpt.IGPTAction: only what this product's plug-ins call.
package kd.bos.form.gpt;

public interface IGPTAction {}
