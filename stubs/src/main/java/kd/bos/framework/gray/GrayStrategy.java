// Stand-in for the Cosmic platform's kd.bos.framework.gray.GrayStrategy: only what this product's plug-ins call.
package kd.bos.framework.gray;

public class GrayStrategy {}
