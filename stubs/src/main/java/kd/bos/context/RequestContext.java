// Stand-in for the Cosmic platform's kd.bos.context.RequestContext: only what this product's plug-ins call.
package kd.bos.context;

public class RequestContext {}
