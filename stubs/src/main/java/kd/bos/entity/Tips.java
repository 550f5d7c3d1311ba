// Stand-in for the Cosmic platform's kd.bos.entity.Tips: a tip shown beside a field (type "text", its content).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    private String type;
    private LocaleString content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return String.valueOf(content);
    }
}
