// Stand-in for the Cosmic platform's kd.bos.form.FormConfig: a form's configuration (caption, entity, app, plug-ins).
// There is no form metadata here: a form's config names the form itself and lists the plug-ins the Host opened it with.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;

public class FormConfig {

    private final String formId;
    private LocaleString caption;
    private String appId;
    private final List<Plugin> plugins = new ArrayList<>();

    public FormConfig(String formId) {
        this.formId = formId;
        this.caption = new LocaleString(formId);
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getEntityTypeId() {
        return formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBizAppNumber() {
        return appId;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
