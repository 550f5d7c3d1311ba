// Stand-in for the Cosmic platform's kd.bos.permission.formplugin.util.PermFormCommonUtil: only what this product's plug-ins call.
package kd.bos.permission.formplugin.util;

public class PermFormCommonUtil {}
