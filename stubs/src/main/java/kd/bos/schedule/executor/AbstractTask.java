// Stand-in for the Cosmic platform's kd.bos.schedule.executor.AbstractTask: only what this product's plug-ins call.
package kd.bos.schedule.executor;

public abstract class AbstractTask {}
