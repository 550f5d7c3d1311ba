// Stand-in for the Cosmic platform's kd.bos.dlock.DLock: only what this product's plug-ins call.
package kd.bos.dlock;

public class DLock {}
