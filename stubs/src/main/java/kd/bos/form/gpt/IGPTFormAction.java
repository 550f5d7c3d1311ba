// Stand-in for the Cosmic platform's kd.bos.form.gpt.IGPTFormAction: an action the GPT service calls on the plug-in of
// an open form (by page id).
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTFormAction {

    Map<String, String> invokeAction(String pageId, String action, Map<String, String> params);
}
