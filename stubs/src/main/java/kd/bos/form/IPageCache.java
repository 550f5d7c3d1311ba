// Stand-in for the Cosmic platform's kd.bos.form.IPageCache: only what this product's plug-ins call.
package kd.bos.form;

public interface IPageCache {}
