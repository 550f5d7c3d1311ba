// Stand-in for the Cosmic platform's kd.bos.form.gpt.IGPTAction: an action the GPT service calls on a form plug-in.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {

    Map<String, String> invokeAction(String action, Map<String, String> params);
}
