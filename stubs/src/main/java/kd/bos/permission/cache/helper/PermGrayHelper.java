// Stand-in for the Cosmic platform's kd.bos.permission.cache.helper.PermGrayHelper: only what this product's plug-ins call.
package kd.bos.permission.cache.helper;

public class PermGrayHelper {}
