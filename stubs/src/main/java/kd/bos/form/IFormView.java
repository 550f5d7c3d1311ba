// Stand-in for the Cosmic platform's kd.bos.form.IFormView: the view of an open form, as its plug-ins see it.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    String getFormId();

    String getEntityId();

    <T extends FormShowParameter> T getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IFormView getMainView();

    <T> T getService(Class<T> type);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer millis);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer millis);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showOperationResult(OperationResult result);

    void showLoading(LocaleString text);

    void hideLoading();

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    Object getReturnData();

    void close();

    void activate();

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void addCustomControls(String... keys);

    void createControlIndex(List<Control> controls);

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);

    List<Object> getActionResult();
}
