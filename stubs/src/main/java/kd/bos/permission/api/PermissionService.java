// Stand-in for the Cosmic platform's kd.bos.permission.api.PermissionService: functional permission queries.
package kd.bos.permission.api;

public interface PermissionService {

    HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId);
}
