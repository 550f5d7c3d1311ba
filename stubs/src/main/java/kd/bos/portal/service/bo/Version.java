// Stand-in for the Cosmic platform's kd.bos.portal.service.bo.Version: an installed product and its version.
package kd.bos.portal.service.bo;

public class Version {

    private final String productNumber;
    private final String version;

    public Version(String productNumber, String version) {
        this.productNumber = productNumber;
        this.version = version;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public String getVersion() {
        return version;
    }
}
