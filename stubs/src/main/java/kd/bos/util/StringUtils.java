// Stand-in for the Cosmic platform's kd.bos.util.StringUtils: only what this product's plug-ins call.
package kd.bos.util;

public class StringUtils {}
