// Stand-in for the Cosmic platform's kd.bos.exception.KDBizException: only what this product's plug-ins call.
package kd.bos.exception;

public class KDBizException {}
