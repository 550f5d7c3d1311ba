/*
 * Server-side half of a status-tab custom control, which a form plugin mixes in by supplying
 * fillInitTabsInfo and getView. Each operation (init, reload, add, close, focus, update) loads the
 * tab state for a control key from the page cache and applies the change to that copy. It then
 * validates the copy with checkCustomStatusTabInfo and sends a method name, payload and focus id
 * to the front end through CustomControl.setData. The front end answers with custom events routed
 * by statusTabCustomEvent. Its afterOperation callback carries the tab list, focus id and
 * operation name, which are written back to the page cache and passed on to the after hooks. State
 * is shared only through page-cache entries keyed by the two prefixes plus the control key.
 */
package kd.epm.eb.formplugin.customstatustab;

import com.alibaba.fastjson.TypeReference;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.analysereport.pojo.formula.InvokeParam;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.base.StrUtils;

/**
 * 典型的状态Tab页签
 */
public interface ICustomStatusTabAp {

    /**
     * 页面缓存的KEY前缀
     */
    public static final String CACHE_CUSTOM_TAB_INFO_PRE = "cache_custom_tab_info_";
    /**
     * Prefix of the "true" flag written once the front end confirms initialization of a control;
     * curCustomInitialized reads it.
     */
    public static final String CACHE_INITIALIZED_PRE = "cache_initialize_";
    public static Log log = LogFactory.getLog(ICustomStatusTabAp.class);

    /**
     * 获取tab初始化信息
     *
     * @return 返回需要初始化的tab信息。key为控件key
     */
    public Map<String, CustomStatusTabAp> fillInitTabsInfo();

    /**
     * All cache reads and writes and the control lookup go through this view and its page cache.
     */
    public IFormView getView();

    /**
     * 初始化所有tab
     * 子类不要继承这个方法，本方法内部包含关键逻辑
     */
    public default void initStatusTabAp() {
        // Each control is checked and sent separately, but every call receives the whole map as
        // its payload, not just that control's entry.
        Map<String, CustomStatusTabAp> initTabInfo = fillInitTabsInfo();
        if (initTabInfo == null || initTabInfo.size() == 0) {
            return;
        }
        for (Map.Entry<String, CustomStatusTabAp> entry : initTabInfo.entrySet()) {
            String controlKey = entry.getKey();
            CustomStatusTabAp info = entry.getValue();
            // Throws before anything reaches the front end if the focus id is not among the tabs,
            // or if a tab id is blank, contains ";" or repeats; any controls after it in the map
            // are then not initialized either.
            checkCustomStatusTabInfo(info, info.getFocusTabId());
            invokeFrontMethod(FrontMethodEnum.INIT_STATUS_TABS, controlKey, initTabInfo,
                    info.getFocusTabId(), "statusTabAfterOperation");
        }
    }

