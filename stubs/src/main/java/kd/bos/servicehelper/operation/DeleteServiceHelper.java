// Stand-in for the Cosmic platform's kd.bos.servicehelper.operation.DeleteServiceHelper: only what this product's plug-ins call.
package kd.bos.servicehelper.operation;

public class DeleteServiceHelper {}
