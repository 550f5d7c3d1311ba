// Stand-in for the Cosmic platform's kd.bos.entity.earlywarn.warn.YzjPublicNumberInfo: a public account of the Yunzhijia
// messenger an early warning can be sent from.
package kd.bos.entity.earlywarn.warn;

public class YzjPublicNumberInfo {

    private final String pubNumber;

    public YzjPublicNumberInfo(String pubNumber) {
        this.pubNumber = pubNumber;
    }

    public String getPubNumber() {
        return pubNumber;
    }
}
