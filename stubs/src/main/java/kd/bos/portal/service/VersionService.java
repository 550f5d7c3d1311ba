// Stand-in for the Cosmic platform's kd.bos.portal.service.VersionService: the installed products are the store's
// "bos_productversion" rows (productnumber, version).
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.bos.portal.service.bo.Version;

public class VersionService {

    public static List<Version> getVersionInfos() {
        List<Version> versions = new ArrayList<>();
        for (DynamicObject row : EntityStore.rows("bos_productversion")) {
            versions.add(new Version(row.getString("productnumber"), row.getString("version")));
        }
        return versions;
    }
}
