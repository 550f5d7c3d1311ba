// Stand-in for the Cosmic platform's kd.bos.form.events.HyperLinkClickEvent: only what this product's plug-ins call.
package kd.bos.form.events;

public class HyperLinkClickEvent {}
