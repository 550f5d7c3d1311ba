// Stand-in for the Cosmic platform's kd.bos.form.FormShowParameter: what form to open, how, and with which custom
// parameters; the open view keeps it. What nothing here reads (parent form, title bar, right check) is not kept; extra
// plug-ins (addCustPlugin) are kept.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;
    private String pageId;
    private String parentPageId;
    private String appId;
    private String caption;
    private boolean showClose = true;
    private OperationStatus status;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private FormConfig formConfig;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final List<String> custPlugins = new ArrayList<>();

    // Builds a parameter from an open-parameter map: "formId", "pkId" (then a BaseShowParameter), "pageId",
    // "parentPageId"; every other entry becomes a custom parameter.
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = map.containsKey("pkId") ? new BaseShowParameter() : new FormShowParameter();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String v = e.getValue() == null ? null : e.getValue().toString();
            switch (e.getKey()) {
                case "formId": p.setFormId(v); break;
                case "pageId": p.setPageId(v); break;
                case "parentPageId": p.setParentPageId(v); break;
                case "pkId": ((BaseShowParameter) p).setPkId(e.getValue()); break;
                default: p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    // As on the platform, a parameter gets its page id when first asked for it (before the form is shown, too).
    public String getPageId() {
        if (pageId == null) {
            pageId = kd.bos.mvc.SessionManager.newPageId();
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public void setParentFormId(String parentFormId) {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setShowTitle(boolean showTitle) {
    }

    public boolean isShowClose() {
        return showClose;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void setHasRight(boolean hasRight) {
    }

    public OperationStatus getStatus() {
        return status == null ? OperationStatus.ADDNEW : status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = FormMetadataCache.getFormConfig(formId);
        }
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    // The parameter the form was shown with: this one.
    public FormShowParameter getShowParameter() {
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.clear();
        if (params != null) {
            customParams.putAll(params);
        }
    }

    // What the Host prints for a shown form.
    public String describe() {
        StringBuilder sb = new StringBuilder(String.valueOf(formId));
        if (caption != null) {
            sb.append(" \"").append(caption).append('"');
        }
        sb.append(' ').append(openStyle.getShowType());
        if (status != null) {
            sb.append(' ').append(status);
        }
        describeMore(sb);
        if (!customParams.isEmpty()) {
            sb.append(" params=").append(customParams);
        }
        if (closeCallBack != null) {
            sb.append(" callback=").append(closeCallBack.getActionId());
        }
        return sb.toString();
    }

    protected void describeMore(StringBuilder sb) {
    }
}
