/*
 * Handles the hidden (viewpoint) dimensions of a template partition-settings form, where a
 * dimension's member may be a report variable. Every method works through the owning settings
 * plugin's template model, page cache and view. When the form loads, the member maps of each
 * enabled dimension are cached as JSON under a "sign" key: the member model, then the dimension
 * sequence, then "s". The hidden-dimension panel is built from the same dimensions, and each of
 * its rows carries that sign. When the form is filled back, each row's sign is used to read its
 * cached members, check them and write them into the template model. If no cache entry exists for
 * a sign, the check reports the dimension as having no member.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 模板分区设置-变量处理类
 */
public class BgTemplatePartitionSettingVarPlugin implements ClickListener {

    /**
     * Returns a new instance on every call; the class has no fields, so separate instances share
     * no state.
     */
    public static BgTemplatePartitionSettingVarPlugin getInstance() {
        return new BgTemplatePartitionSettingVarPlugin();
    }

    /**
     * Private, so instances are created only through getInstance.
     */
    private BgTemplatePartitionSettingVarPlugin() {
    }

    /**
    * 初始化表格变量坐标系，增加名称ID
    * @param varNumberNameMap
    * @param bgTemplatePartitionSettingPlugin
    * @param dm
    * @param dimNumbers
    */
    public void initDataViewpintVar(final Map<String, Map<String, String>> varNumberNameMap, final BgTemplatePartitionSettingPlugin bgTemplatePartitionSettingPlugin, final IDataModel dm, final Set<String> dimNumbers) {

        // For each enabled viewpoint entry, this builds a one-element list holding the member's
        // scope, number, id and name. The name goes into the model field and the list into the
        // page cache, both under the sign key. Nothing happens when the template has no viewpoint
        // entries.
        if (bgTemplatePartitionSettingPlugin.templateModel.getViewpointmembentry().size() > 0) {

            // The cache helper is only used when a member name must be looked up by its number.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(bgTemplatePartitionSettingPlugin.getModelId());

            int size = bgTemplatePartitionSettingPlugin.templateModel.getViewpointmembentry().size();
            for (int i = 0; i < size; i++) {

                // 初始化的维度
                String dimNumber = bgTemplatePartitionSettingPlugin.templateModel.getViewpointmembentry().get(i).getDimension()
                        .getNumber();
                // Entries of dimensions that are not enabled are skipped, so their fields and
                // cache keys stay unset.
                if (dimNumbers.contains(dimNumber)) { // 启用的维度的才收集进来

                    IDimensionMember members = bgTemplatePartitionSettingPlugin.templateModel.getViewpointmembentry().get(i).getMember();
                    List<Map<String, String>> list = new ArrayList<>(16);
                    Map<String, String> map = new HashMap<>(8);
                    // 维度成员信息 编码名称
                    String id = String.valueOf(members.getId());
                    String number = String.valueOf(members.getNumber());
                    String name = String.valueOf(members.getName());

                    map.put("scope", String.valueOf(members.getScope()));
                    map.put("number", number);
                    // The id is stored as returned by getVarNameID with the false flag, given the
                    // dimension, number and varNumberNameMap, not as the raw member id.
                    map.put("id", TemplateVarUtil.getVarNameID(false, dimNumber, number, id, varNumberNameMap));
                       
                    // 处理名称ID，名称为空时按编码取成员名称
                    name = TemplateVarUtil.getVarNameID(true, dimNumber, number, name, varNumberNameMap);
                    // A name that is still null or the text "null" is replaced with the cached
                    // member name found by number.
                    name = getUserDefinedIdField(modelCacheHelper, dimNumber, name, number);

                    map.put("name", name);
                    list.add(map);
                    // The member tree model plus the dimension sequence and "s" form the key; for
                    // example, model "X" with sequence 3 gives "X3s". This is the same key
                    // loadViewPointEntryVar stores as "sign".
                    String entity = SysDimensionEnum.getMemberTreemodelByNumber(bgTemplatePartitionSettingPlugin.templateModel
                            .getViewpointmembentry()
                            .get(i).getDimension().getNumber());

                    IDimension iDimension = bgTemplatePartitionSettingPlugin.getDimByNumber(dimNumber);
                    // Dimensions the settings plugin does not know get no field value and no cache
                    // entry, so hasNullDim later reports them as empty.
                    if (iDimension != null) {
                        String seq = iDimension.getDSeq() + "";
                        entity += seq;
                        dm.setValue(entity + "s", map.get("name"));
                        bgTemplatePartitionSettingPlugin.getPageCache().put(entity + "s", SerializationUtils.toJsonString(list));
                    }
                }
            }
        }
    }
     
