// Stand-in for the Cosmic platform's early-warning message settings: whether warned rows go out in one merged message.
package kd.bos.entity.earlywarn.warn;

public class WarnMessageConfig {

    private boolean mergeSendMessage;

    public boolean isMergeSendMessage() {
        return mergeSendMessage;
    }

    public void setMergeSendMessage(boolean mergeSendMessage) {
        this.mergeSendMessage = mergeSendMessage;
    }
}
