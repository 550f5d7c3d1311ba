// Stand-in for the Cosmic platform's kd.bos.permission.cache.util.PermCommonUtil: only what this product's plug-ins call.
package kd.bos.permission.cache.util;

public class PermCommonUtil {}
