// Stand-in for the Cosmic platform's kd.bos.entity.operate.result.OperationResult: only what this product's plug-ins call.
package kd.bos.entity.operate.result;

public class OperationResult {}
