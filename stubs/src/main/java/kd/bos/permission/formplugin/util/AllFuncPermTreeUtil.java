// Stand-in for the Cosmic platform's kd.bos.permission.formplugin.util.AllFuncPermTreeUtil: only what this product's plug-ins call.
package kd.bos.permission.formplugin.util;

public class AllFuncPermTreeUtil {}
