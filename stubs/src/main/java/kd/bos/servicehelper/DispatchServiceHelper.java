// Stand-in for the Cosmic platform's kd.bos.servicehelper.DispatchServiceHelper: only what this product's plug-ins call.
package kd.bos.servicehelper;

public class DispatchServiceHelper {}
