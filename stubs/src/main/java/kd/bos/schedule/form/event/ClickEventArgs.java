// Stand-in for the Cosmic platform's kd.bos.schedule.form.event.ClickEventArgs: only what this product's plug-ins call.
package kd.bos.schedule.form.event;

public class ClickEventArgs {}
