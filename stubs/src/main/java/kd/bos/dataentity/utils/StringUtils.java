// Stand-in for the Cosmic platform's kd.bos.dataentity.utils.StringUtils: only what this product's plug-ins call.
package kd.bos.dataentity.utils;

public class StringUtils {}
