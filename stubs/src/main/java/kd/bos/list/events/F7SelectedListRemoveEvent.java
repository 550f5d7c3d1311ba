// Stand-in for the Cosmic platform's kd.bos.list.events.F7SelectedListRemoveEvent: only what this product's plug-ins call.
package kd.bos.list.events;

public class F7SelectedListRemoveEvent {}
