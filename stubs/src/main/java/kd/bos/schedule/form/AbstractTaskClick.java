// Stand-in for the Cosmic platform's kd.bos.schedule.form.AbstractTaskClick: only what this product's plug-ins call.
package kd.bos.schedule.form;

public abstract class AbstractTaskClick {}
