// Stand-in for the Cosmic platform's kd.bos.permission.api.PermissionService: only what this product's plug-ins call.
package kd.bos.permission.api;

public class PermissionService {}
