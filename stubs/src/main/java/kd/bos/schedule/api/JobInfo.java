// Stand-in for the Cosmic platform's kd.bos.schedule.api.JobInfo: a dispatched schedule job (app and parameters).
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

public class JobInfo {

    private String appId;
    private final Map<String, Object> params = new HashMap<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
