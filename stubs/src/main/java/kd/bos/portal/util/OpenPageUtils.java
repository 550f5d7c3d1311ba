// Stand-in for the Cosmic platform's kd.bos.portal.util.OpenPageUtils: only what this product's plug-ins call.
package kd.bos.portal.util;

public class OpenPageUtils {}
