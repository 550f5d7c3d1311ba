// Stand-in for the Cosmic platform's kd.bos.license.api.LicenseCheckResult: whether a licence check passed, and why not.
package kd.bos.license.api;

public class LicenseCheckResult {

    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