    /**
     * ap层监听自定义统一处理入口。
     * 子类不要继承这个方法，本方法内部包含关键逻辑
     *
     * @param e 自定义事件参数
     */
    public default void statusTabCustomEvent(CustomEventArgs e) {
        String controlKey = e.getKey();
        String name = e.getEventName();
        String args = e.getEventArgs();
        // Unknown event names give null and are ignored.
        CustomEventEnum enumByName = CustomEventEnum.getEnumByName(name);
        if (enumByName != null) {
            switch (enumByName) {
                case STATUS_TAB_SELECTED:
                    // The selection is cached before the hook runs, so getCurSelStatusTabId inside
                    // statusTabSelected already returns the new id; an id absent from the cached
                    // list is not cached, but the hook is still called.
                    cacheCurSelStatusTabId(controlKey, args);
                    statusTabSelected(controlKey, args);
                    break;
                case STATUS_TAB_ADD_CLICK:
                    statusTabAddNewClick(controlKey);
                    break;
                case STATUS_TAB_CLOSE_CLICK:
                    // Close events with no payload are dropped; otherwise args is parsed as a JSON
                    // array of tab ids.
                    if (StringUtils.isNotEmpty(args)) {
                        statusTabCloseClick(controlKey, ObjectSerialUtil.parseObject(args, new TypeReference<Set<String>>() {
                        }));
                    }
                    break;
                case STATUS_TAB_AFTER_OPERATION:
                    afterOperation(controlKey, args);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * tab切换事件
     *
     * @param cusControlKey 控件
     * @param statusTabId   当前选中的tab页签id
     */
    public default void statusTabSelected(String cusControlKey, String statusTabId) {

    }

    /**
     * tab页签关闭事件
     *
     * @param cusControlKey 控件
     * @param statusTabIds  被关闭的tab页签ids
     */
    public default void statusTabCloseClick(String cusControlKey, Set<String> statusTabIds) {

    }

    /**
     * tab页签添加事件
     *
     * @param cusControlKey 控件
     */
    public default void statusTabAddNewClick(String cusControlKey) {

    }


    public default void afterOperation(String cusControlKey, String args) {
        // Handles the callback of every operation sent with "statusTabAfterOperation". args must
        // hold three ";"-separated parts: for "A;t2;B" the tab JSON is "A", the focus id is "t2"
        // and the operation name is "B". With fewer than three parts it is logged and ignored.
        if (StringUtils.isEmpty(args) || args.split(";").length < 3) {
            log.info("afterOperation callBackData is exist error. " + args);
            return;
        }
        String[] split = args.split(";");
        String customStatusTabInfoJson = split[0];// 状态tab信息的json数据
        String focusId = split[1];// 操作完成后，焦点落位的页签
        String operation = split[2];// 执行了什么操作
        // 1、缓存被操作的情况
        this.cacheCustomStatusTabInfo(cusControlKey, customStatusTabInfoJson);
        this.cacheCurSelStatusTabId(cusControlKey, focusId);

        // 2、返回值分发给相应操作做进一步处理
        FrontMethodEnum frontMethodEnum = FrontMethodEnum.getEnumByName(operation);
        // An unrecognized operation name stops here after the cache has already been refreshed.
        if (frontMethodEnum == null) {
            return;
        }
        switch (frontMethodEnum) {
            case INIT_STATUS_TABS:
                afterInitStatusTabs(cusControlKey);
                break;
            case RELOAD_STATUS_TABS:
                afterReloadStatusTabs(cusControlKey);
                break;
            case ADD_STATUS_TABS:
                afterAddStatusTabs(cusControlKey);
                break;
            case FOCUS_STATUS_TAB:
                afterFocusStatusTab(cusControlKey);
                break;
            case DEL_STATUS_TABS:
                afterDelStatusTabs(cusControlKey);
                break;
            case UPDATE_STATUS_TABS:
                afterUpdateStatusTabs(cusControlKey);
                break;
            default:
                break;
        }
    }

    public default void afterInitStatusTabs(String cusControlKey) {
        // Sets the flag read by curCustomInitialized; an override of this hook that does not call
        // it leaves the control reported as uninitialized.
        this.getView().getPageCache().put(CACHE_INITIALIZED_PRE + cusControlKey, "true");
    }

    public default void afterReloadStatusTabs(String cusControlKey) {

    }

    public default void afterFocusStatusTab(String cusControlKey) {

    }

    public default void afterAddStatusTabs(String cusControlKey) {

    }

    public default void afterDelStatusTabs(String cusControlKey) {

    }

    public default void afterUpdateStatusTabs(String cusControlKey) {

    }

    /**
     * 重新加载控件数据，全量覆盖已存在的页签数据
     *
     * @param cusControlKey           控件
     * @param tabs                    tab项信息
     * @param afterOperateFocusTabId 操作结束后，需要落位的页签id
     */
    public default void statusTabReLoad(String cusControlKey, List<CustomStatusTab> tabs,
                                        String afterOperateFocusTabId) {
        // This copy is deserialized from the page cache and is not written back here; it serves
        // only to validate the full new list against the focus id. The cache reflects the reload
        // once the front end's callback reaches afterOperation.
        CustomStatusTabAp tabInfo = getCustomStatusTabInfo(cusControlKey);
        tabInfo.setCustomStatusTabs(tabs);
        checkCustomStatusTabInfo(tabInfo, afterOperateFocusTabId);
        invokeFrontMethod(FrontMethodEnum.RELOAD_STATUS_TABS, cusControlKey, tabs, afterOperateFocusTabId,
                "statusTabAfterOperation");
    }

    /**
     * 增加页签项
     *
     * @param cusControlKey           控件
     * @param tabs                    tab项信息
     * @param afterOperateFocusTabId 操作结束后，需要落位的页签id。可为null
     */
    public default void addStatusTabs(String cusControlKey, List<CustomStatusTab> tabs, String afterOperateFocusTabId) {
        CustomStatusTabAp tabInfo = getCustomStatusTabInfo(cusControlKey);
        // Validation covers the cached tabs plus the new ones, so a new id that matches a cached
        // id throws; only the new tabs are sent to the front end.
        tabInfo.getCustomStatusTabs().addAll(tabs);
        checkCustomStatusTabInfo(tabInfo, afterOperateFocusTabId);
        invokeFrontMethod(FrontMethodEnum.ADD_STATUS_TABS, cusControlKey, tabs,
                afterOperateFocusTabId, "statusTabAfterOperation");
    }

    /**
     * 增加页签项
     *
     * @param cusControlKey           控件
     * @param tab                     tab项信息
     * @param afterOperateFocusTabId 操作结束后，需要落位的页签id。可为null
     */
    public default void addStatusTabs(String cusControlKey, CustomStatusTab tab, String afterOperateFocusTabId) {
        addStatusTabs(cusControlKey, Collections.singletonList(tab), afterOperateFocusTabId);
    }

    /**
     * 关闭tab页签项
     * @param cusControlKey 控件
     * @param tabIds 页签项ids。
     */
    public default void closeStatusTabs(String cusControlKey, Set<String> tabIds, String afterOperateFocusTabId) {
        CustomStatusTabAp tabInfo = getCustomStatusTabInfo(cusControlKey);
        // Ids not in the cache are ignored; the focus id must name a tab that survives the
        // removal, or the check throws.
        tabInfo.getCustomStatusTabs().removeIf(e -> tabIds.contains(e.getTabId()));
        checkCustomStatusTabInfo(tabInfo, afterOperateFocusTabId);
        invokeFrontMethod(FrontMethodEnum.DEL_STATUS_TABS, cusControlKey, tabIds,
                afterOperateFocusTabId, "statusTabAfterOperation");
    }

    /**
     * 关闭tab页签项
     * @param cusControlKey 控件
     * @param tabId 页签项id。
     */
    public default void closeStatusTabs(String cusControlKey, String tabId, String afterOperateFocusTabId) {
        closeStatusTabs(cusControlKey, Collections.singleton(tabId), afterOperateFocusTabId);
    }

    /**
     * 聚焦页签项
     * @param cusControlKey 控件
     * @param tabId TAB项标识
     */
    public default void focusStatusTab(String cusControlKey, String tabId) {
        CustomStatusTab tabItemInfo = getCustomStatusTabItemInfo(cusControlKey, tabId);
        if (tabItemInfo == null) {
            return;
        }
        // Unknown ids have already returned without any call; the focus is cached here because no
        // callback method is passed, so afterOperation never follows this call.
        this.cacheCurSelStatusTabId(cusControlKey, tabId);
        invokeFrontMethod(FrontMethodEnum.FOCUS_STATUS_TAB, cusControlKey, tabId, null, null);
    }

    /**
     * 更新tab页签项
     * 页签id不能修改
     * @param cusControlKey           控件
     * @param tabs                    tab项信息
     * @param afterOperateFocusTabId 操作结束后，需要落位的页签id
     */
    public default void updateStatusTabs(String cusControlKey, Set<CustomStatusTab> tabs, String afterOperateFocusTabId) {
        // Because CustomStatusTab equality uses tabId alone, a Set holds one entry per id, so this
        // map gets one value per id.
        Map<String, CustomStatusTab> updateTabsInfo = tabs.stream().collect(Collectors.toMap(CustomStatusTab::getTabId, e -> e));
        CustomStatusTabAp tabInfo = getCustomStatusTabInfo(cusControlKey);
        for (CustomStatusTab tab : tabInfo.getCustomStatusTabs()) {
            CustomStatusTab updateTab;
            if ((updateTab = updateTabsInfo.get(tab.getTabId())) != null) {
                // 仅允许更新的参数：tabName、tabStatusName、tabStatusBackColor、isShowClose
                tab.setTabName(updateTab.getTabName());
                tab.setTabStatusName(updateTab.getTabStatusName());
                tab.setTabStatusBackColor(updateTab.getTabStatusBackColor());
                tab.setShowClose(updateTab.isShowClose());
            }
        }
        checkCustomStatusTabInfo(tabInfo, afterOperateFocusTabId);
        // The whole requested set is sent, including entries whose ids are not in the cached list.
        invokeFrontMethod(FrontMethodEnum.UPDATE_STATUS_TABS, cusControlKey, tabs, afterOperateFocusTabId,
                "statusTabAfterOperation");
    }

    /**
     * 更新tab页签项
     * 页签id不能修改
     * @param cusControlKey           控件
     * @param tab                    tab项信息
     * @param afterOperateFocusTabId 操作结束后，需要落位的页签id
     */
    public default void updateStatusTabs(String cusControlKey, CustomStatusTab tab, String afterOperateFocusTabId) {
        updateStatusTabs(cusControlKey, Collections.singleton(tab), afterOperateFocusTabId);
    }


    /**
     * 获取缓存的tab信息
     *
     * @param cusControlKey 控件
     * @return 缓存的tab信息，无缓存时返回新对象
     */
    public default CustomStatusTabAp getCustomStatusTabInfo(String cusControlKey) {
        // A missing cache entry yields a new empty object, so callers never get null; every call
        // deserializes a fresh copy, so changes to it stay local until they are put back.
        String cache = this.getView().getPageCache().get(CACHE_CUSTOM_TAB_INFO_PRE + cusControlKey);
        if (cache != null) {
            return SerializationUtils.fromJsonString(cache, CustomStatusTabAp.class);
        }
        return new CustomStatusTabAp();
    }

    /**
     * 获取缓存的tab项信息
     *
     * @param cusControlKey 缓存key
     * @param tabId         必须的参数。
     * @return tab项信息
     */
    public default CustomStatusTab getCustomStatusTabItemInfo(String cusControlKey, String tabId) {
        CustomStatusTabAp customStatusTabInfo = getCustomStatusTabInfo(cusControlKey);
        // Returns whatever getStatusTabByTabId gives for an unknown id; focusStatusTab and
        // cacheCurSelStatusTabId treat null as not found.
        return customStatusTabInfo.getStatusTabByTabId(tabId);
    }

    /**
     * 获取当前选中的tab页签id。
     *
     * @param cusControlKey 控件
     * @return 当前选中的tab页签id
     */
    public default String getCurSelStatusTabId(String cusControlKey) {
        CustomStatusTabAp customStatusTabInfo = getCustomStatusTabInfo(cusControlKey);
        return customStatusTabInfo.getFocusTabId();
    }

    /**
     * 缓存当前选中的tab页签id。必须在tab已创建。
     *
     * @param cusControlKey 控件
     * @param tabId         页签id
     */
    public default void cacheCurSelStatusTabId(String cusControlKey, String tabId) {
        CustomStatusTabAp customStatusTabInfo = getCustomStatusTabInfo(cusControlKey);
        CustomStatusTab statusTab = customStatusTabInfo.getStatusTabByTabId(tabId);
        // An id missing from the cached list leaves the cache unchanged and raises no error.
        if (statusTab != null) {
            customStatusTabInfo.setFocusTabId(tabId);
            this.getView().getPageCache().put(CACHE_CUSTOM_TAB_INFO_PRE + cusControlKey,
                    SerializationUtils.toJsonString(customStatusTabInfo));
        }
    }

    /**
     * 调用前端方法
     *
     * @param frontMethodEnum      前端方法
     * @param cusControlKey        控件KEY
     * @param dataObject           参数
     * @param afterOperateFocusTabId 操作结束后，需要落位的页签id
     * @param callbackEndMethod    执行结束后的回调函数
     */
    public default void invokeFrontMethod(FrontMethodEnum frontMethodEnum, String cusControlKey, Object dataObject,
                                   String afterOperateFocusTabId, String callbackEndMethod) {
        InvokeParam invokeParam = new InvokeParam();
        // Each call gets a new uuid string; the data is a two-element array of payload and focus
        // id, and the focus id may be null.
        invokeParam.setUuidString(StrUtils.getUuidIdWithDataString());
        invokeParam.setFrontMethod(frontMethodEnum.getMethodName());
        Object[] data = new Object[2];
        data[0] = dataObject;
        data[1] = afterOperateFocusTabId;
        invokeParam.setDataObject(data);
        invokeParam.setCallbackEndMethod(callbackEndMethod);
        // Throws KDBizException if the form has no control with this key.
        CustomControl customControl = getCusStatusTabControl(cusControlKey);
        customControl.setData(invokeParam);
    }

    /**
     * 校验当前tab页面信息
     *
     * @param customStatusTabAp 当前tab页面信息
     */
    public default void checkCustomStatusTabInfo(CustomStatusTabAp customStatusTabAp, String afterOperateFocusTabId) {
        List<CustomStatusTab> customStatusTabs = customStatusTabAp.getCustomStatusTabs();
        // A null focus id skips this check; a non-null one must equal a tab id exactly.
        if (afterOperateFocusTabId != null) {
            CustomStatusTab customStatusTab = customStatusTabs.stream().filter(e -> e.getTabId().equals(afterOperateFocusTabId))
                    .findFirst().orElse(null);
            if (customStatusTab == null) {
                throw new KDBizException(ResManager.loadKDString("\u64cd\u4f5c\u540e\u9009\u4e2d\u9875\u7b7eid\u5728\u9875\u7b7e\u4e2d\u4e0d\u5b58\u5728\u3002",
                        "ICustomStatusTabAp_0", "epm-eb-formplugin"));
            }
        }
        if (CollectionUtils.isNotEmpty(customStatusTabs)) {
            Set<String> tabIds = new HashSet<>(customStatusTabs.size());
            for (CustomStatusTab tab : customStatusTabs) {
                // ";" is forbidden in ids because the afterOperation callback is split on ";" and
                // the focus id is one of its fields.
                if (StringUtils.isBlank(tab.getTabId()) || tab.getTabId().contains(";")) {
                    throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u9875\u7b7e\u9879\u4e0d\u5408\u6cd5\uff0c\u8bf7\u4fee\u6539\u3002",
                            "ICustomStatusTabAp_2", "epm-eb-formplugin"));
                }
                if (!tabIds.add(tab.getTabId())) {
                    throw new KDBizException(ResManager.loadKDString("\u5b58\u5728\u76f8\u540cid\u7684\u9875\u7b7e\u9879\uff0c\u8bf7\u4fee\u6539\u3002",
                            "ICustomStatusTabAp_3", "epm-eb-formplugin"));
                }
                // Defaults are written into the tab objects in place, so the payload sent
                // afterwards already carries them; "blue" matches the CustomStatusTab field
                // default.
                if (StringUtils.isBlank(tab.getTabName())) {
                    tab.setTabName(ResManager.loadKDString("\u9875\u7b7e", "ICustomStatusTabAp_4", "epm-eb-formplugin"));
                }
                if(tab.getTabStatusName() == null){
                    tab.setTabStatusName("");
                }
                if (StringUtils.isBlank(tab.getTabStatusBackColor())) {
                    tab.setTabStatusBackColor("blue");
                }
            }
        }
    }

    /**
     * 缓存前端返回的tab项信息
     *
     * @param cusControlKey           控件
     * @param customStatusTabInfoJson tab项信息的json数据
     */
    public default void cacheCustomStatusTabInfo(String cusControlKey, String customStatusTabInfoJson) {
        if (StringUtils.isBlank(customStatusTabInfoJson)) {
            log.info("customStatusTabInfoJson is blank." + "cusControlKey:" + cusControlKey);
            return;
        }
        CustomStatusTabAp customStatusTabInfo = getCustomStatusTabInfo(cusControlKey);
        // On a parse failure the user sees a tip and the cache stays as it was; on success only
        // the tab list is replaced and the cached focus id is kept.
        try {
            List<CustomStatusTab> tabList = ObjectSerialUtil.parseObject(customStatusTabInfoJson, new TypeReference<List<CustomStatusTab>>() {
            });
            customStatusTabInfo.setCustomStatusTabs(tabList);
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadResFormat("\u5e8f\u5217\u5316\u5f02\u5e38\uff0c\u524d\u7aef\u8fd4\u56deJson\u6570\u636e\u683c\u5f0f\u6709\u8bef\u3002",
                    "ICustomStatusTabAp_5", "epm-eb-formplugin",e.getMessage()));
            log.info("cacheCustomStatusTabInfo error : " + customStatusTabInfoJson);
            return;
        }
        this.getView().getPageCache().put(CACHE_CUSTOM_TAB_INFO_PRE + cusControlKey,
                SerializationUtils.toJsonString(customStatusTabInfo));
    }

