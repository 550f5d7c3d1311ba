// Stand-in for the Cosmic platform's kd.bos.list.events.F7SelectedListRemoveListener: only what this product's plug-ins call.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {}
