/*
 * Backs a child page, embedded in a parent page, that defines a source or target system for data
 * integration. When new data is created it reads custom form parameters (source flag, scheme type,
 * serialized setting), restores the assist-field checkbox and lets the subclass fill its fields
 * back. After binding it shows or hides the "ref"-prefixed fields and can disable every other
 * field. Field edits clear a paired ref field and are reported to the parent through callParent,
 * while the parent calls onCall to pull the setting or to open an F7. The page cache holds the
 * source-system marker and the clicked-cell event that carries the column key from opening an F7
 * to its close callback.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataintegration.entity.EntryFieldType;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pojo.MemberMapF7ValPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.PCPage.ChildPageHandler;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.CellClickEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.DataChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EntryExpEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.F7ClickCallBackEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.RefBizFieldBoxChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.SysSettingChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.SysSettingSelEvent;

/**
 * description: 数据集成功能-通用的集成方案、源系统、目标系统定义的父类界面
 *    间关联界面
 */
public abstract class IntegrationSysFormBasePlugin extends AbstractFormPlugin implements ChildPageHandler, BeforeF7SelectListener {

    /**
     * Filled lazily on first use with every model property name starting with "ref", then reused
     * for the life of this plugin instance.
     */
    private List<String> refFieldKeys;


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initItemStatus();
    }


    private void initData(){
        //初始化数据,目前主要是是否使用辅助字段数据 的初始化处理
        boolean isSourceSystem = Boolean.parseBoolean((String) this.getCustomFormParam("isSourceSystem"));
        // The scheme type read here decides how the serialized "SystemSetting" parameter is
        // deserialized; a null result skips both the checkbox value and fillBackData.
        IntegrationSchemeType schemeType =IntegrationSchemeType.getTypeByVal((String) this.getCustomFormParam("SchemeType"));
        SysSettingInfo settingInfo = EASDataIntegrationUtil.desSysSetting((String) this.getCustomFormParam("SystemSetting"),schemeType);
        if(settingInfo != null){
            IDataModel dataModel = this.getModel();
            dataModel.setValue("useassistfield",settingInfo.isUseRefField()); //辅助字段的值设置
            fillBackData(settingInfo);
        }
        // Boolean.parseBoolean yields false for a missing parameter, so only an explicit "true"
        // marks the page as a source form; the marker sits in the page cache for isSourceSysForm,
        // which accepts any non-empty value.
        if(isSourceSystem){
            this.getPageCache().put("SourceSysFormMark","true");
        }

    }


    /**
     * Neither flag affects the result; the same cached list instance is returned on every call.
     */
    public List<String> getRefFieldKeys4Hide(boolean isOpen,boolean isInit){
        //获取界面上所有为ref辅助码前缀的字段
        if(refFieldKeys == null) {
            refFieldKeys = new ArrayList<>(16);
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            properties.forEach(prop -> {
                String name = prop.getName();
                if (notEmpty(name) && name.startsWith("ref")) {
                    refFieldKeys.add(name);
                }
            });
        }
        return refFieldKeys;
    }



    /**
     * Only the first row of the change set is read; the checkbox goes to onUseAssistFieldChange
     * with isInit false, any other field goes to delBizFieldChange, and in both cases the parent
     * receives a DataChangeEvent with the field name.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        //changeSet,支持返回多行修改的新旧值
        if(notEmpty(name)){
            Object newValue = e.getChangeSet()[0].getNewValue();
            if(name.equals("useassistfield")){
                onUseAssistFieldChange( (Boolean) newValue,false);
            }else{
                delBizFieldChange(name,newValue);
            }
            //值改变后，回调通知父页面界面
            DataChangeEvent changeEvent = new DataChangeEvent(name);
            callParent(changeEvent);
        }
    }



    /**
     * Shows or hides every ref field according to isOpen; only a user unticking the box (isOpen
     * false, isInit false) also clears their values, and the parent is told both flags either way.
     */
    protected void onUseAssistFieldChange(boolean isOpen, boolean isInit){
        List<String> refFieldKeys = getRefFieldKeys4Hide(isOpen,isInit);
        //控制辅助字段的隐藏与显示
        this.getView().setVisible(isOpen,refFieldKeys.toArray(new String[1]));
        if (!isOpen && !isInit) {
            IDataModel dataModel = this.getModel();
            refFieldKeys.forEach(key -> {
                dataModel.setValue(key, null);//非 初始化及否定的情况都需清空单据头值
            });
        }
        callParent(new RefBizFieldBoxChangeEvent(isOpen,isInit));//回调父页面
    }


    /**
     * 初始化各字段的可见状态
     * 子类视情况覆写
     */
    protected void initItemStatus(){
        // Target forms always hide the checkbox and all ref fields; source forms apply the current
        // checkbox value with isInit true, so nothing is cleared on load. Locking runs last,
        // whichever branch was taken.
        if(!isSourceSysForm()){
            this.getView().setVisible(false,"useassistfield");
            //是否使用辅助字段复选框及辅助码字段，统一联动隐藏
            List<String> refFieldKeys = getRefFieldKeys4Hide(false,true);
            this.getView().setVisible(false,refFieldKeys.toArray(new String[1]));
        }else{
            onUseAssistFieldChange(isUseAssistField(),true);
        }
        checkAndLockAll();
    }


    /**
     * 对页面各个字段进行检查，自定义参数lockAll为"true"时
     * lock 整个页面所有非ref字段
     * 默认为放开状态
     * 子类继承实时修改时覆写
     */
    protected void checkAndLockAll(){
        // Only the exact string "true" locks; fields whose names start with "ref" are left
        // enabled.
        String paramVal = (String) this.getCustomFormParam("lockAll");
        if("true".equals(paramVal)) {
            String[] allFieldKeys = this.getModel().getDataEntityType().getProperties().stream()
                    .filter(item -> item.getName() != null && !item.getName().startsWith("ref"))
                    .map(IMetadata::getName).toArray(String[]::new);
            this.getView().setEnable(false,allFieldKeys);
        }
    }


    /**
     * 判断是否为源系统定义界面
     * 作用是因为，系统定义的目标界面应同时使用本界面所用的布局，但本界面可对行映射做拦截处理
     * 而源系统不能对行映射做拦截处理，故需区分
     * @return
     */
    protected boolean isSourceSysForm(){
        return StringUtils.isNotEmpty(this.getPageCache().get("SourceSysFormMark"));
    }


    /**
     * 带集成系统数据回写
     * @param settingInfo
     */
    abstract void fillBackData(SysSettingInfo settingInfo);

    /**
     * 提供给父页面，子类按当前需求自定义的系统定义信息
     * @return
     */
    abstract SysSettingInfo selSettingInfo();

    /**
     *      提供给父页面主动调用，需要传递子页面信息的api接口
     *
     * @return void
     * @method onCall
     * @params [event]
     */
    @Override
    public void onCall(PCPageEvent event) {
        // Events of any other type are ignored. For a selection request the subclass builds the
        // setting, and on source forms its useRefField flag is replaced by the checkbox value; the
        // result may be null.
        if (event instanceof SysSettingSelEvent) {
            //用户点击父页面的完成xx，需要获取对应的为系统定义信息的处理
            SysSettingSelEvent sysSettingSelEvent = (SysSettingSelEvent) event;
            SysSettingInfo settingInfo = selSettingInfo();
            if(settingInfo != null && isSourceSysForm()){
                //因是否使用辅助字段初始化完全不同于常规界面的props属性所对应的面板
                settingInfo.setUseRefField(isUseAssistField());
            }
            sysSettingSelEvent.setResult(settingInfo);
        } else if(event instanceof EntryExpEvent){
            //系统定义设置的实体导出时回调 （找附属界面拿值）
            dealMapEntryExp((EntryExpEvent) event);
        } else if(event instanceof CellClickEvent){
            //映射配置界面某一行第N则点击时，回调通知当前界面开启相应的F7或其他面板 （找附属界面拿值）
            doOpenF7((CellClickEvent)event);
        }
    }



    /**
     * Target forms leave the event's ref-column flag untouched.
     */
    protected void dealMapEntryExp(EntryExpEvent expEvent){
        if(isSourceSysForm()){
            expEvent.setShowRefField(isUseAssistField());
        }
    }


    /**
     * Tells the parent which mapping column to clear: ASSIST for a ref field, otherwise SOURCE on
     * source forms and TARGET on target forms.
     */
    protected void clearEntryMemberVal(boolean isRef){
        boolean isSource = isSourceSysForm();
        EntryFieldType fieldType ;
        if(isRef){
            fieldType = EntryFieldType.ASSIST;
        }else{
            fieldType  = isSource? EntryFieldType.SOURCE:EntryFieldType.TARGET;
        }
        SysSettingChangeEvent event = new SysSettingChangeEvent(fieldType);
        callParent(event);
    }


    protected boolean isUseAssistField(){
        return (boolean)this.getValue("useassistfield",null);
    }


    /**
     * Nothing happens when no control exists under the key.
     */
    protected void updateBaseDataTitle(String key,String title){
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(key);
        if(basedataEdit != null) {
            basedataEdit.setCaption(new LocaleString(title));
        }
    }


    @Override
    public Long getModelId() {
        // The "ModelId" parameter must be a numeric string, otherwise Long.valueOf throws
        // NumberFormatException.
        return Long.valueOf((String) this.getCustomFormParam("ModelId"));
    }


    /**
     * Picks a localized caption prefix. On source forms isRef gives the assist label, else
     * needSourceOrTarget gives the source label, else an empty string; target forms ignore isRef,
     * so for example isRef true with needSourceOrTarget true still gives the target label.
     */
    protected String getPreSign(boolean isRef,boolean needSourceOrTarget){
        String preSign;
        if(isSourceSysForm()){
            if(isRef) {
                preSign = ResManager.loadKDString("辅助","IntegrationSysFormBasePlugin_1","epm-eb-formplugin",new Object[0]);
            }else if(needSourceOrTarget){
                preSign =ResManager.loadKDString("源","IntegrationSysFormBasePlugin_2","epm-eb-formplugin",new Object[0]);
            }else{
                preSign = "";
            }
        }else{
            preSign = needSourceOrTarget?ResManager.loadKDString("目标","IntegrationSysFormBasePlugin_3","epm-eb-formplugin",new Object[0]):"";
        }
        return preSign;
    }


    protected String getPreSign(boolean isRef){
        return getPreSign(isRef,true);
    }


    /**
     * No-op; subclasses that need to filter an F7 override it.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    /**
     * Returns early on null data or an empty action id; only action ids starting with
     * "memberSelect_", which both openF7 variants set, reach the member handler.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        if(returnData == null || isEmpty(actionId)){
            return ;
        }
        if(actionId.startsWith("memberSelect_")){
            //返回值为成员的F7回填处理
            dealMemberF7CallBack(returnData);
        }
    }


    /**
     * Only the first selected row is used, and an empty selection sends nothing to the parent. The
     * subclass hook runs before the length checks, so its changes are validated too: a number over
     * 100 characters shows a tip and stops, while a name of, say, 250 characters is cut to its
     * first 200.
     */
    protected void dealMemberF7CallBack(Object returnData){
        ListSelectedRowCollection rows = (ListSelectedRowCollection)returnData;
        if(rows.isEmpty()){
            return;
        }
        ListSelectedRow row = rows.get(0);//取第一个进行处理
        //拿到对应点击事件传递回来的参数
        MemberMapF7ValPojo pojo = new MemberMapF7ValPojo();
        pojo.setId((Long) row.getPrimaryKeyValue());
        pojo.setName(row.getName());
        pojo.setNumber(row.getNumber());

        // Passing null reads back the event stored by doOpenF7; its column key tells the parent
        // which cell to fill.
        CellClickEvent cellClickEvent = this.getOrCacheF7Param(null);//取回缓存的点击事件参数

        //（核心回传逻辑）
        b4F7ValBack(pojo,cellClickEvent);

        String name = pojo.getName();
        String number = pojo.getNumber();
        if(notEmpty(number) && number.length() > 100){
            this.getView().showTipNotification(
                        ResManager.loadKDString("编码长度不可超过100字符","IntegrationSysFormBasePlugin_4","epm-eb-formplugin",new Object[0]));
            return ;
        }else if(notEmpty(name) && name.length() > 200){
            pojo.setName(name.substring(0,200));
        }

        //回传值
        callParent(new F7ClickCallBackEvent(pojo,cellClickEvent.getColKey()));
    }


    /**
     * 选成员F7之后回传前的逻辑处理，默认空方法即可
     * 后续如有开其他F7回填流程，子类按需覆写
     * （只需在pojo里面set up对应的属性值即可，不用再继续callParent）
     * @param pojo  默认返回的动态属性数据
     * @param cellClickEvent
     */
    protected void b4F7ValBack(MemberMapF7ValPojo pojo,CellClickEvent cellClickEvent){}

    /**
     * 点击某一个具体F7字段所触发的实际F7引用动作
     * 子类按需覆写
     * @param clickEvent
     */
    protected void doOpenF7(CellClickEvent clickEvent){
        // Overrides that skip this call leave no stored event for dealMemberF7CallBack to read.
        this.getOrCacheF7Param(clickEvent);//缓存当前点击的F7内容
    }

    /**
     * 缓存 体系或者项目的值、到F7返回的目的地值（比如关闭F7后，仍需要使用到）
     * @return
     */
    protected CellClickEvent getOrCacheF7Param(CellClickEvent clickEvent){
        return (CellClickEvent) this.getOrCacheObj(clickEvent,null,"CellClickEvent",true,CellClickEvent.class,false);
    }

    /**
     * 在当前页面面板上开启F7界面
     * 通用的简化逻辑（可视需要子类可覆写本方法）
     *  @param formKey：打开的F7界面的formKey
     * @param colKey：为F7打开后的返回回传做的一些基础信息赋值 （标明点击的F7的列信息)
     *  @param filters：按需配置对应的额外的过滤条件
     * @param formParam
     */
    protected void openF7(String formKey,String colKey,List<QFilter> filters, Map<String,Object> formParam){
        // Extra filters are appended to the list's own filters and formParam is copied into custom
        // parameters. The action id joins the prefix and column key, for example
        // "memberSelect_srcmember", so closedCallBack routes the selection here.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm(formKey, false);
        if(notEmpty(filters)){
            List<QFilter> qFilters = showListForm.getListFilterParameter().getQFilters();
            qFilters.addAll(filters);
        }
        if(formParam != null) {
            showListForm.getCustomParams().putAll(formParam);
        }
        showListForm.setCloseCallBack(new CloseCallBack(this,"memberSelect_" + colKey));
        this.getView().showForm(showListForm);
    }



    /**
     * 打开成员f7
     * @param f7Param
     * @param colKey
     */
    protected void openF7(MemberF7Parameter f7Param,String colKey){
        // Uses the same action-id convention as the list variant so the selection returns through
        // closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this,"memberSelect_" + colKey);
        NewF7Utils.openVirtualF74JC(this.getView(),f7Param,closeCallBack);
    }


    protected DynamicObject getBCMModel(Long modelId){
        // Loads only id, number and shownumber of the bcm_model record, going through the cache.
        return BusinessDataServiceHelper.loadSingleFromCache(modelId,"bcm_model","id,number,shownumber");
    }


    protected void openF7(String formKey,String colKey,List<QFilter> filters){
        this.openF7(formKey,colKey,filters,null);
    }

    protected boolean isRef(String key){
        return notEmpty(key) && key.startsWith("ref");
    }



    /**
     * Removes the first "ref" found anywhere in the key, so "refaccount" becomes "account"; null
     * gives an empty string.
     */
    protected String getMainFieldKey(String refFieldKey){
        return refFieldKey == null ? "" :
                refFieldKey.replaceFirst("ref","");
    }


    /**
     * For a non-ref field with a ref partner, the partner is cleared when the new value is empty
     * or equals the partner's current value; for example, setting the main field to base data with
     * id 5 while the ref field holds id 5 clears the ref field.
     */
    protected void delBizFieldChange(String fieldKey,Object newVal){
        if(!isRef(fieldKey)){
            //若清空或者与别的字段重复，处理对应的辅助字段是否要清空处理
            String refFieldKey = getRefFieldKey(fieldKey);
            if(refFieldKey != null){
                Object refFieldVal = this.getModel().getValue(refFieldKey);
               if(isEmpty(newVal)){
                    this.getModel().setValue(refFieldKey,null);
                }else if(this.checkFieldValSame(newVal,refFieldVal)){
                    this.getModel().setValue(refFieldKey,null);
                }
            }
        }
    }

    /**
     * 获取当前值对应的ref辅助码字段
     * 默认单一辅助码字段
     * 其中只有源系统会同比维护辅助码字段，目标系统都是一对一没辅助码的
     * 故有无辅助码的字段考虑在子类实现
     * 若子类允许辅助码的值可能不变的情况下，子类可用覆写此方法
     * @param mainFieldKey 当前主数据字段
     * @return
     */
    protected String getRefFieldKey(String mainFieldKey){
        // By default only the key returned by getMainFieldKey() has a partner, named "ref" plus
        // that key; since the base version returns null, no field pairs unless a subclass
        // overrides it.
        String mainKey = getMainFieldKey();
        if(!notEmpty(mainKey) || !mainKey.equals(mainFieldKey)){
            return null;
        }
        return "ref" + mainFieldKey;
    }


    /**
     * 返回主数据字段，默认返回空
     * @return
     */
    protected String getMainFieldKey(){
        return null;
    }


    /**
     * A null on either side counts as different; two DynamicObjects compare by their "id" value,
     * anything else by equals.
     */
    protected boolean checkFieldValSame(Object sourceVal,Object targetVal){
        if(sourceVal == null || targetVal == null){
            return false;
        }
        if((sourceVal instanceof  DynamicObject) && (targetVal instanceof DynamicObject)){
            //引用基础资料的情况
            return IDUtils.equals(((DynamicObject) sourceVal).getLong("id"),((DynamicObject) targetVal).getLong("id"));
        }
        return sourceVal.equals(targetVal);
    }



}
