// Stand-in for the Cosmic platform's kd.bos.servicehelper.license.LicenseServiceHelper: the licence checks stay in
// force and there is no licence here, so every check refuses whatever the user, group, module or date.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    /** The licence-server generation the checks belong to (callers check only from version 4 on). */
    public static String getProductVersion() {
        return "5.0";
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return new LicenseCheckResult(false, "No licence: user " + userId + " is not in licence group " + groupId + ".");
    }

    public static LicenseCheckResult checkLicenseModules(String appId) {
        return new LicenseCheckResult(false, "No licence for application " + appId + ".");
    }
}
