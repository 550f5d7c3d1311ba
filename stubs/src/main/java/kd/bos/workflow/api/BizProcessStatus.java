// Stand-in for the Cosmic platform's kd.bos.workflow.api.BizProcessStatus: only what this product's plug-ins call.
package kd.bos.workflow.api;

public class BizProcessStatus {}
