/*
 * Builds a mobile filter form with one text field per dimension listed in the "listDimInfos" show
 * parameter. The user picks a member for each field through a single-select member F7, and the
 * picks are returned to the parent view. The fields are set up in several places:
 * loadCustomControlMetas and beforeBindData add the controls, getEntityType registers matching
 * non-persisted text properties, and onGetControl supplies a clickable TextEdit for each. Field
 * keys and dimension numbers are linked through f7KeyMap, whose reverse keys carry the spread
 * selection's "row:col" index. Picks are kept as JSON in the page cache under
 * CACHED_MEMBER_SELECTED, and the OK button hands that JSON back to the parent as it is.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 多维成员过滤
 */


public class MobReportMembSettingF7Plugin extends AbstractFormPlugin {


    private static final String MAINCONTENTPANEL = "maincontentpanel";

    private static final String DIMPANEL = "dimpanel";

    /**
     * Page-cache key holding a JSON map from dimension number to the last picked member's id,
     * scope, number, name and pid.
     */
    private static final String CACHED_MEMBER_SELECTED = "CACHED_MEMBER_SELECTED";

    /**
     * Prefix of every dynamic field key; isF7Key tests for the same literal, so the two must
     * change together.
     */
    private static final String F7_PREFIX = "ebf7_";


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {

        super.loadCustomControlMetas(e);

        // Dimension infos come from the show parameter carried by the event; the list is then kept
        // in listDimInfos, so later getListDimInfos calls reuse it.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        FlexPanelAp dimPanel = createDimPanel(getListDimInfos(formShowParameter));

        Map<String,Object> mapHead = new HashMap<>();
        mapHead.put("id",MAINCONTENTPANEL); // 用户自定义表单的动态控件容器，请务必以此id为key
        mapHead.put("items",dimPanel.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * Builds one FieldAp with a TextField per dimension, keyed "ebf7_" plus the lower-cased
     * dimension number, e.g. number "Entity" gives "ebf7_entity". With null input the panel is
     * returned empty, and a dimension info without "number" makes toLowerCase throw.
     */
    private FlexPanelAp createDimPanel(List<Map<String,String>> dimInfos){
        FlexPanelAp flexPanleAp = new FlexPanelAp();
        flexPanleAp.setKey(DIMPANEL);

        if(dimInfos!=null){
            for(Map<String,String> dimInfo:dimInfos){
                String fieldKey = F7_PREFIX + dimInfo.get("number").toLowerCase();
                FieldAp fieldAp = new FieldAp();
                fieldAp.setId(fieldKey);
                fieldAp.setKey(fieldKey);
                fieldAp.setName(new LocaleString(dimInfo.get("name")));
                fieldAp.setBackColor("#FFFFFF");
                fieldAp.setFireUpdEvt(true);

                TextField field = new TextField();
                field.setId(fieldKey);
                field.setKey(fieldKey);
                field.setEditStyle(1);
                fieldAp.setField(field);

                flexPanleAp.getItems().add(fieldAp);

            }
        }

        return flexPanleAp;
    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Properties are registered on a clone, which is handed back through setNewEntityType; a
        // failed clone is rethrown as KDException.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp,new ErrorCode("getEntityType",exp.getMessage()));
        }

        // Each property name equals the field key made in createDimPanel, so the model can hold
        // the value shown in each dynamic field. This loop expects the show parameter to carry
        // listDimInfos; a null list would throw here.
        for(Map<String,String> dimInfo:getListDimInfos()){
            TextProp textProp1 = new TextProp();
            textProp1.setName(F7_PREFIX + dimInfo.get("number").toLowerCase());
            textProp1.setDisplayName(new LocaleString(dimInfo.get("name")));
            textProp1.setDbIgnore(true); // 控制控件不会持久化字段值，也可以直接属性setDataBaseField为空串
            textProp1.setAlias("");
            newMainType.registerSimpleProperty(textProp1);
        }

        e.setNewEntityType(newMainType);

    }


    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);

