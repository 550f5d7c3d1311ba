// Stand-in for the Cosmic platform's kd.bos.thread.ThreadLifeCycleManager: only what this product's plug-ins call.
package kd.bos.thread;

public class ThreadLifeCycleManager {}