    /**
     * Returns name unchanged unless it is null or the text "null". In that case the member is
     * looked up by number, and the result is null when no member matches.
     */
    private static String getUserDefinedIdField(final IModelCacheHelper modelCacheHelper, String dimNumber, String name, String number) {
        if (name == null || (name != null && name.equalsIgnoreCase("null"))) {
            String userDefined = null;
            // Dimensions with user-defined members are scanned in full, matching numbers
            // case-insensitively. Others are resolved by a direct cache lookup.
            if (BgDimensionServiceHelper.hasUserDefinedDimension(modelCacheHelper.getDimension(dimNumber))) {
                List<Member> userDefins = modelCacheHelper.getDimension(dimNumber).getAllMembers();
                // The loop does not stop at the first match, so the last member with a matching
                // number supplies the name.
                for (Member userDefin : userDefins) {
                    if (number.equalsIgnoreCase(userDefin.getNumber())) {
                        userDefined = userDefin.getName();
                    }
                }
            }
            else {
                Member member = modelCacheHelper.getMember(dimNumber, number);
                if (member != null) {
                    userDefined = member.getName();
                }
            }
            return userDefined;
        }
        return name;
    }

    // 加载隐藏维面板
    public void loadViewPointEntryVar(final ITemplateModel tempalte, final BgTemplatePartitionSettingPlugin bgTemplatePartitionSettingPlugin, final Set<String> dimNumbers) {
        // Builds one map per enabled viewpoint dimension that the settings plugin knows. The list
        // is cached as "allPoint" and rendered as F7 items on a new "hidedimpanel". The keys of
        // panel items the plugin accepts are then recorded.
        FlexPanelAp pageviewpanel = new FlexPanelAp();
        pageviewpanel.setKey("hidedimpanel");
        List<Map<String, String>> list = new ArrayList<>();
        if (tempalte.getViewpointmembentry().size() > 0) {
            int size = tempalte.getViewpointmembentry().size();
            for (int i = 0; i < size; i++) {
                IViewPointDimensionEntry pe = tempalte.getViewpointmembentry().get(i);
                if (dimNumbers.contains(pe.getDimension().getNumber())) { // 启用的维度的才收集进来
                    IDimension dimension = bgTemplatePartitionSettingPlugin.getDimByNumber(pe
                            .getDimension().getNumber());
                    if (dimension == null) {
                        // A dimension the plugin cannot resolve is left out of the panel and of
                        // "allPoint".
                        continue;
                    }

                    Map<String, String> map = new HashMap<>();
                    map.put("id", dimension.getId() + "");
                    map.put("name", dimension.getName());
                    map.put("entity", dimension.getMemberModel());
                    map.put("number", dimension.getNumber());
                    String seq = dimension.getDSeq() + "";
                    map.put("seq", seq);
                    // "sign" matches the key under which initDataViewpintVar caches the member
                    // list, which ties each panel row to its members.
                    map.put("sign", dimension.getMemberModel() + seq + "s");
                    map.put("panel", "panel1");
                    map.put("type", "Dimension");

                    list.add(map);
                }
            }
        }

        // 获得需要显示的维度信息
        bgTemplatePartitionSettingPlugin.getPageCache().put("allPoint", SerializationUtils.toJsonString(list));

        // 将维度信息添加到面板上
        bgTemplatePartitionSettingPlugin.addF7Items(pageviewpanel, list, false, false);
        // 更新面板信息
        bgTemplatePartitionSettingPlugin.updateControlMetadata("hidedimpanel", pageviewpanel.createControl());
        // 标记系统内存储的维度信息
        StringBuilder sb = new StringBuilder();
        // Only item keys that pass checkControlKey are joined with ";", for example "a;b;". The
        // trailing separator is then removed.
        for (ControlAp<?> ap : pageviewpanel.getItems()) {
            if (bgTemplatePartitionSettingPlugin.checkControlKey(ap.getKey())) {
                sb.append(ap.getKey()).append(";");
            }
        }
        // With no accepted keys the builder stays empty and an empty string is cached as
        // "hidedimFields".
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        bgTemplatePartitionSettingPlugin.getPageCache().put("hidedimFields", sb.toString());
    }

