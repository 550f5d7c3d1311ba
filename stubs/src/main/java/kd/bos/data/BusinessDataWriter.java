// Stand-in for the Cosmic platform's kd.bos.data.BusinessDataWriter: only what this product's plug-ins call.
package kd.bos.data;

public class BusinessDataWriter {}
