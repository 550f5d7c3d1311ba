/*
 * Opens forms inside an application tab of the portal main view. The app tab's page id is the app
 * number followed by the main view's page id, and openApp, openNewPage and both openBill methods
 * locate the app view that way. When the calling view already is that app view, they show the form
 * directly; otherwise they show it on the app view and send its actions through the caller.
 * openApp and the public openBill first check that the app's home page is configured and still
 * exists in bos_formmeta. activatePage brings an open page to the front and refreshes a few
 * business params on it.
 */
package kd.epm.eb.formplugin.forecast.util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

public class ShowFormUtil {
    private static final Log log = LogFactory.getLog(ShowFormUtil.class);
    /**
     * 打开应用
     *
     * @param appId  应用编码
     * @param myView 当前视图
     * @return 打开应用是否成功，true：成功，false：失败
     */
    public static boolean openApp(String appId, IFormView myView) {
        Map<String, Object> customParams = new HashMap<>();
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        String mainPageId = appInfo.getHomeId();
        // A null or blank home id shows a three-second tip and returns false.
        if (mainPageId == null || mainPageId.trim().length() == 0) {
            myView.showTipNotification(ResManager.loadKDString("应用首页没有配置，请配置后再试！", "ShowFormUtil_0", "bos-ais-core",new Object[0]), Integer.valueOf(3000));
            return false;
        }

        // Only number and inheritpath are loaded, from cache; a null result means the home page
        // form no longer exists.
        DynamicObject pageObject = BusinessDataServiceHelper.loadSingleFromCache(mainPageId, "bos_formmeta", "number, inheritpath");
        if (pageObject == null) {
            myView.showTipNotification(ResManager.loadKDString("应用首页页面不存在！", "ShowFormUtil_1", "bos-ais-core",new Object[0]), Integer.valueOf(3000));
            return false;
        }

        String mainPageNumber = pageObject.getString("number");
        customParams.put("appname" ,appInfo.getName().getLocaleValue());
        customParams.put("appmainnumber", mainPageNumber);
        OpenPageUtils.openApp(appInfo.getNumber(), null, customParams, myView);

        // If the app tab still cannot be found after the first open, the app is opened again, this
        // time passing its display name.
        String appPageId = getAppPageId(myView.getPageId(), appInfo.getNumber());
        IFormView appPageView = myView.getViewNoPlugin(appPageId);
        if (appPageView == null) {
            OpenPageUtils.openApp(appInfo.getNumber(), null, null, myView,appInfo.getName().getLocaleValue());
        }

        return true;
    }

    /**
     * True only when a view with that page id is reachable from myView.
     */
    public static boolean openPageExisted(String pageId, IFormView myView) {
        IFormView formIdPage = myView.getViewNoPlugin(pageId);
        return formIdPage != null;
    }

    /**
     * 二级页面展示
     *
     * @param appId  应用编码
     * @param fsp     fsp
     * @param myView 当前视图
     */
    public static void openNewPage(String appId,  FormShowParameter fsp, IFormView myView) {
        // Without a main view, the method logs and returns without showing anything.
        IFormView mainPageView = myView.getMainView();
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        if (mainPageView == null) {
            log.info("openBill----mainPageView or mainPageID is null");
            return;
        }

        String appPageId = getAppPageId(mainPageView.getPageId(), appInfo.getNumber());
        IFormView appPageView = mainPageView.getViewNoPlugin(appPageId);
        if (appPageView != null) {
            // When the app page id matches the main page id ignoring case, the main view object
            // itself is used as the app view.
            if (appPageView.getPageId().equalsIgnoreCase(mainPageView.getPageId())) {
                appPageView = mainPageView;
            }

            // If the caller already is the app view, it shows the form itself. Otherwise the app
            // view shows it, and its actions are sent through the caller so that the client
            // receives them.
            if (myView.getPageId().equals(appPageView.getPageId())) {
                myView.showForm(fsp);
            } else {
                appPageView.showForm(fsp);
                myView.sendFormAction(appPageView);
            }
        } else {
            log.info("openBill----appPageView is null");
        }
    }

