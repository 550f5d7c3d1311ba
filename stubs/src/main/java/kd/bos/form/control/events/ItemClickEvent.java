// Stand-in for the Cosmic platform's kd.bos.form.control.events.ItemClickEvent: only what this product's plug-ins call.
package kd.bos.form.control.events;

public class ItemClickEvent {}
