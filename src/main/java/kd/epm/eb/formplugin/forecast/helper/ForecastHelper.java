/*
 * Resolves dimension view ids and default dimension members for a forecast form, builds the member
 * text shown to users, and opens the prediction sidebar. View ids come first from a JSON map in
 * the page cache under "dim_view". When that map has no entry, they come from the model cache for
 * the data set, with 0 meaning no view. initEntryEntityDefault refills the "entryentity" grid with
 * one row per dimension other than budget period, using getDimDefaultView, getDefaultMember and
 * setDefaultDimMember. Member names are formatted through buildMultiSelectF7ReturnValue.
 * switchFloating shows the sidebar either floating or inside "predictpanel", records its page id
 * in the cached "pagePool" map, and closes any sidebar left open in the other mode.
 */
package kd.epm.eb.formplugin.forecast.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.forecast.model.MemberDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ForecastHelper {

    /**
     * Passes a null string so the view map is read from the page cache. A dimension missing there
     * falls back to the data set's view in the model cache, which yields 0 when the data set has
     * none. The fallback unboxes modelId and dataSetId, so they must not be null when it runs.
     */
    public static Long getViewId(Long modelId, Long dataSetId, String dimNumber, IFormView formView) {
        Map<String, Long> viewMap = getViewMap(null, formView);
        Long viewId = viewMap.get(dimNumber);
        if (viewId == null) {
            viewId = getDimDefaultView(modelId, dataSetId, dimNumber);
        }
        return viewId;
    }
    /**
     * Looks only at the data set's own views, unlike the public overload, which also includes base
     * views and tolerates a null map.
     */
    private static Long getDimDefaultView(long modelId, long datasetId, String dimNumber) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetId);
        return viewsByDataSet.get(dimNumber) == null ? 0L : viewsByDataSet.get(dimNumber);
    }

    /**
     * Parses a JSON object of dimension key to view id and drops keys listed in
     * View.NoViewDimNums. Each key is then cut at its last underscore, so a key "A_B" is stored
     * under "A".
     */
    public static Map<String, Long> getViewMap(String dimViewStr) {
        if (StringUtils.isEmpty(dimViewStr)) {
            return Collections.emptyMap();
        }
        JSONObject dimView = JSON.parseObject(dimViewStr);
        // The NoViewDimNums check runs on the whole key, before it is cut. Cutting can turn two
        // keys into one, so the merge function keeps the later value instead of throwing.
        return dimView.entrySet().stream()
                .filter(k -> !View.NoViewDimNums.contains(k.getKey()))
                .collect(Collectors.toMap(v -> StringUtils.substring(v.getKey(), 0, v.getKey().lastIndexOf("_")), v -> IDUtils.toLong(v.getValue()), (o1, o2) -> o2));
    }

    /**
     * Unlike the one-argument overload, a blank argument is replaced by the page cache's
     * "dim_view" entry and keys are kept whole. An empty map means no views are cached.
     */
    public static Map<String, Long> getViewMap(String dimViewStr, IFormView formView) {
        if (StringUtils.isBlank(dimViewStr)) {
            dimViewStr = formView.getPageCache().get("dim_view");
        }
        if (StringUtils.isEmpty(dimViewStr)) {
            return Collections.emptyMap();
        }
        JSONObject dimView = JSON.parseObject(dimViewStr);
        // No merge function is needed because JSON object keys are unique and are not altered
        // here.
        return dimView.entrySet().stream()
                .filter(k -> !View.NoViewDimNums.contains(k.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, v -> IDUtils.toLong(v.getValue()) ));
    }

    /**
     * Builds a label such as "Dim_A,B、Dim2_C" from the selected members. Budget period and
     * dimensions with no member JSON are skipped. Each MemberDto is looked up in its dimension's
     * view; members that are not found are dropped, and the rest are formatted with their scope.
     * Example: a dimension named Entity with one member A of scope ONLY gives "Entity_A".
     */
    public static String buildDimensionCombName(IModelCacheHelper modelCache, List<Dimension> dimensionList, JSONObject dimensionViews, JSONObject dimMembers) {
        StringBuilder sb = new StringBuilder();
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) return;
            String members = dimMembers.getString(dimNumber);
            if (StringUtils.isNotEmpty(members)) {
                Long viewId = IDUtils.toLong(dimensionViews.get(dimNumber));
                List<MemberDto> memberList = JSONObject.parseArray(members, MemberDto.class);
                StringBuilder memberSb = new StringBuilder();
                memberList.forEach(memberDto -> {
                    Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, memberDto.getNumber());
                    if (null == member) return;
                    // The scope goes through Integer.parseInt, so a non-numeric scope throws
                    // NumberFormatException.
                    buildMultiSelectF7ReturnValue(memberSb, member.getName(), Integer.parseInt(memberDto.getScope()));
                });
                // Strips the trailing comma left by buildMultiSelectF7ReturnValue. If no member
                // was found, the dimension still appears, with nothing after the underscore.
                sb.append(dimension.getName()).append("_").append(memberSb.indexOf(",") > 0 ? memberSb.substring(0, memberSb.length() - 1) : "").append("、");
            }
        });
        // Removes the final separator, and returns an empty string when no dimension was appended.
        return sb.indexOf("、") > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    /**
     * Appends one member's text followed by a comma, which callers strip. For range ONLY the text
     * is the bare name; otherwise it is the name, a localized connector and the range's name.
     */
    public static void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "DiffAnalyzePlugin_27", "epm-eb-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }

    public static void initEntryEntityDefault(IFormView formView, Long modelId, Long datasetId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        formView.getModel().deleteEntryData("entryentity");
        // Creates one row fewer than there are dimensions, relying on exactly one budget-period
        // dimension being skipped below. The AtomicInteger hands each remaining dimension the next
        // row index from inside the lambda.
        formView.getModel().batchCreateNewEntryRow("entryentity", dimensionList.size() - 1);
        Map<String, String> defaultMember = getDefaultMember();
        AtomicInteger row = new AtomicInteger(0);
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) return;
            int rowIndex = row.getAndIncrement();
            // Uses the overload that also includes base views.
            Long viewId = getDimDefaultView(modelCache, datasetId, dimNumber);
            setDefaultDimMember(modelCache, datasetId, dimension, dimNumber, viewId, defaultMember, rowIndex, formView);
        });
    }

    /**
     * Picks a default member for one dimension and writes it into row rowIndex. Dimensions listed
     * in getDefaultMember use that fixed number. Entity and Account take the first non-leaf member
     * from the DIRECTSUB_EXCLUDE range query on their root, or else the first member, and Account
     * keeps only members of this data set. Dimensions whose member tree model is
     * "epm_userdefinedmembertree" take the dimension's none member. For other dimensions, or when
     * nothing is found, only the name and number columns are set.
     */
    public static void setDefaultDimMember(IModelCacheHelper modelCache, Long datasetId, Dimension dimension, String dimNumber, Long viewId, Map<String, String> defaultMember, int rowIndex, IFormView formView) {
        Member member = null;
        if (defaultMember.containsKey(dimNumber)) {
            String memberNumber = defaultMember.get(dimNumber);
            member = modelCache.getMember(dimNumber, viewId, memberNumber);
        } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            List<Member> memberSort = modelCache.getMemberSort(SysDimensionEnum.Entity.getNumber(), viewId, "Entity", RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
            if (CollectionUtils.isNotEmpty(memberSort)) {
                member = memberSort.stream().filter(e -> !e.isLeaf()).findFirst().orElseGet(() -> memberSort.get(0));
            }
        } else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            List<Member> memberSort = modelCache.getMemberSort(SysDimensionEnum.Account.getNumber(), viewId, "Account", RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
            List<Member> accountList = memberSort.stream().filter(e -> datasetId.equals(e.getDatasetId())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(accountList)) {
                member = accountList.stream().filter(e -> !e.isLeaf()).findFirst().orElseGet(() -> accountList.get(0));
            }
        } else if ("epm_userdefinedmembertree".equals(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber))) {
            member = modelCache.getMember(dimNumber, viewId, dimension.getNoneNumber());
        }
        if (member != null) {
            // Stores a one-element list with scope ONLY, the same JSON shape that
            // buildDimensionCombName parses.
            MemberDto memberDto = new MemberDto();
            memberDto.setId(member.getId().toString());
            memberDto.setName(member.getName());
            memberDto.setNumber(member.getNumber());
            memberDto.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
            List<MemberDto> memberList = Collections.singletonList(memberDto);
            StringBuilder sb = new StringBuilder();
            buildMultiSelectF7ReturnValue(sb, member.getName(), RangeEnum.ONLY.getIndex());
            formView.getModel().setValue("dimname", dimension.getName(), rowIndex);
            formView.getModel().setValue("dimnumber", dimNumber, rowIndex);
            formView.getModel().setValue("viewid", viewId, rowIndex);
            formView.getModel().setValue("members", JSON.toJSONString(memberList), rowIndex);
            // Holds the formatted name without its trailing comma. An empty member name gives an
            // empty string, because the comma then sits at index 0.
            formView.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", rowIndex);
        } else {
            formView.getModel().setValue("dimname", dimension.getName(), rowIndex);
            formView.getModel().setValue("dimnumber", dimNumber, rowIndex);
        }
    }

    /**
     * Returns a new mutable map of dimension number to default member number on each call, so
     * callers may change it freely.
     */
    public static Map<String, String> getDefaultMember() {
        Map<String, String> defaultMember = new HashMap<>(16);
        defaultMember.put(SysDimensionEnum.Version.getNumber(), "VNone");
        defaultMember.put(SysDimensionEnum.Metric.getNumber(), "Money");
        defaultMember.put(SysDimensionEnum.Currency.getNumber(), "CNY");
        defaultMember.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
        defaultMember.put(SysDimensionEnum.ChangeType.getNumber(), "CurrentPeriod");
        defaultMember.put(SysDimensionEnum.DataType.getNumber(), "Budget");
        defaultMember.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
        return defaultMember;
    }

    /**
     * Returns 0 when the model cache gives no map or has no view for the dimension.
     */
    public static Long getDimDefaultView(IModelCacheHelper modelCache, long datasetId, String dimNumber) {
        Map<String, Long> viewsByDataSetIncludeBase = modelCache.getViewsByDataSetIncludeBase(datasetId);
        return viewsByDataSetIncludeBase == null || viewsByDataSetIncludeBase.get(dimNumber) == null ? 0L : viewsByDataSetIncludeBase.get(dimNumber);
    }

    /**
     * Opens "eb_predict_sidebar" with the raw data stored as "predictData" in param, which changes
     * the caller's map. A close callback named "predictDataCloseCallback" is registered on
     * formPlugin.
     */
    public static void switchFloating(String data, Map<String, Object> param, IFormView formView, IFormPlugin formPlugin) {
        JSONObject jsonObject = JSON.parseObject(data);
        Boolean showFloating = jsonObject.getBoolean("showFloating");
        FormShowParameter showParameter = new FormShowParameter();
        // The page id joins the parent page id, the form id and the mode flag. Floating and
        // in-container sidebars therefore get different ids, and the other mode's id can be
        // rebuilt further down.
        String pageId = formView.getPageId() + "eb_predict_sidebar" + showFloating;
        ForecastHelper.cachePageId(formView.getPageCache(), "eb_predict_sidebar", pageId);
        showParameter.setFormId("eb_predict_sidebar");
        param.put("predictData", data);
        showParameter.setCustomParams(param);
        showParameter.setParentPageId(formView.getPageId());
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "predictDataCloseCallback"));

        // The "showFloating" key must be present in the data, because the flag is unboxed here.
        if (showFloating) {
            // Floating mode: 700 by 800, anchored right-centre, without taking focus; the inline
            // panel is hidden.
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setPageId(pageId);
            StyleCss css = new StyleCss();
            css.setWidth("700");
            css.setHeight("800");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.RightCenter);
            showParameter.getOpenStyle().setNoSwitchFocus(true);
            formView.setVisible(false, new String[]{"predictpanel"});
        } else {
            // Container mode: drawn inside "predictpanel" with no title or close button.
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.setPageId(pageId);
            showParameter.getOpenStyle().setTargetKey("predictpanel");
            formView.setVisible(true, new String[]{"predictpanel"});
            showParameter.setShowTitle(false);
            showParameter.setShowClose(false);
            formView.setVisible(true, new String[]{"predictpanel"});
        }

        // Closes a sidebar still open in the other mode, so only one sidebar shows. It sets
        // "isClose" in that page's cache before closing and pushes the close to the client with
        // sendFormAction.
        IFormView predictView = formView.getView(formView.getPageId() + "eb_predict_sidebar" + !showFloating);
        if (predictView != null) {
            predictView.getPageCache().put("isClose", String.valueOf(true));
            predictView.close();
            formView.sendFormAction(predictView);
        }
        formView.getPageCache().put("predictShow", String.valueOf(true));
        formView.showForm(showParameter);
    }

    /**
     * Keeps a JSON map of page id to form id under "pagePool". Each call reads, extends and
     * rewrites the whole map, so an existing entry for the same page id is replaced.
     */
    public static void cachePageId(IPageCache pageCache, String formId, String pageId) {
        String cache = pageCache.get("pagePool");
        Map<String, String> map = new HashMap<>();
        if (cache != null) {
            map = SerializationUtils.fromJsonString(cache, Map.class);
        }
        map.put(pageId, formId);
        pageCache.put("pagePool", SerializationUtils.toJsonString(map));
    }
}
