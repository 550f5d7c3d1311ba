// Stand-in for the Cosmic platform's kd.bos.exception.KDException: only what this product's plug-ins call.
package kd.bos.exception;

public class KDException {}
