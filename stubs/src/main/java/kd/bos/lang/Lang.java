// Stand-in for the Cosmic platform's kd.bos.lang.Lang: only what this product's plug-ins call.
package kd.bos.lang;

public class Lang {}
