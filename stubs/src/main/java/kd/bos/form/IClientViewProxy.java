// Stand-in for the Cosmic platform's kd.bos.form.IClientViewProxy: only what this product's plug-ins call.
package kd.bos.form;

public interface IClientViewProxy {}