        // Filling f7KeyMap here also fixes the "row:col" suffix of its reverse keys to the spread
        // selection as it is at this moment.
        f7KeyMap = getF7KeyMap();

        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());

        if(f7KeyMap!=null){
            DynamicObject dataEntity = new DynamicObject(getModel().getDataEntityType());

            // Forward entries are keyed by dimension number and fail isF7Key, so only reverse
            // entries such as "ebf7_entity-3:2" with value "Entity" go on. split("-") then gives
            // the field key in split[0]. With no spread selector the key is "ebf7_entity-", which
            // splits to one part and is skipped, so no default is filled.
            for(Map.Entry<String,String> entry:f7KeyMap.entrySet()){
                if(!isF7Key(entry.getKey())) continue;

                FormShowParameter formShowParameter = getView().getFormShowParameter();
                List<Map<String,String>> listDimInfos = getListDimInfos(formShowParameter);

                String[] split = entry.getKey().split("-");
                if(split.length!=2){
                    continue;
                }

                for(Map<String,String> listDimInfo:listDimInfos){

                    if(entry.getValue().equals(listDimInfo.get("number"))){

                        // selectNumber is the dimension's preset member, and its display name
                        // becomes the field's default value.
                        String selectNumber = listDimInfo.get("selectNumber");
                        if(StringUtils.isNotEmpty(selectNumber)){

                            // Numbers starting with "@" are looked up as eb_periodvariable rows
                            // for this model and dimension, and only their name is used; a missing
                            // row leaves the field unset. Other numbers resolve through the model
                            // cache, and an unknown member sets null.
                            if(selectNumber.startsWith("@")){
                                QFilter qFilter1 = new QFilter("model", "=", getModelId());
                                qFilter1.and("dimension", "=", IDUtils.toLong(listDimInfo.get("id")));
                                qFilter1.and("number", "=", selectNumber);

                                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "name", new QFilter[]{qFilter1});
                                if(dynamicObject!=null){

                                    dataEntity.set(split[0], dynamicObject.getString("name"));
                                    // The same dataEntity is set on every match, so it ends up
                                    // holding the defaults of all matching dimensions.
                                    e.setDataEntity(dataEntity);

                                }
                            }else {
                                Member number = orCreate.getMember(listDimInfo.get("number"), selectNumber);
                                String name = number==null? null:number.getName();
                                dataEntity.set(split[0], name);
                                e.setDataEntity(dataEntity);
                            }

                        }
                    }
                }

            }

        }
    }

    /**
     * Selection of the parent spread, deserialized once from the parent view's page cache. It
     * stays null while that cache entry is empty, so later calls try again.
     */
    private SpreadSelector spreadSelector = null;
    public SpreadSelector getSpreadSelector(){
        if(spreadSelector==null){
            String serial = this.getView().getParentView().getPageCache().get("spread_selector_cache_key");
            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(serial)){
                spreadSelector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(serial);
            }
        }
        return spreadSelector;
    }


    @Override
    public void beforeBindData(EventObject e) {

        // 动态添加维度成员过滤项
        FlexPanelAp dimPanel = createDimPanel(getListDimInfos());

        // Runtime controls are built from the same dimension list as the metadata in
        // loadCustomControlMetas, so their keys match the registered properties.
        Container myFldPanel = (Container) this.getView().getControl(MAINCONTENTPANEL);
        myFldPanel.getItems().addAll(((Container) dimPanel.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(myFldPanel.getItems()); // 不要少

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {

        String ctrlKey = e.getKey();
        // Only dynamic field keys get a TextEdit here. It is wired to this plugin's model and view
        // and listens for clicks, which click handles by opening the member F7.
        if(!isF7Key(ctrlKey)) return;

        TextEdit edit = new TextEdit();
        edit.setKey(ctrlKey);
        edit.setModel(getModel());
        edit.setView(getView());
        edit.addClickListener(this);
        e.setControl(edit);

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is registered here; dynamic fields get their click listener in
        // onGetControl.
        this.addClickListeners("btn_ok");
    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_ok".equals(key)) {
            // Returns the raw JSON string of all picks, or null if nothing was picked, and then
            // closes the form.
            getView().returnDataToParent(getPageCache().get(CACHED_MEMBER_SELECTED));
            getView().close();
        }else if(isF7Key(key)){
            // 展示成员F7树

            String keyWithIndex = key + "-" + getIndex();

            String dimNumber = getF7KeyMap().get(keyWithIndex);

            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            Long modelId = getModelId();
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber));

            // 控制可见成员
            Map<String, String> dimInfo = getDimInfo(dimNumber);
            Map<String, Long> viewIds = getViewIds();
            Long  viewId = viewIds==null? null:viewIds.get(dimNumber);
            List<String> varSelect = new ArrayList<>(16);
            // The dimension's "members" JSON maps member numbers to range values, e.g.
            // {"1001":"2"} becomes the member's id mapped to 2 in selectRange. Numbers that don't
            // resolve in the given view are dropped, and numbers starting with "@" are also
            // collected as variables.
            if(dimInfo!=null && dimInfo.get("members")!=null){
                Map<String,String> rangeMembers = (Map)SerializationUtils
                        .fromJsonString(dimInfo.get("members"), Map.class);
                Map<Long,Integer> selectRange = new HashMap<>(16);
                rangeMembers.forEach((k,v)->{
                    Member member = modelCacheHelper.getMember(dimNumber, viewId, k);
                    if(member!=null) {
                        selectRange.put(member.getId(), Integer.valueOf(v));
                    }
                    if(k.startsWith("@")){
                        varSelect.add(k);
                    }
                });
                f7Param.setSelectRange(selectRange);
            }

            // When any variable was listed, the F7 shows variables, limited to those numbers.
            if (CollectionUtils.isNotEmpty(varSelect)) {
                f7Param.setShowVariable(true);
                f7Param.addVarFilter(new QFilter("number", "in", varSelect));
            }

            f7Param.setBusModelId(getBusModelId());
            // Only the Account dimension is tied to the dataset id from the show parameter.
            if("Account".equals(dimNumber)){
                f7Param.setDatasetId(getDatasetId());
            }
            f7Param.setViewId(viewId);

            // Reopening the F7 preselects the member picked earlier for this dimension, using the
            // id stored in the page cache.
            Map<String, String> memberSelected = getCachedMemberSelected(dimNumber);
            if(memberSelected!=null){
                f7Param.setSelectIds(Collections.singleton(IDUtils.toLong(memberSelected.get("id"))));
            }

            f7Param.setReturnClassName(ListSelectedRow.class.getName());
            f7Param.setReturnAllData(true);
            // The field key is used as the callback action id, so closedCallBack knows which field
            // to fill.
            NewF7Utils.openF7(getView(), f7Param,new CloseCallBack(this, key));
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        // Only F7 callbacks that return a row collection are handled, and only the first row is
        // used. Values are joined with "", so a missing map value becomes the text "null".
        if(isF7Key(actionId)
                && closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection){

            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if(rows!=null && rows.size()>0){
                Map<String,String> memberInfo = new HashMap<>(16);
                    memberInfo.put("id", rows.get(0).getDataMap().get("memberid")+"");
                    memberInfo.put("scope", "10");
                    memberInfo.put("number", rows.get(0).getDataMap().get("number")+"");
                    memberInfo.put("name", rows.get(0).getDataMap().get("name")+"");
                    memberInfo.put("pid", rows.get(0).getDataMap().get("pid")+"");

                    // The field shows the member name, while the full info is cached under the
                    // dimension number found through the reverse key in f7KeyMap.
                    getModel().setValue(actionId, memberInfo.get("name"));

                    String key = actionId + "-" + getIndex();

                    cacheMemberSelected(getF7KeyMap().get(key), memberInfo);
            }
        }
    }

    /**
     * Returns the spread selection's start cell as "row:col", e.g. "3:2", or an empty string when
     * no selector is cached.
     */
    private String getIndex() {
        String index ="";
        SpreadSelector spreadSelector = getSpreadSelector();
        if (spreadSelector != null) {
            int startRow = spreadSelector.getStartRow();
            int startCol = spreadSelector.getStartCol();
            index = startRow + ":" + startCol;
        }
        return index;
    }


    private Map<String,String> f7KeyMap = null;
    /**
     * Built once per plugin instance with two entries per dimension, e.g. "Entity" → "ebf7_entity"
     * and "ebf7_entity-3:2" → "Entity". The index in the reverse key is taken at build time, and
     * the map stays null when no dimension list exists.
     */
    public Map<String,String> getF7KeyMap(){

        if(f7KeyMap==null){

            listDimInfos = getListDimInfos();
            if(listDimInfos!=null){
                f7KeyMap = new HashMap<>(16);
                for(Map<String,String> dimInfo:listDimInfos) {
                    f7KeyMap.put(dimInfo.get("number"), F7_PREFIX + dimInfo.get("number").toLowerCase());
                    f7KeyMap.put(F7_PREFIX + dimInfo.get("number").toLowerCase() + "-" + getIndex(), dimInfo.get("number"));
                }
            }
        }

        return f7KeyMap;
    }

    /**
     * Reads the whole JSON map, replaces the entry for this dimension and writes the map back, so
     * only the latest pick per dimension is kept.
     */
    private void cacheMemberSelected(String dimNumber, Map<String,String> memNumber){

        String cachedJson = getPageCache().get(CACHED_MEMBER_SELECTED);
        Map<String,Map<String,String>> memberSelected = null;

        if(StringUtils.isNotEmpty(cachedJson)){
            memberSelected = (Map)SerializationUtils.fromJsonString(cachedJson, Map.class);
        }else {
            memberSelected = new HashMap<>(16);
        }

        memberSelected.put(dimNumber, memNumber);

        getPageCache().put(CACHED_MEMBER_SELECTED,
                SerializationUtils.toJsonString(memberSelected));

    }

    /**
     * Returns null when nothing has been cached yet.
     */
    private Map<String,Map<String,String>> getCachedMemberSelected(){

        String cachedJson = getPageCache().get(CACHED_MEMBER_SELECTED);

        if(StringUtils.isNotEmpty(cachedJson)){
            return (Map)SerializationUtils.fromJsonString(cachedJson, Map.class);
        }

        return null;
    }

    private Map<String,String> getCachedMemberSelected(String dimNumber){

        Map<String, Map<String, String>> members = getCachedMemberSelected();
        if(members!=null){
            return members.get(dimNumber);
        }

        return null;
    }


    private List<Map<String,String>> listDimInfos = null;
    private IModelCacheHelper modelCacheHelper;

    public List<Map<String,String>> getListDimInfos(){

        return getListDimInfos(getView().getFormShowParameter());

    }

    /**
     * The first non-null list is cached in listDimInfos, and after that the argument is ignored.
     * With a missing or empty "listDimInfos" parameter it returns null and tries again on the next
     * call.
     */
    public List<Map<String,String>> getListDimInfos(FormShowParameter formShowParameter){

        if(listDimInfos==null && formShowParameter!=null){
            String listDimInfosStr = (String)formShowParameter.getCustomParam("listDimInfos");

            if(StringUtils.isNotEmpty(listDimInfosStr)){
                listDimInfos = (List)SerializationUtils.fromJsonString(listDimInfosStr, List.class);
            }
        }

        return listDimInfos;
    }

    /**
     * Returns the first entry whose "number" equals dimNumber, skipping null entries; it returns
     * null when nothing matches or dimNumber is null.
     */
    private Map<String, String> getDimInfo(String dimNumber){

        if(dimNumber!=null){

            listDimInfos = getListDimInfos();
            if(listDimInfos!=null){
                for(Map<String,String> dimInfo:listDimInfos){
                    if(dimInfo!=null && dimNumber.equals(dimInfo.get("number"))){
                        return dimInfo;
                    }
                }
            }

        }

        return null;
    }


    private boolean isF7Key(String key){
        return key!=null && key.startsWith("ebf7_");
    }

    /**
     * Fetched on first call for the model id read at that time and reused afterwards.
     */
    public IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper != null) {
            return modelCacheHelper;
        }
        modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        return modelCacheHelper;
    }

    @Override
    public Long getModelId(){
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    private Long getBusModelId(){
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_BUSMODEL_ID"));
    }

    private Long getDatasetId(){
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("DATASETID"));
    }

    /**
     * Map from dimension number to view id; click passes a null view id when the map or the entry
     * is absent.
     */
    private Map<String, Long> getViewIds(){
        Map<String, Long> viewIds = (Map) getView().getFormShowParameter().getCustomParam("viewIds");
        return viewIds;
    }

}
