// Stand-in for the Cosmic platform's kd.bos.form.FormMetadataCache: form configurations by form id, made on first ask.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FormMetadataCache {

    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    public static FormConfig getFormConfig(String formId) {
        return formId == null ? null : CONFIGS.computeIfAbsent(formId, FormConfig::new);
    }
}
