// Stand-in for the Cosmic platform's kd.bos.threads.ThreadPools: only what this product's plug-ins call.
package kd.bos.threads;

public class ThreadPools {}
