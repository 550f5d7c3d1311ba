// Stand-in for the Cosmic platform's kd.bos.permission.api.HasPermDimObjResult: only what this product's plug-ins call.
package kd.bos.permission.api;

public class HasPermDimObjResult {}
