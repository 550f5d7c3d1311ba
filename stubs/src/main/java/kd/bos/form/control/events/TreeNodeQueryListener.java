// Stand-in for the Cosmic platform's kd.bos.form.control.events.TreeNodeQueryListener: only what this product's plug-ins call.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {}