    /**
     * 打开单据
     *
     * @param appId         应用编码
     * @param billFormId    待打开的单据标识    例如eb_editdbmodelbill
     * @param customParams  自定义参数
     * @param billPkId      单据主键
     */
    public static void openBill(String appId, String billFormId, Map<String, Object> customParams, Object billPkId, String pageId, IFormView myView) {
        // The caller's customParams map is changed in place: formId, appname and appmainnumber are
        // added to it.
        customParams.put("formId", billFormId);

        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        String appNumber = appInfo.getNumber();
        String mainPageId = appInfo.getHomeId();
        if (mainPageId == null || mainPageId.trim().length() == 0) {
            myView.showTipNotification(ResManager.loadKDString("应用首页没有配置，请配置后再试！", "ShowFormUtil_0", "bos-ais-core",new Object[0]), Integer.valueOf(3000));
            return;
        }
        DynamicObject pageObject = BusinessDataServiceHelper.loadSingleFromCache(mainPageId, "bos_formmeta", "number, inheritpath");
        if (pageObject == null) {
            myView.showTipNotification(ResManager.loadKDString("应用首页页面不存在！", "ShowFormUtil_1", "bos-ais-core",new Object[0]), Integer.valueOf(3000));
            return;
        }

        String mainPageNumber = pageObject.getString("number");
        customParams.put("appname", appInfo.getName().getLocaleValue());
        customParams.put("appmainnumber", mainPageNumber);
        OpenPageUtils.openApp(appInfo.getNumber(), (String) null, customParams, myView);
        // An empty pageId is derived from the form id, the main page id and the bill key, so the
        // same bill reuses its tab. For example, form "eb_editdbmodelbill", main page "P" and key
        // 42 give "eb_editdbmodelbillP_42".
        if(StringUtils.isEmpty(pageId)){
            pageId=getBillPageId(myView.getMainView(),billFormId,billPkId.toString());
        }
        // An open bill page is activated with the params; otherwise the private overload opens it
        // under that page id.
        IFormView formIdPage = myView.getViewNoPlugin(pageId);
        if (formIdPage != null) {
            activatePage(pageId, myView,customParams);
        } else {
            openBill(appNumber, billFormId,pageId,customParams, myView);
        }
    }

    /**
     * 二级页面启动功能(从工具栏和表单内部启动)
     *
     * @param appNumber 应用编码
     * @param formId    待打开的表单标识，例如eb_editdbmodelbill
     * @param customParams  自定义参数
     * @param myView    当前视图
     */
    private static void openBill(String appNumber,  String formId,String billPageId, Map<String, Object> customParams, IFormView myView) {
        IFormView mainPageView = myView.getMainView();
        if (mainPageView == null) {
            log.info("openBill----mainPageView or mainPageID is null");
            return;
        }

        String appPageId = getAppPageId(mainPageView.getPageId(), appNumber);
        IFormView appPageView = mainPageView.getViewNoPlugin(appPageId);
        if (appPageView != null) {
            if (appPageView.getPageId().equalsIgnoreCase(mainPageView.getPageId())) {
                appPageView = mainPageView;
            }

            // createShowFormParameter empties the custom params, so the caller's params must be
            // copied back afterwards, as addCustomParam does below.
            FormShowParameter fsp = createShowFormParameter(formId, customParams);
            fsp.setHasRight(true);
            fsp.setAppId(appNumber);
            fsp.setCustomParam("appid", appNumber);
            addCustomParam(fsp, customParams);
            // A fixed page id lets a later call with the same id find this page and activate it
            // instead of opening it again.
            fsp.setPageId(billPageId);
            if (myView.getPageId().equals(appPageView.getPageId())) {
                myView.showForm(fsp);
            } else {
                appPageView.showForm(fsp);
                myView.sendFormAction(appPageView);
            }
        } else {
          log.info("openBill----appPageView is null");
        }
    }

