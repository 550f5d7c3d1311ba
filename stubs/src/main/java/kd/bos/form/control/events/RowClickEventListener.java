// Stand-in for the Cosmic platform's kd.bos.form.control.events.RowClickEventListener: only what this product's plug-ins call.
package kd.bos.form.control.events;

public interface RowClickEventListener {}