    // 创建隐藏维文本控件并缓存模型ID
    public void getControlViewpointVar(OnGetControlArgs e, Long modelID, BgTemplatePartitionSettingPlugin bgTemplatePartitionSettingPlugin, IDataModel dm) {
        // Each requested control becomes a draggable, droppable text edit bound to the given
        // model. Its clicks go to the settings plugin, and the model id is cached under
        // "KEY_MODEL_ID" on every call.
        String ctrlKey = e.getKey();
        TextEdit edit = new TextEdit();
        edit.setKey(ctrlKey);
        edit.setModel(dm);
        edit.setView(bgTemplatePartitionSettingPlugin.getView());
        edit.setDraggable(true);
        edit.setDroppable(true);
        edit.addClickListener(bgTemplatePartitionSettingPlugin);
        e.setControl(edit);
        bgTemplatePartitionSettingPlugin.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelID));
    }

    // 单选打开F7
    public void openSingleViewpointF7(Long modelid, String dimKey, Set<Long> oldValues, BgTemplatePartitionSettingPlugin bgTemplatePartitionSettingPlugin,
            CloseCallBack closeCallBack) {


        // A missing model id, plugin or callback returns without opening a picker.
        if (IDUtils.isNull(modelid) || bgTemplatePartitionSettingPlugin == null || closeCallBack == null) {
            return;
        }

        Long businessModelId = bgTemplatePartitionSettingPlugin.getTemplateModel().getTemplateBaseInfo().getBizModel();

        DynamicObject dimension = NewF7Utils.getDimension(modelid, dimKey);
        // The dimension record must have an id, number, name and member model; otherwise no picker
        // opens.
        if (dimension == null || IDUtils.isNull(dimension.getLong("id")) || StringUtils.isEmpty(dimension.getString("number"))
                || StringUtils.isEmpty(dimension.getString("name")) || StringUtils.isEmpty(dimension.getString("membermodel"))) {
            return;
        }
        // Single-select picker parameters. Variables are offered alongside members, permission
        // checks are off, oldValues are preselected, and the result returns as ListSelectedRow
        // rows with all data.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelid, dimension);
        f7Param.setShowVariable(true);
        // The business model filter is applied only when the template has a business model id.
        if (IDUtils.isNotNull(businessModelId)) {
            f7Param.setBusModelId(businessModelId);
        }
        // For "Account", the root cannot be picked and members are limited to the template's
        // dataset.
        if ("Account".equals(dimKey)) { // 科目维不能选根节点，并按数据集过滤
            f7Param.setCanSelectRoot(false);
            f7Param.setDatasetId(bgTemplatePartitionSettingPlugin.getTemplateModel().getTemplateBaseInfo().getDatasetID());
        }
        f7Param.setVerifyPermission(false);
        f7Param.setSelectIds(oldValues);
        f7Param.setReturnClassName(ListSelectedRow.class.getName());
        f7Param.setReturnAllData(true);
        f7Param.setCutTree(false);
        f7Param.setCanSelectBudgetPeriodRoot(false);//预算期间根节点不能选择
        NewF7Utils.openF7(bgTemplatePartitionSettingPlugin.getView(), f7Param, closeCallBack);
    }
    
    /**
     * 维度面板点击后面选择框后，校验隐藏维数据 有变量设置
     *
     * @param map 单行FlexPanel数据
     * @param view 单维度FlexPanel键值集合
     * @param visibleDims 启用维度编码
     * @param bgTemplatePartitionSettingPlugin 当前插件对象
     * @return 值全为合法正常 true 否则false
     */
    public boolean fillBack2TemplateModelCheckViewPanelVar(Map<String, String> map, List<Map<String, String>> view,
            Set<String> visibleDims, BgTemplatePartitionSettingPlugin bgTemplatePartitionSettingPlugin) {
        // A null row, or a row without "number", is accepted as is and returns true. Only rows
        // with a number are checked.
        if (map != null) {
            if (map.get("number") != null) {
                String dimNumber = map.get("number");

                // A missing or incomplete cached member list stops the check with a tip, and the
                // row is not added to view or visibleDims.
                if (hasNullDim(map, bgTemplatePartitionSettingPlugin)) {
                    bgTemplatePartitionSettingPlugin.getView().showTipNotification(
                            ResManager.loadKDString("请选择隐藏维成员。", "BgTemplatePartitionSettingVarPlugin_0",
                                    "epm-eb-formplugin", new Object[0]));
                    return false;
                }

                // The row is added to the caller's collections before the member id is copied into
                // it. Because the map is shared, view still sees the later "viewmemb_Id".
                view.add(map);
                // 已经添加的筛选维度
                visibleDims.add(dimNumber);
                // 记录首个成员ID

                List<Map<String, String>> signCache = SerializationUtils
                        .fromJsonString(bgTemplatePartitionSettingPlugin.getPageCache().get(map.get("sign")), List.class);
                // Only the first cached member's id is recorded; with the lists built here there
                // is exactly one.
                if (signCache != null && signCache.size() > 0) {
                    map.put("viewmemb_Id", signCache.get(0).get("id"));
                }
                // A view id cached under the dimension number plus "viewId" overrides the
                // template's view for that dimension.
                if (bgTemplatePartitionSettingPlugin.getPageCache().get(dimNumber + "viewId") != null) {
                    bgTemplatePartitionSettingPlugin.templateModel.getDimemsionViews().put(dimNumber,
                            IDUtils.toLong(bgTemplatePartitionSettingPlugin.getPageCache().get(dimNumber + "viewId")));
                }
            }
        }
        return true;
    }
    
    /**
     * Returns true when the sign has no cache entry or its list is empty. It also returns true
     * when any member entry has an empty key or value, or a key or value equal to "null" ignoring
     * case. "pid" is exempt. For example, {"id":"12","name":"null"} returns true because of the
     * name.
     */
    private boolean hasNullDim(Map<String, String> entry, BgTemplatePartitionSettingPlugin bgTemplatePartitionSettingPlugin) {
        if (bgTemplatePartitionSettingPlugin.getPageCache().get(entry.get("sign")) == null) {
            return true;
        }

        List<Map<String, String>> membColl = SerializationUtils
                .fromJsonString(bgTemplatePartitionSettingPlugin.getPageCache().get(entry.get("sign")), List.class);
        if (CollectionUtils.isEmpty(membColl)) {
            return true;
        }

        for (Map<String, String> memb : membColl) {
            for (Map.Entry<String, String> entrysub : memb.entrySet()) {
                //pid可以为空
                if ("pid".equalsIgnoreCase(entrysub.getKey()))
                    continue;

                if (entrysub == null || StringUtils.isEmpty(entrysub.getKey()) || StringUtils.isEmpty(entrysub.getValue())) {
                    return true;
                }
                if (!("null".equalsIgnoreCase(entrysub.getKey())) && !("null".equalsIgnoreCase(entrysub.getValue()))) {
                    continue;
                }
                else {
                    return true;
                }
            }
        }

        return false;
    }
     

    /**
     * 维度面板点击后面选择框后，填充回模板模型对象 有变量设置
     *
     * @param entry 单行FlexPanel数据
     * @param bgTemplatePartitionSettingPlugin 当前插件对象
     * @return 值全为合法正常 true 否则false
     */
    public boolean fillBack2TemplateModelPutViewPanelVar(Map<String, String> entry, BgTemplatePartitionSettingPlugin bgTemplatePartitionSettingPlugin) {
        // The dimension is built from the row's own fields. Long.parseLong and Integer.parseInt
        // throw if id or seq is missing or not numeric, and this parsing happens before the member
        // check.
        IViewPointDimensionEntry dimensionEntry = new DefaultViewPointDimensionEntry();
        dimensionEntry.setDimension(new DefaultDimension(
                Long.parseLong(entry.get("id") + ""),
                entry.get("name"),
                entry.get("number"),
                Integer.parseInt(entry.get("seq")),
                entry.get("entity")));
        // Unlike the check method, a failure here shows an error notification, and nothing is
        // added to the template model.
        if (hasNullDim(entry, bgTemplatePartitionSettingPlugin)) {
            bgTemplatePartitionSettingPlugin.getView().showErrorNotification(
                    ResManager.loadKDString("请选择隐藏维成员。",
                            "BgTemplatePartitionSettingVarPlugin_0", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        List<Map<String, String>> membColl = SerializationUtils
                .fromJsonString(bgTemplatePartitionSettingPlugin.getPageCache().get(entry.get("sign")), List.class);
        // setMember is called once per cached map, so with several maps the last one becomes the
        // entry's member.
        for (Map<String, String> m : membColl) {
            dimensionEntry.setMember(new DefaultDimMember(
                    IDUtils.toLong(m.get("id") + ""),
                    m.get("name"),
                    m.get("number"),
                    Integer.parseInt(m.get("scope"))));
        }
        bgTemplatePartitionSettingPlugin.templateModel.addViewpointmembentry(dimensionEntry);

        // 设置视图
        String viewId = bgTemplatePartitionSettingPlugin.getPageCache().get(entry.get("sign") + "viewId");
        if (viewId != null) {
            bgTemplatePartitionSettingPlugin.templateModel.getDimemsionViews().put(entry.get("number"), IDUtils.toLong(viewId));
        }
        return true;
    }
     
}
