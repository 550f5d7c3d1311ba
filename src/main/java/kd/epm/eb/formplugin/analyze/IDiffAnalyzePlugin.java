/*
 * Defines the contract for the difference-analysis form plugin: implementations supply the view,
 * spread manager, scheme, model cache, permissions and dimension maps, and the default methods
 * build page-cache helpers, F7 selection caching and default-member lookup on top of them. Every
 * default method reaches the page through getView(), so the view must be available before any of
 * them is called. F7 choices are stored as strings in the page cache under keys with the
 * "lastselect_" prefix, except page controls ("ebf7_page_"), which are stored under their own key.
 * getMembers reads such a page configuration back into Member objects, and getDefaultDimMember
 * combines fixed member numbers with a permission-filtered fallback.
 */
package kd.epm.eb.formplugin.analyze;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

public interface IDiffAnalyzePlugin extends IFormPlugin, DiffAnalyzePluginConstant {

    /**
     * Interface fields are implicitly static and final, so this one logger is shared by every
     * implementation; pageCacheQuery logs through it before rethrowing.
     */
    Log log =LogFactory.getLog(IDiffAnalyzePlugin.class);
    //--------------------公共方法, 相关子类、命令对象也有部分这些方法Start--------------------
    IFormView getView();

    IDiffAnalyzeSpreadManager getSpreadManager();

    SpreadSelector getSpreadSelector();

    void cacheSpreadManager();

    SpreadContainer getspreadContainer();

    IModelCacheHelper getModelCacheHelper();

    IMemberPermCache getMemberPerm();

    /**
     * 方案配置信息
     */
    DiffAnalyzeScheme getSchemeConfig();


    /**
     * 获取所有维度
     */
    List<Dimension> getAllDimension();

    /**
     * 获取维度F7KEY对应的维度编码
     */
    Map<String, String> getF7KeyDimMap();

    Map<String, String> getF7KeyDimMapMul();

    Map<String, String> getF7KeyDimMapPage();

    /**
     * 获取维度控件值
     *
     * @param ctrlKey
     * @param entryRow
     * @param dimNumber
     * @return
     */
    Long getF7Value(String ctrlKey, String entryRow, String dimNumber);

    /**
     * 设置多选F7控件默认值
     *
     * @param ctrlKey
     * @param members
     */
    void setMultiSelectMembers(String ctrlKey, List<Member> members);

    Long getModelId();

    Long getSchemeId();

    String getSpreadKey();

    long getDatasetId();

    long getBusModelId();

    /**
     * 获取当前行维度
     */
    String getCurrentRowDimension();

    /**
     * 获取缓存中的行维度
     */
    String getCachedRowDimension();

    /**
     * 方案维度
     */
    Set<String> getSchemeDims();

    /**
     * 界面维度 F7控件
     */
    Map<String, String> getDimCtrlKeyMap();

    /**
     * 界面用户选择的维度-视图
     */
    Map<String, Long> getDimensionViews();

    Map<String, Long> getEntryDimensionViews();

    /**
     * 每列对应的控件名
     */
    Map<String, String> getColIndexNameMap();

    DiffAnalyzeScheme refreshMetas(DiffAnalyzeScheme schemeConfig);

    boolean isClickRowDimCell(SpreadSelector spreadSelector);

    boolean isClickColDimCell(SpreadSelector spreadSelector);

    boolean canRefreshCellData(DiffAnalyzeScheme schemeConfig);

    void displayDimInfoOnStatusBar(SpreadSelector spreadSelector);

    /**
     * 缓存
     */
    default void setCache(String cacheKey, String cacheValue) {
        // The small-value methods (put/get/remove) and the "Big" methods use different page-cache
        // stores, so a value written with setBigCache can only be read or cleared with getBigCache
        // and clearBigCache.
        this.getView().getPageCache().put(cacheKey, cacheValue);
    }

    default String getCache(String cacheKey) {
        return this.getView().getPageCache().get(cacheKey);
    }

    default void clearCache(String cacheKey) {
        this.getView().getPageCache().remove(cacheKey);
    }

    default void setBigCache(String cacheKey, String cacheValue) {
        this.getView().getPageCache().putBigObject(cacheKey, cacheValue);
    }

    default String getBigCache(String cacheKey) {
        return this.getView().getPageCache().getBigObject(cacheKey);
    }

    default void clearBigCache(String cacheKey) {
        this.getView().getPageCache().removeBigObject(cacheKey);
    }

