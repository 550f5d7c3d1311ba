// Stand-in for the Cosmic platform's kd.bos.service.ServiceFactory: gives the platform service behind an interface.
package kd.bos.service;

import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.StorePermissionService;

public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        if (type == PermissionService.class) {
            return type.cast(new StorePermissionService());
        }
        throw new IllegalArgumentException("No platform service " + type.getName());
    }
}
