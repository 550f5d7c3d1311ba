// Stand-in for the Cosmic platform's kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo: the message an early warning
// sends: links to open on the PC and on mobile.
package kd.bos.entity.earlywarn.warn;

public class EarlyWarnMessageInfo {

    private String contentUrl;
    private String mobContentUrl;

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }
}
