/*
 * Opens a bill form in a new tab inside an application, skipping the show step when a page with
 * the expected id is already open. openBill first opens the application through OpenPageUtils. It
 * then derives the bill's page id from the main view's page id, the form id and the bill key via
 * getBillPageId. The form is shown either on the calling view or on the application page, whose id
 * getAppPageId builds from the app number and the main page id. createShowFormParameter and
 * addCustomParam build the show parameter for that call.
 */
package kd.epm.eb.formplugin.gpt.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ShowFormUtil {
    private static final Log log = LogFactory.getLog(ShowFormUtil.class);

    public static void openBill(String appId, String billFormId, Object billPkId, IFormView myView, String crossPageData) {
        Map<String, Object> para = new HashMap<>();
        para.put("formId",billFormId);
        para.put("pkId",billPkId);
        // A copy carrying the view is handed to openApp; the view is removed again before these
        // entries become custom params of the form.
        Map<String, Object> tmpParams = new HashMap<>(para);
        tmpParams.put("view", myView);

        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        String appNumber = appInfo.getNumber();
        String mainPageId = appInfo.getHomeId();
        // An app with no configured home page, or whose home form metadata cannot be loaded,
        // aborts with KDBizException before anything opens.
        if (mainPageId == null || mainPageId.trim().length() == 0) {
            throw new KDBizException("Application main page no config。");
        }
        DynamicObject pageObject = BusinessDataServiceHelper.loadSingleFromCache(mainPageId, "bos_formmeta", "number, inheritpath");
        if (pageObject == null) {
            throw new KDBizException("Application main page not exists。");
        }
        String mainPageNumber = pageObject.getString("number");
        // billPkId must not be null here, since toString would throw.
        String billPkIdString = billPkId.toString();
        tmpParams.put("appname", appInfo.getName().getLocaleValue());
        tmpParams.put("appmainnumber", mainPageNumber);
        tmpParams.put("pkId", billPkIdString);

        OpenPageUtils.openApp(appInfo.getNumber(), null, tmpParams, myView);
        tmpParams.remove("view");

        // E.g. form "bill_x", main page id "root1" and key 100 give "bill_xroot1_100".
        String pageId = getBillPageId(myView.getMainView(), billFormId, billPkIdString); // 外观模式的指定ID
        IFormView formIdPage = myView.getViewNoPlugin(pageId);
        // A view already found under this id means the bill is open, and nothing more is shown.
        if (formIdPage == null) {
            IFormView mainPageView = myView.getMainView();
            if(mainPageView == null) {
                log.info("openBill----mainPageView or mainPageID is null");
                return;
            }
            // 打开一个单据详细界面
            String appPageId = getAppPageId(mainPageView.getPageId(), appNumber); // 外观模式的指定ID
            IFormView appPageView = mainPageView.getViewNoPlugin(appPageId);
            if (appPageView == null) {
                log.info("openBill----appPageView is null");
                return;
            }
            else if (appPageView.getPageId().equalsIgnoreCase(mainPageView.getPageId())) { // 应用页即主页面时直接使用主页面
                appPageView = mainPageView;
            }

            FormShowParameter fsp = createShowFormParameter(billFormId,tmpParams);
            fsp.setHasRight(true);
            fsp.setAppId(appNumber);
            fsp.setCustomParam("appid", appNumber);
            fsp.setCustomParam("crossPageData", crossPageData);
            addCustomParam(fsp, tmpParams);
            fsp.setPageId(pageId);
            // When the caller is the app page itself the form is shown directly; otherwise it is
            // shown on the app page and the caller's actions are sent to that page.
            if (myView.getPageId().equals(appPageView.getPageId())) {
                myView.showForm(fsp);
            } else {
                appPageView.showForm(fsp);
                // 将多对象的action发送到对应的页面
                myView.sendFormAction(appPageView);
            }
        }
    }

    public static FormShowParameter createShowFormParameter(String formNumber, Map<String, Object> parameter) {
        FormShowParameter sp = FormShowParameter.createFormShowParameter(parameter);
        // Opens as a new tab in the "_submaintab_" target, and the custom params are replaced with
        // an empty map, so only those set afterwards remain.
        sp.getOpenStyle().setShowType(ShowType.NewTabPage);
        sp.getOpenStyle().setTargetKey("_submaintab_");
        Map<String, Object> map = new HashMap<>();
        sp.setCustomParams(map);
        return sp;
    }

    public static void addCustomParam(FormShowParameter fsp, Map<String, Object> customParams) {
        if(customParams != null) {
            // Each entry overwrites a custom param of the same key; a null map is ignored.
            customParams.forEach(fsp::setCustomParam);
        }
    }

    public static String getBillPageId(IFormView targetView, String formId, String billPkid) { // 外观模式生成页面的ID方法
        return formId + targetView.getPageId() + '_' + billPkid;
    }

    public static String getAppPageId(String mainPageViewPageId, String appNumber) {
        // Plain concatenation without a separator, e.g. app "eb" and main page "root1" give
        // "ebroot1".
        return appNumber + mainPageViewPageId;
    }
}
