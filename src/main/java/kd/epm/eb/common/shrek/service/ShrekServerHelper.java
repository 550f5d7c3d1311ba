package kd.epm.eb.common.shrek.service;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.olap.service.pkgversioncheck.PkgVersionCheckService;
import kd.epm.shrek.stub.ShrekServer;

/**
 * 多维库（Shrek）服务端的信息
 */
public class ShrekServerHelper {

    private static final ShrekServerHelper INSTANCE = new ShrekServerHelper();

    public static ShrekServerHelper get() {
        return INSTANCE;
    }

    /** 体系数据集所在的多维库服务端版本是否不低于 major.minor.patch */
    public boolean equalsVersion(Model model, Dataset dataset, int major, int minor, int patch) {
        String required = major + "." + minor + "." + patch;
        return PkgVersionCheckService.compareVersion(ShrekServer.get().getVersion(), required) >= 0;
    }
}
