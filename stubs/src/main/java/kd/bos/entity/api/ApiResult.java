// Stand-in for the Cosmic platform's kd.bos.entity.api.ApiResult: only what this product's plug-ins call.
package kd.bos.entity.api;

public class ApiResult {}