    /**
     * 激活某个页面ID的视图
     *
     * @param pageID 页面ID
     */
    public static void activatePage(String pageID, IFormView view,Map<String,Object> map) {
        // menuId is the text before the first "root" in the page id, or the whole id if it has
        // none; it is used only in the log line.
        String menuId = pageID.split("root")[0];
        IFormView childView = view.getViewNoPlugin(pageID);
        if (childView != null) {
            // For "wftask" views, the view is fetched again with getView instead of the no-plugin
            // lookup and is refreshed after activation.
            if ("wftask".equals(childView.getFormShowParameter().getAppId())){
                childView = view.getView(pageID);
            }
        }
        if (childView == null) {
            log.debug("the pageView of need activate is null, the pageID is: " + pageID);
            return;
        }
        // A page is activated only when it is not the calling view itself; asking for the caller's
        // own page does nothing.
        if (!view.getPageId().equalsIgnoreCase(childView.getPageId())) {

            // Business params come from the nested "customparameters" entry of the supplied map.
            dealCustomParams(childView,(HashMap<String, Object>)map.get("customparameters"));
            childView.getFormShowParameter().setHasRight(true);
            childView.activate();
            if ("wftask".equals(childView.getFormShowParameter().getAppId())){
                childView.updateView();
            }
            view.sendFormAction(childView);
            //report logs
            long userId = RequestContext.get().getCurrUserId();
            SimpleDateFormat ft = new SimpleDateFormat("yyy-MM-dd hh:mm:ss");
            String time = ft.format(new Date(System.currentTimeMillis()));
            StringBuilder debugInfo = new StringBuilder();
            debugInfo.append("the ending of click APP").append(" ").append("debug info is: ")
                    .append("---").append("userID:").append(userId).append("---").
                    append("time:").append(time).append("---")
                    .append("menuId Or appId:").append(menuId)
                    .append("---").append("PageID").append(pageID);
            log.info(debugInfo.toString());
        }
    }


    /**
     * First removes the four business keys so that values from an earlier open do not remain. Then
     * it sets back only those keys that have a non-null value in customparameters; a null map
     * leaves all four removed.
     */
    private static void dealCustomParams(IFormView childView,Map<String,Object> customparameters){
        List<String> list = Arrays.asList("messageId", "tabType", "openPage","billFormId");//跟业务相关的参数
        for(String p:list){
            childView.getFormShowParameter().getCustomParams().remove(p);
        }

        if(customparameters==null){
            return;
        }

        FormShowParameter fsp = childView.getFormShowParameter();
        for(String p:list){
            Object v = customparameters.get(p);
            if(v!=null ){
                fsp.setCustomParam(p,v);
            }

        }


    }

    /**
     * Builds a NewTabPage parameter targeting "_submaintab_" and replaces its custom params with
     * an empty map, so the parameter map's own custom params are not kept.
     */
    public static FormShowParameter createShowFormParameter(String formNumber, Map<String, Object> parameter) {
        FormShowParameter sp = FormShowParameter.createFormShowParameter(parameter);
        sp.getOpenStyle().setShowType(ShowType.NewTabPage);
        sp.getOpenStyle().setTargetKey("_submaintab_");

        Map<String, Object> map = new HashMap<>();
        sp.setCustomParams(map);
        return sp;
    }

    /**
     * For example, app number "eb" and main page id "X" give the app tab id "ebX".
     */
    public static String getAppPageId(String mainPageViewPageId, String appNumber){
        return appNumber + mainPageViewPageId;
    }

    /**
     * 增加自定义参数
     * 
     * @param fsp
     *          FormShowParameter
     * @param customParams
     *          Map<String, Object>
     */
    private static void addCustomParam(FormShowParameter fsp, Map<String,Object> customParams) {
        // A null map adds nothing; existing keys are overwritten by the map's values.
        if (customParams != null) {
            customParams.forEach(fsp::setCustomParam);
        }
    }

    /**
     * 获取单据页面ID
     *
     * @param targetView 待打开单据视图
     * @param formId     表单标识
     * @return 该单据页面ID
     */
    private static String getBillPageId(IFormView targetView, String formId,String billPkid) {
        return formId + targetView.getPageId()+"_"+billPkid;
    }
}