    /**
     * 获取控件
     *
     * @param cusStatusTabControlKey 控件KEY
     * @return 自定义控件
     */
    public default CustomControl getCusStatusTabControl(String cusStatusTabControlKey) {
        CustomControl customControl = (CustomControl) this.getView().getControl(cusStatusTabControlKey);
        if (customControl == null) {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u9875\u9762\u4e0d\u5b58\u5728\u8be5\u81ea\u5b9a\u4e49\u63a7\u4ef6\u3002",
                    "ICustomStatusTabAp_6", "epm-eb-formplugin"));
        }
        return customControl;
    }

    /**
     * 当前控件是否已初始化
     *
     * @param cusStatusTabControlKey 控件KEY
     * @return 是否已初始化
     */
    default boolean curCustomInitialized(String cusStatusTabControlKey) {
        return "true".equals(this.getView().getPageCache().get(CACHE_INITIALIZED_PRE + cusStatusTabControlKey));
    }

    /**
     * Fixed limit of 2000 that implementers can override.
     */
    default int MAX_TAB_ITEM_SIZE(){
        return 2000;
    }

    default boolean compareTabIdsChange(List<CustomStatusTab> aTabs, List<CustomStatusTab> bTabs){
        // Returns true when either list is null or empty, even when both are.
        if (CollectionUtils.isEmpty(aTabs) || CollectionUtils.isEmpty(bTabs)) {
            return true;
        }
        Set<String> aTabIds = aTabs.stream().map(CustomStatusTab::getTabId).collect(Collectors.toSet());
        Set<String> bTabIds = bTabs.stream().map(CustomStatusTab::getTabId).collect(Collectors.toSet());
        // Ids are compared as sets, so order and repeats do not count: [t1,t2,t2] against [t2,t1]
        // gives two sets of size 2 with the same content, so the result is false.
        return aTabIds.size() != bTabIds.size() || !aTabIds.containsAll(bTabIds);
    }
}
