// Stand-in for the Cosmic platform's kd.bos.entity.AppInfo: an application (id, number, name, home page form).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {

    private String id;
    private String number;
    private String appId;
    private LocaleString name;
    private String homeId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The number of the application this one extends (its own number when it extends none). */
    public String getAppId() {
        return appId != null ? appId : number;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getHomeId() {
        return homeId;
    }

    public void setHomeId(String homeId) {
        this.homeId = homeId;
    }
}
