// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.events.LoadDataEventArgs: only what this product's plug-ins call.
package kd.bos.entity.datamodel.events;

public class LoadDataEventArgs {}