    /**
     * Reads a custom parameter passed when the form was opened; the key must match the one used
     * with setCustomParam.
     */
    default Object getFormShowParameter(String key) {
        FormShowParameter paras = this.getView().getFormShowParameter();
        return paras.getCustomParam(key);
    }

    /**
     * A dimension with no selected view yields 0L rather than null, so callers can pass the result
     * straight to member lookups; for example, a dimension absent from getDimensionViews() returns
     * 0.
     */
    default Long getViewId(String dimNumber) {
        Long viewId = getDimensionViews().get(dimNumber);
        if (viewId == null) {
            viewId = 0L;
        }
        return viewId;
    }

    /**
     * 获取维度默认成员
     */
    default kd.epm.eb.common.cache.impl.Member getDefaultDimMember(Dimension dimension) {

        // A null dimension gives no default and skips all lookups.
        if (dimension == null) {
            return null;
        }
        kd.epm.eb.common.cache.impl.Member member = null;
        // Each listed system dimension starts from one fixed member number; a non-preset (custom)
        // dimension starts from the member whose number equals the dimension number, and any other
        // preset dimension starts from its none-member number.
        if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
            member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimension.getNumber(), this.getViewId(dimension.getNumber()), "Money");

        } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
            member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimension.getNumber(), this.getViewId(dimension.getNumber()), "ATTotal");

        } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
            member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimension.getNumber(), this.getViewId(dimension.getNumber()), "ICNone");

        } else if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
            member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimension.getNumber(), this.getViewId(dimension.getNumber()), "Budget");

        } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
            member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimension.getNumber(), this.getViewId(dimension.getNumber()), "CurrentPeriod");

        } else if (SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())) {
            member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimension.getNumber(), this.getViewId(dimension.getNumber()), "CNY");

        } else if (!dimension.isPreset()) { //自定义维度
            member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimension.getNumber(), this.getViewId(dimension.getNumber()), dimension.getNumber());
        } else {
            member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimension.getNumber(), this.getViewId(dimension.getNumber()), dimension.getNoneNumber());
        }
        // Fallback when the preferred member is missing or the user has no permission on it: take
        // the first member of the dataset's list for this view, after dropping the member whose
        // number equals the dimension number. If that list is empty, the earlier result (possibly
        // null) is returned.
        if (member == null || (member != null && getMemberPerm().isNoperm(dimension.getNumber(), member.getNumber()))) {
            List<kd.epm.eb.common.cache.impl.Member> members = DiffAnalyzeHelper.getMembers(getDatasetId(), getModelCacheHelper(), getMemberPerm(), this.getViewId(dimension.getNumber()), dimension.getNumber());
            members = members.stream().filter(m -> !m.getNumber().equals(dimension.getNumber())).collect(Collectors.toList());
            if (members != null && members.size() > 0) {
                member = members.get(0);
            }
        }
        return member;
    }

    /**
     * 维度F7选择后，缓存选择结果
     */
    default void cacheF7Select(String ctrlKey, String entryRow, Object value) {
        // Calls with an empty control key are ignored, so nothing is written under a bare prefix.
        if (StringUtils.isEmpty(ctrlKey)) {
            return;
        }
        String cacheValue = null;
        String cacheKey = null;
        // Page F7 controls are cached under their own key so that getMembers can read them back as
        // configuration. Other controls get "lastselect_" plus the entry row, if any, plus the
        // control key; entryRow "2" with ctrlKey "ebf7_x" gives "lastselect_2ebf7_x".
        if (!ctrlKey.contains("ebf7_page_"))
            cacheKey = entryRow != null ? "lastselect_" + entryRow + ctrlKey : "lastselect_" + ctrlKey;
        else
            cacheKey = ctrlKey;
        // Longs and strings are stored as text, DynamicObjects by their "id" and selected-row
        // collections as JSON; any other type, including null, leaves cacheValue null, and that
        // null is what gets written.
        if (value instanceof Long || value instanceof String) {
            cacheValue = String.valueOf(value);
        } else if (value instanceof DynamicObject) {
            cacheValue = ((DynamicObject) value).getString("id");
        } else if (value instanceof ListSelectedRowCollection) {
            cacheValue = SerializationUtils.toJsonString(value);
        }
        setCache(cacheKey, cacheValue);
    }

    default boolean isF7Key(String controlKey) {
        return controlKey != null && controlKey.startsWith("ebf7_");
    }

    /**
     * @return 获取维度F7控件缓存的选择数据
     */
    default Map<String, String> getCacheF7Select() {
        // Only "lastselect_" entries are returned, so page-control selections cached under their
        // own key are not part of this map.
        return getView().getPageCache().getAll().entrySet().stream().filter(e -> e.getKey().startsWith("lastselect_")).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    default void clearCacheF7Select(String ctrlKey) {
        // With no control key, every "lastselect_" entry is cleared; the keys are gathered into a
        // separate set first so that the removal does not run while the page-cache map is being
        // iterated.
        if (StringUtils.isEmpty(ctrlKey)) {
            Set<String> keys = new HashSet<>(16);
            IPageCache pageCache = this.getView().getPageCache();
            pageCache.getAll().keySet().forEach(key -> {
                if (key.startsWith("lastselect_")) {
                    keys.add(key);
                }
            });
            keys.forEach(key -> this.getView().getPageCache().remove(key));
        } else {
            // A specific control is cleared by writing null under "lastselect_" plus the key,
            // which covers only entries cached without an entry row.
            setCache("lastselect_" + ctrlKey, null);
        }
    }

    /**
     * 是否为常用维度F7
     */
    default boolean isCommonDimF7(String controlKey) {
        // Because "_p1" ends in "1", a key accepted by isSecondPageDimF7 is never accepted here,
        // so the two checks do not overlap.
        return controlKey != null && controlKey.startsWith("ebf7_") && controlKey.endsWith("_p");
    }

    /**
     * 是否为维度信息第二页F7
     */
    default boolean isSecondPageDimF7(String controlKey) {
        return controlKey != null && controlKey.startsWith("ebf7_") && controlKey.endsWith("_p1");
    }

    default boolean isSchemeDimF7(String controlKey) {
        // Scheme dimension controls are recognised only by the "col_" prefix, independent of the
        // "ebf7_" F7 prefix.
        return controlKey != null && controlKey.startsWith("col_");
    }

    /**
     * Dumps the whole page cache as "key=value;" pairs and shows them in the modal form
     * eb_crossdiminfo under the showMessage parameter. Any failure is logged and rethrown as a
     * KDBizException carrying the same message.
     */
    default void pageCacheQuery(Object o) {
        try {
            IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
            if (pageCache != null) {
                Map<String, String> map = pageCache.getAll();
                StringBuilder sb = new StringBuilder();
                char char_eq = '=';
                char char_semicolon = ';';
                map.entrySet().forEach(entry -> {
                    sb.append(entry.getKey()).append(char_eq).append(entry.getValue()).append(char_semicolon);
                });
                FormShowParameter formparam = new FormShowParameter();
                formparam.setFormId("eb_crossdiminfo");
                formparam.setParentPageId(this.getView().getPageId());
                formparam.getOpenStyle().setShowType(ShowType.Modal);
                formparam.setCaption("Message");
                formparam.setCustomParam("showMessage", sb.toString());
                this.getView().showForm(formparam);

            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e.getMessage());

        }

    }

    /**
     * Replaces the contents of the caller's list with the members saved for this dimension's page
     * control and returns that same list. The key is "ebf7_page_" plus the lowercased dimension
     * number, so "Entity" reads "ebf7_page_entity". A null dimension or config, a missing key or
     * an empty value leaves the list untouched.
     */
    default List<Member> getMembers(Map<String, String> configMap, String dimNumber, List<Member> members) {
        if (dimNumber == null || configMap == null) {
            return members;
        }
        String key = "ebf7_page_" + dimNumber.toLowerCase(Locale.ROOT);
        if (configMap.containsKey(key)) {
            String value = configMap.get(key);
            if (StringUtils.isNotEmpty(value)) {
                members.clear();
                // The saved value is a JSON list of maps; each map gives a member number, which is
                // resolved through the model cache, and optionally a "scope".
                List<Map<String, String>> valueList = (List<Map<String, String>>) SerializationUtils.fromJsonString(value, List.class);
                for (Map<String, String> memb : valueList) {
                    kd.epm.eb.common.cache.impl.Member member = getModelCacheHelper().getMember(dimNumber, memb.get("number"));
                    Member m = Member.loadFormCache(member);
                    if (memb.containsKey("scope")) {
                        // The optional scope becomes the member's range, so an entry with scope 2
                        // yields a Member whose range is 2.
                        m.setRange(Integer.parseInt(memb.get("scope") + ""));
                    }
                    members.add(m);
                }
            }
        }
        return members;
    }

    boolean isEditSchemeMode();

    void refreshCellData();
    //--------------------公共方法, 相关子类、命令对象也有部分这些方法End----------------------
}
