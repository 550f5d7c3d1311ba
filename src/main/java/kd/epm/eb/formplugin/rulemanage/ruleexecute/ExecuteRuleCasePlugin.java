/*
 * Manages rule execution cases: the bill list holds the cases of the current model and business
 * model, the rule entry lists the selected case's rules in execution order, and the dimension
 * entry shows the focused rule's member range per dimension with a Cartesian-product count. The
 * working ExecutePageDomain sits in the pageDomain field and as JSON in the page cache, so
 * handlers read it via getPageDomain and write changes back with cachePageDomain. A pagechange
 * cache flag marks unsaved edits and blocks switching, adding or executing cases until itemRefresh
 * clears it. Execution reloads the saved case, expands budget-period variables, validates,
 * confirms and runs on a thread pool.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteCase;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecutePageDomain;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteStatusEnum;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteVo;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.service.ExecuteRuleServiceImpl;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.util.ExecuteRuleUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则执行方案
 *
 */
public class ExecuteRuleCasePlugin extends AbstractListPlugin implements SetFilterListener, RowClickEventListener, BeforeF7SelectListener {

    /**
     * Used only inside the background task started by executeRule, where failures are written to
     * the log instead of being shown on the form.
     */
    private final static Log log = LogFactory.getLog(ExecuteRuleCasePlugin.class);

    /**
     * Keys of the rule entry and the dimension entry; bizRule and members are also the property
     * names that beforePropertyChanged and propertyChanged switch on.
     */
    private static final String bizRuleEntity = "bizruleentity";
    private static final String dimensionEntity = "dimensionentity";
    private static final String bizRule = "bizrule";
    private static final String members = "members";
    private static final String memberCount = "membercount";
    private static final String businessModelSelect = "businessmodelselect";
    private static final String businessModel = "businessmodel";
    /**
     * Page-cache key of the unsaved-changes flag; any non-blank value counts as changed, and
     * itemRefresh resets it by putting null.
     */
    private static final String pageChange = "pagechange";
    /**
     * Serves both as a toolbar item key and as the close-callback id, so the rule picker opened in
     * beforeItemClick reports back through the same key in closedCallBack.
     */
    private static final String select_rule = "select_rule";

    /**
     * Entry toolbar keys; beforeItemClick checks the preconditions for most of them and itemClick
     * dispatches them to the click methods below.
     */
    private static final String clickAddRow = "addrow";
    private static final String clickDelRow = "delrow";
    private static final String clickMoveUp = "moveup";
    private static final String clickMoveDown = "movedown";
    private static final String clickCollectExecuteRange = "collectexecuterange";
    private static final String clickImportExecuteRange = "importexecuterange";


    /**
     * Main toolbar keys handled by beforeItemClick and itemClick; itemExecuteType2 shares the
     * execute checks in beforeItemClick.
     */
    private static final String itemAddCase = "addcase";
    private static final String itemSaveCase = "savecase";
    private static final String itemExecute = "execute";
    private static final String itemExecuteType2 = "execute_containsdisable";
    private static final String itemExecuteRecord = "executerecord";
    private static final String itemRefresh = "refresh";
    private static final String itemDeleteCase = "deletecase";

    /**
     * Close-callback ids routed by closedCallBack; several have the same string values as click or
     * item keys (members, addcase, execute, bar_setpublicscope), so one string identifies both the
     * action and its return.
     */
    private static final String closeBackMembers = "members";
    private static final String closeBackAddCase = "addcase";
    private static final String closeBackModifyCase = "modifycase";
    private static final String closeBackExecute = "execute";
    private static final String closeBackProgress = "closeBackProgress";
    private static final String closeBackImportRange = "importexecuterange";
    private static final String clickSetPublicScope = "bar_setpublicscope";
    private static final String closeBackSetPublicScope = "bar_setpublicscope";

    /**
     * SHOW_VARIABLE_SET is both the callback id of the variable-assignment form and the cache key
     * under which its returned member set is stored as JSON for itemExecute.
     */
    private static final String SELECT_MEMBER = "selectMember";
    private static final String SHOW_VARIABLE_SET = "showvariableset";

    /**
     * Hooks this plugin onto the case list so filtering goes through setFilter, row clicks through
     * listRowClick and clicks on the name hyperlink through hyperLinkClick.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = getControl("billlistap");
        billList.addSetFilterListener(this);
        billList.addListRowClickListener(this);
        billList.addHyperClickListener(this);
    }

    /**
     * Reads the opener's ExecuteRuleCasePojo, passed as JSON under the pojo's class name, caches
     * it, and seeds the model and business model fields from it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without this parameter the method returns at once, leaving the model fields unset and
        // nothing cached.
        String executeRuleCasePojoJsonString = ObjUtils.getString(
                this.getView().getFormShowParameter().getCustomParam(ExecuteRuleCasePojo.class.getName()));

        if (StringUtils.isBlank(executeRuleCasePojoJsonString)) {
            return;
        }
        ExecuteRuleCasePojo executeRuleCasePojo = JsonUtils.readValue(executeRuleCasePojoJsonString, ExecuteRuleCasePojo.class);
        // 缓存并给表单模型赋值
        CacheUtils.put(this.getPageCache(), executeRuleCasePojo);
        // getModelId always reads the model id back from the cached pojo, so the pojo has to be
        // stored before this and every later handler that needs the model.
        this.getModel().setValue("model", executeRuleCasePojo.getModelIdLong());
        this.getModel().setValue("businessmodel", executeRuleCasePojo.getBusinessModelIdLong());
        // The label text comes from the businessmodel value set on the line above, so this call
        // must follow that assignment.
        updateBizModelLables();
    }

    /**
     * Reselects the case the opener asked for: finds the list row whose primary key equals
     * selectedExecuteRuleCaseIdLong, selects it and fires a row click so the entries load for it.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //先取缓存
        ExecuteRuleCasePojo executeRuleCasePojo = CacheUtils.get(this.getPageCache(), ExecuteRuleCasePojo.class);
        //重新放入缓存
        CacheUtils.put(this.getPageCache(), executeRuleCasePojo);
        // A form opened without the parameter has no pojo, so nothing is preselected.
        if (executeRuleCasePojo == null) {
            return;
        }
        //有selectedCaseId选中记录
        Long selectedExecuteRuleCaseIdLong = executeRuleCasePojo.getSelectedExecuteRuleCaseIdLong();
        BillList billList = this.getControl("billlistap");
        // A null or zero id means the opener named no case to select.
        if (billList == null || ObjUtils.nullOrZero(selectedExecuteRuleCaseIdLong)) {
            return;
        }
        //从billlistap获取全部行的checkbox对象
        ListSelectedRowCollection listSelectedRowCollection = billList.getCurrentListAllRowCollection();
        if (CollectionUtils.isEmpty(listSelectedRowCollection)) {
            return;
        }
        //从listSelectedRowCollection中根据selectedExecuteRuleCaseIdLong找到对应的行index
        Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(listSelectedRowCollection,
                item -> selectedExecuteRuleCaseIdLong.equals(ObjUtils.getLong(item.getPrimaryKeyValue())));
        // A null index is treated as no matching row among the currently loaded list rows, and the
        // list is left unselected.
        if (targetIndexInteger == null) {
            return;
        }
        //根据rowindex选中对应行
        billList.selectRows(new int[]{targetIndexInteger});
        //模拟行点击事件
        billList.entryRowClick(targetIndexInteger);
    }

    /**
     * Registers click listeners for the three toolbars, the members and business-model buttons,
     * the rule entry grid and the bizrule F7 field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //给工具栏注册点击事件
        addItemClickListeners("toolbarap", "operationtoor", "operationtoor2");
        //add点击事件
        addClickListeners(members);
        addClickListeners(businessModelSelect);
        // Focus changes in the rule entry go to entryRowClick, which rebuilds the dimension entry
        // for the newly focused rule.
        EntryGrid eg = this.getControl(bizRuleEntity);
        eg.addRowClickListener(this);
        //给业务规则F7控件添加F7处理事件
        BasedataEdit bizrules = this.getControl("bizrule");
        bizrules.addBeforeF7SelectListener(this);
    }

    /**
     * Clicking a case name reopens the case dialog in modify mode with its name and number filled
     * in.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        if ("name".equalsIgnoreCase(fieldName)) {
            // Blocked while edits are unsaved, because closeBackModifyCase saves the whole page
            // domain and would store them together with the new name.
            if (checkPageChange()) {
                return;
            }
            itemAddCase(closeBackModifyCase);
        }
    }

    /**
     * The dimension entry must always show the focused rule's ranges, so every rule-row click
     * rebuilds it.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        refreshDimensionEntryEntity();
    }

    /**
     * Cancels the business-model picker while edits are unsaved, since choosing a model refreshes
     * the page and would discard them.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        if (businessModelSelect.equals(clickKey) && checkPageChange()) {
            evt.setCancel(true);
        }
    }

    /**
     * 单击
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Only the members and business-model buttons are handled; any other key passes through
        // without action.
        String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey) {
            case members:
                clickMembers();
                break;
            case businessModelSelect:
                clickBusinessModelSelect();
                break;
        }
    }

    /**
     * 工具栏及按钮点击前置
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs before itemClick; setting cancel stops the matching itemClick branch, and the check
        // methods show their own tips.
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case itemAddCase:
                //校验页面是否切换过，是则弹框提示需保存
                if (checkPageChange()) {
                    evt.setCancel(true);
                }
                break;
            // Execution needs a loaded case and no unsaved edits, because itemExecute reloads the
            // case from the service by id and would not see in-memory changes; when both checks
            // fail, both tips are shown.
            case itemExecute:
            case itemExecuteType2:
                // 判断方案是否选中
                if (checkCaseExist()) {
                    evt.setCancel(true);
                }
                if (checkPageChange()) {
                    evt.setCancel(true);
                }
                break;
            // Saving or deleting needs a selected list row and a loaded case with a non-zero id.
            case itemSaveCase:
            case itemDeleteCase:
                if (checkCaseExist()) {
                    evt.setCancel(true);
                }
                break;
            case clickAddRow:
                if (checkCaseExist()) {
                    evt.setCancel(true);
                }
                break;
            // Deleting a rule row needs a focused row with a loaded ExecuteVo, and the page is
            // marked changed before clickDelRow runs so a later refresh asks for confirmation.
            case clickDelRow:
                ExecuteVo currentExecuteVo = getEntryCurrentRow();
                if (currentExecuteVo == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择一条规则再执行操作。", "ExecuteRuleCasePlugin_7", "epm-eb-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                getPageCache().put(pageChange, Boolean.TRUE.toString());
                break;
            // Both actions need a focused rule row with an ExecuteVo; collecting also needs a
            // non-empty range, since an empty condition list has nothing to save.
            case clickCollectExecuteRange:
            case clickImportExecuteRange:
                ExecuteVo currentExecuteVo2 = getEntryCurrentRow();
                if (currentExecuteVo2 == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择一条规则再执行操作。", "ExecuteRuleCasePlugin_7", "epm-eb-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                if (clickCollectExecuteRange.equals(key) && CollectionUtils.isEmpty(currentExecuteVo2.getConditionList())) {
                    getView().showTipNotification(ResManager.loadKDString("执行范围为空，不允许收藏。", "ExecuteRuleCasePlugin_6", "epm-eb-formplugin"));
                    evt.setCancel(true);
                }
                break;
            // Applying a public scope rewrites the conditions of every rule, so the page is marked
            // changed as soon as the dialog is opened; cancelling the dialog leaves the flag set.
            case clickSetPublicScope:
                getPageCache().put(pageChange, Boolean.TRUE.toString());
                break;
            // Builds a shared multi-select grid of rule sets from the same model and business
            // model that are not yet in the case; the chosen rows come back through closedCallBack
            // under select_rule.
            case select_rule:
                LambdaUtils.run(() -> {
                    //获取ExecutePageDomain
                    ExecutePageDomain pageDomain = getPageDomain();
                    //获取ExecuteCase
                    ExecuteCase executeCase = pageDomain.getExecuteCase();
                    //获取list控件
                    BillList billList = this.getControl("billlistap");
                    //获取选中的行ListSelectedRow
                    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                    //判断是否选中方案
                    if (selectedRows == null || selectedRows.isEmpty() || executeCase == null || executeCase.getId() == 0L) {
                        getView().showTipNotification(ResManager.loadKDString("请先选择方案再执行操作。", "ExecuteRuleCasePlugin_5", "epm-eb-formplugin"));
                        evt.setCancel(true);
                        return;
                    }

                    //准备参数dynamicEntryEntityPojo
                    DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
                    dynamicEntryEntityPojo.setPageTitleString(ResManager.loadKDString("请选择规则", "ExecuteRuleCasePlugin_21", "epm-eb-formplugin"));
                    dynamicEntryEntityPojo.setMultiBoolean(true);
                    //必须选择一条
                    dynamicEntryEntityPojo.setMustSelectBoolean(true);
                    //准备表头数据
                    Map<String, String> headerMap = new LinkedHashMap<>(16);
                    // The header keys are also the keys of each row map below; fid is carried in
                    // every row without a header so the callback can turn selected rows back into
                    // rule ids.
                    headerMap.put("fnumber", ResManager.loadKDString("编码", "DynamicEntryEntityUtils_1", "epm-eb-formplugin"));
                    headerMap.put("fname", ResManager.loadKDString("名称", "DynamicEntryEntityUtils_2", "epm-eb-formplugin"));
                    headerMap.put("fformulashow", ResManager.loadKDString("表达式", "ExecuteRuleCasePlugin_22", "epm-eb-formplugin"));
                    headerMap.put("fdescription", ResManager.loadKDString("注释", "ExecuteRuleCasePlugin_23", "epm-eb-formplugin"));
                    dynamicEntryEntityPojo.setHeaderMap(headerMap);

                    //准备表格数据
                    List<Map<String, String>> rowMapList = new ArrayList<>(16);
                    ExecuteRuleCasePojo executeRuleCasePojo = CacheUtils.get(this.getPageCache(), ExecuteRuleCasePojo.class);
                    // Model and business model come from the opener pojo in the page cache, not
                    // from the page domain.
                    OrmBuilder<EbBizruleset> ormBuilder = OrmBuilder.clazz(EbBizruleset.class)
                            .field(new String[]{"fid", "fnumber", "fname", "fformulashow", "fdescription"})
                            .whereEqual("fmodel", executeRuleCasePojo.getModelIdLong())
                            .whereEqual("fbizctrlrangeid", executeRuleCasePojo.getBusinessModelIdLong())
                            ;

                    LambdaUtils.run(() -> {
                        // With no rules in the case yet, no exclusion filter is added and all
                        // matching rule sets are listed.
                        if (pageDomain == null || CollectionUtils.isEmpty(pageDomain.getExecuteVoList())) {
                            return;
                        }
                        Set<Long> ruleIdLongSet = pageDomain.getExecuteVoList().stream().map(vo -> vo.getRuleDto().getId()).collect(Collectors.toSet());
                        if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                            return;
                        }
                        // Excluding rules already in the case keeps the same rule from being added
                        // twice.
                        ormBuilder.whereNotIn("fid", ruleIdLongSet);
                    });
                    //查询
                    List<EbBizruleset> ebBizrulesetList = ormBuilder.toRowList();

                    // Each rule becomes one ordered row map; the row's position in rowMapList is
                    // what the select_rule callback matches against the returned selected indexes.
                    for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                        Map<String, String> rowMap = new LinkedHashMap<>(16);
                        rowMapList.add(rowMap);
                        rowMap.put("fid", ObjUtils.getString(ebBizruleset.getIdLong()));
                        rowMap.put("fnumber", ebBizruleset.getNumberString());
                        rowMap.put("fname", ebBizruleset.getNameString());
                        rowMap.put("fformulashow", ebBizruleset.getFormulashowString());
                        rowMap.put("fdescription", ebBizruleset.getDescriptionString());
                    }
                    dynamicEntryEntityPojo.setRowMapList(rowMapList);
                    //准备弹框尺寸
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setWidthString("950px");
                    stylePojo.setHeightString("600px");
                    dynamicEntryEntityPojo.setStylePojo(stylePojo);
                    //打开公共页面
                    DynamicEntryEntityUtils.openDynamicEntryEntity(this.getView(), dynamicEntryEntityPojo, new CloseCallBack(this, select_rule));
                });
                break;
        }
    }

    /**
     * Dispatches toolbar and entry-toolbar items after beforeItemClick has let them through.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case itemAddCase:
                itemAddCase(closeBackAddCase);
                break;
            case itemSaveCase:
                itemSaveCase();
                break;
            case itemExecute:
                itemExecute();
                break;
            case itemExecuteRecord:
                itemExecuteRecord();
                break;
            case itemDeleteCase:
                // Deletion also removes the case's execution records, so it is confirmed first;
                // confirmCallBack acts only on a Yes answer.
                getView().showConfirm(ResManager.loadKDString("删除该方案的同时会删除其执行记录，是否继续删除？", "ExecuteRuleCasePlugin_1", "epm-eb-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(itemDeleteCase));
                break;
            case itemRefresh:
                // With unsaved edits the refresh is confirmed first, because itemRefresh reloads
                // the case from the service and clears the change flag.
                String pageChangeStatus = getPageCache().get(pageChange);
                if (StringUtils.isNotBlank(pageChangeStatus)) {
                    getView().showConfirm(ResManager.loadKDString("检测到当前页面已改变，刷新将会舍弃当前修改，请确认是否继续？",
                                    "ExecuteRuleCasePlugin_8", "epm-eb-formplugin"),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(itemRefresh));
                } else {
                    itemRefresh();
                }
                break;
            case clickAddRow:
                clickAddRow();
                break;
            case clickDelRow:
                clickDelRow();
                break;
            case clickMoveUp:
                clickMoveUp();
                break;
            case clickMoveDown:
                clickMoveDown();
                break;

            case clickCollectExecuteRange:
                clickCollectExecuteRange();
                break;
            case clickImportExecuteRange:
                clickImportExecuteRange();
                break;
            case clickSetPublicScope:
                clickSetPublicScope();
                break;
            case "close":
                getView().close();
                break;
        }
    }

    /**
     * Opens the saved-range picker for the current model and business model; the chosen range id
     * returns to closeBackSetPublicScope, which applies it to every rule in the case rather than
     * only the focused one.
     */
    public void clickSetPublicScope() {
        pageDomain = getPageDomain();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_executecaserangeselect");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("model", pageDomain.getModelId());
        param.setCustomParam("businessmodel", pageDomain.getBizModelId());
        param.setCloseCallBack(new CloseCallBack(this, clickSetPublicScope));
        getView().showForm(param);
    }

    /**
     * Handles the delete and refresh confirmations raised in itemClick.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // Any answer other than Yes ends here, leaving the case and page untouched.
        if (MessageBoxResult.Yes != evt.getResult()) {
            return;
        }

        switch (key) {
            case itemDeleteCase:
                itemDeleteCase();
            case itemRefresh:
                itemRefresh();
                break;
        }
    }

    /**
     * Routes every dialog result by its action id to the matching callback logic.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case businessModelSelect:
                // Only a list-selection result is accepted; closing the picker without choosing
                // changes nothing.
                if (e.getReturnData() instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
                    if (returnData.size() > 0) {
                        // 回填
                        Long bizModelId = (Long) returnData.get(0).getPrimaryKeyValue();
                        // The picker is single-select, so the first row is the chosen model;
                        // removing currentCaseId afterwards makes buildPageDomain load the default
                        // case of the new model instead of the previous case id.
                        this.getModel().setValue("businessmodel", bizModelId);
                        updateBizModelLables();
                        //给缓存赋null，要不会一直刷新同一条记录
                        this.getPageCache().remove("currentCaseId");
                        //刷新
                        itemRefresh();
                    }

                }
                break;
            case closeBackAddCase:
                closeBackAddCase(e.getReturnData());
                break;
            case closeBackModifyCase:
                closeBackModifyCase(e.getReturnData());
                break;
            case closeBackImportRange:
                closeBackImportRange(e.getReturnData());
                break;
            case closeBackMembers:
                closeBackMembers(e.getReturnData());
                break;
            case closeBackExecute:
                closeBackExecute(e.getReturnData());
                break;
            case closeBackSetPublicScope:
                closeBackSetPublicScope(e.getReturnData());
                break;

            //成员树返回 用于变量选择
            case SELECT_MEMBER:
                ListSelectedRowCollection memberInfo = (ListSelectedRowCollection) e.getReturnData();
                if (memberInfo == null) return;
                this.getPageCache().put(SELECT_MEMBER, JsonUtils.getJsonString(memberInfo));
                break;
            //成员选择返回
            case SHOW_VARIABLE_SET:
                // A non-empty set of chosen members is cached and itemExecute is called again, so
                // the run that stopped for variable assignment restarts and now finds the choice
                // in the cache.
                Set<String> returnData = (Set<String>) e.getReturnData();
                if (returnData != null && returnData.size() > 0) {
                    this.getPageCache().put(SHOW_VARIABLE_SET, JsonUtils.getJsonString(returnData));
                    itemExecute();
                }
                break;
            case select_rule:
                LambdaUtils.run(() -> {
                    String jsonString = ObjUtils.getString(e.getReturnData());
                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }
                    DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue(jsonString, DynamicEntryEntityPojo.class);
                    // The picker returns its pojo with the selected row indexes; each index is
                    // matched to a row's position in rowMapList to recover that row's fid.
                    List<Integer> outputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getOutputSelectRowIndexIntegerList();
                    if (CollectionUtils.isEmpty(outputSelectRowIndexIntegerList)) {
                        return;
                    }
                    List<Map<String, String>> rowMapList = dynamicEntryEntityPojo.getRowMapList();
                    if (CollectionUtils.isEmpty(rowMapList)) {
                        return;
                    }
                    List<Long> selectedRuleIdLongList = LambdaUtils.getTargetPojoList(rowMapList).stream()
                            .filter(item -> outputSelectRowIndexIntegerList.contains(item.getIndexInteger()))
                            .map(item -> ObjUtils.getLong(item.getTarget().get("fid")))
                            .collect(Collectors.toList())
                            ;
                    if (CollectionUtils.isEmpty(selectedRuleIdLongList)) {
                        return;
                    }
                    // Only id, number and status are loaded; the rows are paired with the new
                    // entry rows by their position in this returned list.
                    List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                            .field(new String[]{"fid", "fnumber", "fstatus"})
                            .whereIn("fid", selectedRuleIdLongList)
                            .toRowList();

                    if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                        return;
                    }
                    //刷新当前登录用户的当前页面关联数据
                    ExecutePageDomain pageDomain = getPageDomain();

                    List<ExecuteVo> executeVoList = pageDomain.getExecuteVoList();
                    // Makes sure the list exists before the new VOs are appended to it below.
                    if (executeVoList == null) {
                        pageDomain.setExecuteVoList(new ArrayList<>(16));
                    }
                    //加载
                    this.getModel().beginInit();
                    //用index批量创建行，正常插入到末尾，并返回行号
                    int[] indexIntArray = this.getModel().batchCreateNewEntryRow(bizRuleEntity, selectedRuleIdLongList.size());

                    // The loop runs over the rule rows actually returned by the query; if fewer
                    // rows come back than were selected, the extra created entry rows stay empty.
                    int sizeInt = ebBizrulesetList.size();
                    for (int i = 0; i < sizeInt; i++) {
                        //获取选中的规则
                        EbBizruleset ebBizruleset = ebBizrulesetList.get(i);
                        //获取行号
                        int indexInt = indexIntArray[i];
                        //模拟赋值
                        this.getModel().setValue(bizRule, ebBizruleset.getIdLong(), indexInt);
                        // The status cell is a boolean: true only when the stored status string
                        // equals the enabled status's database value.
                        this.getModel().setValue("bizrulestatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(ebBizruleset.getStatusString()), indexInt);
                        this.getModel().setValue("bizrulenumber", ebBizruleset.getNumberString(), indexInt);
                        // Sequence is the row index plus one; for example, rows appended at
                        // indexes 3 and 4 get execution sequences 4 and 5.
                        this.getModel().setValue("executeseq", indexInt + 1, indexInt);
                    }
                    // Values set between beginInit and endInit do not raise propertyChanged, so
                    // proChangeBizRule does not build VOs for these rows one by one; they are
                    // built in one batch below.
                    this.getModel().endInit();
                    // After the grid is pushed to the client, the VOs are queried and cached
                    // before the dimension entry is rebuilt, since refreshDimensionEntryEntity
                    // looks up the focused rule's VO in the page domain.
                    this.getView().updateView(bizRuleEntity);
                    //根据规则的id生成对象
                    pageDomain.getExecuteVoList().addAll(this.getService().queryExecuteVos(selectedRuleIdLongList));
                    //刷新entryEntity
                    this.cachePageDomain();
                    this.refreshDimensionEntryEntity();
                });
                break;
        }
    }

    /**
     * Editing a rule or members cell sets the change flag before the new value is applied.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case bizRule:
            case members:
                getPageCache().put(pageChange, Boolean.TRUE.toString());
                break;
        }
    }

    /**
     * Routes rule and member cell edits to their handlers after the value has changed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case bizRule:
                proChangeBizRule(e);
                break;
            case members:
                proChangeMembers(e);
                break;
        }
    }

    /**
     * Only the bizrule F7 gets extra filtering before it opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case bizRule:
                beforeF7BizRule(beforeF7SelectEvent);
                break;
        }
    }

    /**
     * Restricts the case list to the current model and business model and shows the newest cases
     * first.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        event.getQFilters().add(new QFilter("model", "=", getModelId())
                .and("businessmodel", "=", getBusinessModelId())
        );
        event.setOrderBy("createtime desc");
    }

    /**
     * When true, listRowClick returns at once; it is set right after this class selects list rows
     * itself.
     */
    private boolean listRowClickReset = false;
    /**
     * Working copy of the page state; handlers obtain it through getPageDomain, which restores it
     * from the cached JSON when the field is null, and must store changes with cachePageDomain or
     * they are lost once the field is null again.
     */
    public ExecutePageDomain pageDomain;

    /**
     * Switches the loaded case when the user picks another list row, unless unsaved edits block
     * the switch.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        //是否重设标记
        if (listRowClickReset) {
            return;
        }
        int row = evt.getRow();
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        // A null selected row is treated as a deselection: with unsaved edits the previous row is
        // reselected, otherwise every case-related cache entry is removed and both entries are
        // rebuilt from an empty page domain.
        if (currentListSelectedRow == null) {
            if (checkPageChange()) {
                BillList billList = getControl("billlistap");
                billList.clearSelection();
                //恢复到之前选中的行
                String currentRow = getPageCache().get("currentRow");
                if (StringUtils.isBlank(currentRow)){
                    billList.selectRows(0, true);
                }else {
                    billList.selectRows(Integer.parseInt(currentRow), true);
                }
                listRowClickReset = true;
            } else {
                //可以切换时,清除currentRow和PageDomain缓存
                this.getPageCache().remove("pageDomain");
                this.getPageCache().remove("currentRow");
                this.getPageCache().remove("currentCaseId");
                pageDomain = new ExecutePageDomain();
                pageDomain.setModelId(getModelId());
                pageDomain.setBizModelId(getBusinessModelId());
                //缓存页面
                this.cachePageDomain();
                //页面布局
                refreshBizRuleEntryEntity();
                refreshDimensionEntryEntity();
            }
            return;
        }
        Long primaryKeyValue = (Long) currentListSelectedRow.getPrimaryKeyValue();
        this.pageDomain = getPageDomain();
        ExecuteCase executeCase = pageDomain.getExecuteCase();
        // A case is loaded only when none is loaded yet or the clicked id differs; clicking the
        // current case again does nothing.
        if (executeCase == null || (primaryKeyValue != null && executeCase.getId() != primaryKeyValue)) {
            if (!checkPageChange()) {
                //赋值
                getPageCache().put("currentRow", String.valueOf(row));
                getPageCache().put("currentCaseId", primaryKeyValue.toString());
                itemRefresh();
            } else {
                //如果页面发生改变，恢复到之前选中的行
                BillList billList = getControl("billlistap");
                billList.clearSelection();
                String currentRow = getPageCache().get("currentRow");
                //currentRow为空时选中第一行
                if (StringUtils.isBlank(currentRow)){
                    billList.selectRows(0, true);
                }else {
                    billList.selectRows(Integer.parseInt(currentRow), true);
                }
                listRowClickReset = true;
            }
        }
    }

    // 点击分录行“添加一行” 事件
    public void clickAddRow() {
        // 新增行
        int newEntryRow = getModel().createNewEntryRow(bizRuleEntity);
        // The appended row at index n gets sequence n + 1; its rule stays empty until chosen in
        // the F7, whose change makes proChangeBizRule add the VO.
        getModel().setValue("executeseq", newEntryRow + 1, newEntryRow);
    }

    // 点击分录行“删除一行”按钮事件
    public void clickDelRow() {
        // Removes the focused rule row and its ExecuteVo, renumbers the later rows, and moves
        // focus to the row above when there is one.
        EntryGrid entry = this.getControl("bizruleentity");
        if (entry != null) {
            // A focus row of -1 means no row is focused, which only shows a tip.
            int rowIndex = entry.getEntryState().getFocusRow();
            if (rowIndex >= 0) {
                DynamicObjectCollection objs = (DynamicObjectCollection) getModel().getEntryEntity(bizRuleEntity);
                if (objs != null) {
                    // Taking seq as the 1-based row position, seq - 1 is each later row's position
                    // after deletion; deleting index 1 of four rows sets the rows at indexes 2 and
                    // 3 to 2 and 3, which then become the second and third rows.
                    for (int i = rowIndex; i < objs.size(); i++) {
                        DynamicObject dynamicObject = objs.get(i);
                        dynamicObject.set("executeseq", dynamicObject.getInt("seq") - 1);
                    }
                    DynamicObject obj = objs.get(rowIndex);
                    // A row without a chosen rule reads id 0 and has no VO to remove.
                    long bizRuleId = obj.getLong("bizrule.id");
                    if (bizRuleId != 0L) {
                        pageDomain = getPageDomain();
                        List<ExecuteVo> executeVoList = pageDomain.getExecuteVoList();
                        //根据规则id移除执行VO
                        executeVoList.removeIf(k -> k.getRuleDto().getId().equals(bizRuleId));
                        //更新缓存
                        cachePageDomain();
                    }
                }
                this.getModel().deleteEntryRow(bizRuleEntity, rowIndex);
                this.getView().updateView(bizRuleEntity);
                // Focus moves to the row above only when one exists; the dimension entry is then
                // rebuilt for whatever row is focused.
                if (rowIndex > 0) {
                    entry.entryRowClick(rowIndex - 1);
                    entry.selectRows(rowIndex - 1);
                }
                refreshDimensionEntryEntity();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择行",
                        "MetricSettingPlugin_1", "epm-eb-formplugin"));
            }
        }
    }

    // 点击分录行“上移”按钮事件
    public void clickMoveUp() {
        EntryGrid entry = this.getControl("bizruleentity");
        if (entry != null) {
            AbstractGrid.GridState entryState = entry.getEntryState();
            // Row 0 has nothing above it, so it cannot move up.
            int rowIndex = entryState.getFocusRow();
            if (rowIndex > 0) {
                this.getModel().moveEntryRowUp(bizRuleEntity, rowIndex);
                // After the swap the moved row sits at rowIndex - 1 and the displaced row at
                // rowIndex; moving index 2 up gives them sequences 2 and 3, while the VO list
                // order is only synced to the entry by reorderRule on save.
                this.getModel().setValue("executeseq", rowIndex, rowIndex - 1);
                this.getModel().setValue("executeseq", rowIndex + 1, rowIndex);
                this.getView().updateView(bizRuleEntity);
                entry.selectRows(rowIndex - 1);
            }
        }
    }

    // 点击分录行“下移”按钮事件
    public void clickMoveDown() {
        EntryGrid entry = this.getControl("bizruleentity");
        if (entry != null) {
            int rowIndex = entry.getEntryState().getFocusRow();
            if (rowIndex >= 0) {
                DynamicObjectCollection objs = (DynamicObjectCollection) getModel().getEntryEntity(bizRuleEntity);
                // The last row cannot move down; with four rows only indexes 0 to 2 can.
                if (objs != null && rowIndex < objs.size() - 1) {
                    this.getModel().moveEntryRowDown(bizRuleEntity, rowIndex);
                    // The moved row now sits at rowIndex + 1; moving index 1 down gives the
                    // displaced row sequence 2 and the moved row sequence 3.
                    this.getModel().setValue("executeseq", rowIndex + 1, rowIndex);
                    this.getModel().setValue("executeseq", rowIndex + 2, rowIndex + 1);
                    this.getView().updateView(bizRuleEntity);
                    entry.selectRows(rowIndex + 1);
                }
            }
        }
    }

    // 点击【成员】F7按钮执行事件
    public void clickMembers() {
        // Opens the member range F7 for the focused dimension row, preloaded with the focused
        // rule's current condition for that dimension; the result returns to closeBackMembers.
        EntryGrid entry = this.getControl(dimensionEntity);
        DynamicObject entryData = this.getModel().getEntryRowEntity(dimensionEntity, entry.getEntryState().getFocusRow());
        if (entryData == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个维度", "BgExecuteRulePlugin2_0", "epm-eb-formplugin"));
            return;
        }
        String dimNumber = entryData.getString("dimnumber");

        List<MemberCondition> con_list = null;
        ExecuteVo currentExecuteVo = getEntryCurrentRow();
        if (currentExecuteVo != null && currentExecuteVo.getConditionList() != null) {
            // Takes the first condition of the focused rule whose dimension number matches the
            // focused dimension row.
            FormulaCondition formulaCondition = currentExecuteVo.getConditionList()
                    .stream()
                    .filter(condition -> condition.getDimensionNumber().equals(dimNumber))
                    .findFirst()
                    .orElse(null);
            if (formulaCondition != null && formulaCondition.getMemberList() != null) {
                con_list = ExecuteRuleUtils.rebuildConditonList(formulaCondition.getMemberList(), dimNumber);
            }
        }

        pageDomain = getPageDomain();
        long bizModelId = pageDomain.getBizModelId();
        // Looks up the view assigned to this dimension in the business model; a dimension with no
        // view uses 0.
        Map<String, Long> views = getIModelCacheHelper().getViewsByBusModel(bizModelId);
        Long viewId = views.get(dimNumber) == null ? 0L : views.get(dimNumber);

        RangeF7Param rangeF7Param = new RangeF7Param();
        rangeF7Param.setBizModelId(bizModelId);
        rangeF7Param.setCon_list(con_list);
        rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);

        //变动类型维度启用视图
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
            rangeF7Param.setEnableView(true);
        }
        rangeF7Param.setCloseCallBack(new CloseCallBack(this, closeBackMembers));
        rangeF7Param.setOpenProperty(true);
        //增加变量选择
        rangeF7Param.setMultiVariable(true);

        // Only the budget-period dimension is opened with the variable flag, matching the variable
        // expansion done in itemExecute.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
            rangeF7Param.setIsNeedVar("isNeedVar");
        }
        CustomF7utils.openCustomF7Range(getModelId(), dimNumber, viewId, this.getView(), rangeF7Param);
    }

    // 点击【业务模型】按钮执行事件
    public void clickBusinessModelSelect() {
        // Opens a single-select lookup list of business models in the current model; the choice
        // returns to closedCallBack under businessModelSelect.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("eb_businessmodel");
        listShowParameter.setShowApproved(Boolean.TRUE);
        listShowParameter.setShowUsed(Boolean.TRUE);
        listShowParameter.setLookUp(Boolean.TRUE);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);

        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, businessModelSelect));

        // Starts from the filters configured on the businessmodel field and then adds the model
        // restriction.
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getBizCtrlRangeKey())).getQFilters();

        if (qFilterList == null) {
            qFilterList = new ArrayList<QFilter>();
        }

        qFilterList.add(new QFilter("model", "=", getModelId()));

        // Sets the flag in the custom params so the list uses the filters passed here.
        if (listShowParameter.getCustomParams() != null) {
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    //点击收藏执行范围
    public void clickCollectExecuteRange() {
        // Opens a new saved-range form seeded with the focused rule's conditions as JSON; no close
        // callback is set, so nothing returns to this form.
        pageDomain = getPageDomain();

        ExecuteVo currentExecuteVo = getEntryCurrentRow();
        if (currentExecuteVo == null) {
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_executecaserange");
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("model", pageDomain.getModelId());
        param.setCustomParam("businessmodel", pageDomain.getBizModelId());
        List<FormulaCondition> conditionList = currentExecuteVo.getConditionList();
        param.setCustomParam("scope", RuleManageJsonUtil.writeValueAsString(conditionList));
        getView().showForm(param);
    }

    //引入普通执行范围
    public void clickImportExecuteRange() {
        // Opens the saved-range picker; the chosen range id returns to closeBackImportRange, which
        // merges it into the focused rule only.
        pageDomain = getPageDomain();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_executecaserangeselect");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("model", pageDomain.getModelId());
        param.setCustomParam("businessmodel", pageDomain.getBizModelId());
        param.setCloseCallBack(new CloseCallBack(this, closeBackImportRange));
        this.getView().showForm(param);
    }

    /**
     * Returns true, meaning the action must be blocked, when no list row is selected or the loaded
     * case is missing or has id 0; it shows the tip itself.
     */
    public boolean checkCaseExist() {
        ExecutePageDomain pageDomain = getPageDomain();
        ExecuteCase executeCase = pageDomain.getExecuteCase();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty() || executeCase == null || executeCase.getId() == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择方案再执行操作。", "ExecuteRuleCasePlugin_5", "epm-eb-formplugin"));
            return true;

        }
        return false;
    }

    /**
     * Returns true and shows a tip when the change flag holds any non-blank value, telling callers
     * to cancel their action.
     */
    public boolean checkPageChange() {

        String s = getPageCache().get(pageChange);

        if (StringUtils.isNotBlank(s)) {
            this.getView().showTipNotification(ResManager.loadKDString("页面已修改，请保存后再执行操作。", "ExecuteRuleCasePlugin_0", "epm-eb-formplugin"));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the same name-and-number dialog for adding and for modifying; only closeKey differs,
     * choosing which callback handles the result, and in modify mode the current name and number
     * are filled in.
     */
    public void itemAddCase(String closeKey) {
        FormShowParameter param = new FormShowParameter();

        pageDomain = getPageDomain();
        if (closeBackModifyCase.equals(closeKey)) {
            ExecuteCase executeCase = pageDomain.getExecuteCase();
            if (executeCase != null) {
                param.setCustomParam("casename", executeCase.getName());
                param.setCustomParam("casenumber", executeCase.getNumber());
            }
        }
        param.setCustomParam("model", pageDomain.getModelId());

        param.setFormId("eb_bizruledimfilter");
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(ResManager.loadKDString("规则执行方案", "BgExecuteRulePlugin2_2", "epm-eb-formplugin"));
        param.setCloseCallBack(new CloseCallBack(this, closeKey));
        getView().showForm(param);
    }

    /**
     * Syncs the VO order to the entry, saves the case through the service, then refreshes so the
     * saved state is reloaded and the change flag cleared.
     */
    public void itemSaveCase() {
        this.pageDomain = getPageDomain();
        //将Entry里的顺序和List顺序同步
        reorderRule();
        getService().saveCase(pageDomain);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ExecuteRuleCasePlugin_9", "epm-eb-formplugin"));
        itemRefresh();
    }

    /**
     * Rebuilds the VO list in entry-row order: entry rows without a VO are skipped and VOs whose
     * rule is no longer in the entry are dropped, so entry rules [B, A] with VOs [A, B, C] become
     * [B, A].
     */
    public void reorderRule() {
        //把表格的顺序逐一放到List中，然后赋值
        this.pageDomain = getPageDomain();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(bizRuleEntity);
        List<ExecuteVo> executeVoList = this.pageDomain.getExecuteVoList();
        List<ExecuteVo> newsortVoList = new ArrayList<>(16);
        if (executeVoList == null) {
            pageDomain.setExecuteVoList(newsortVoList);
            return;
        }
        // Collectors.toMap throws IllegalStateException if two VOs carry the same rule id;
        // beforeF7BizRule and the rule picker exclude rules already present.
        Map<Long, ExecuteVo> collect = executeVoList.stream().collect(Collectors.toMap(vo -> vo.getRuleDto().getId(), v -> v));
        for (DynamicObject doj : entryEntity) {
            Long bizruleId = doj.getLong(bizRule + ".id");
            ExecuteVo executeVo = collect.get(bizruleId);
            if (executeVo != null) {
                newsortVoList.add(executeVo);
            }
        }
        pageDomain.setExecuteVoList(newsortVoList);
    }

    /**
     * Reloads the saved case by id, so a loaded case is required and unsaved edits are not used,
     * then turns budget-period variables into concrete members before validating and opening the
     * confirmation form.
     */
    public void itemExecute() {
        pageDomain = getPageDomain();
        pageDomain = ExecuteRuleServiceImpl.getInstance().queryPageDomain(pageDomain.getExecuteCase().getId());
        // Budget-period dimension used below to resolve member numbers into members.
        Dimension dimension = getIModelCacheHelper().getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        List<ExecuteVo> executeVoList = pageDomain.getExecuteVoList();
        for (ExecuteVo executeVo : executeVoList) {
            // 取出条件 预算期间取出处理，拆成真实维度
            FormulaCondition formulaCondition = LambdaUtils.getTarget(executeVo.getConditionList(),
                    item -> SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getDimensionNumber()));

            // Rules without a budget-period condition keep their conditions unchanged.
            if (formulaCondition == null) {
                continue;
            }
            // Replacement members are collected here and added after the loop, because adding to
            // the member list while iterating over it would break the iterator.
            List<kd.epm.eb.common.f7.MemberCondition> memberConditionList = new ArrayList<>(16);
            Iterator<kd.epm.eb.common.f7.MemberCondition> iterator = formulaCondition.getMemberList().iterator();
            Map<String, Map<String, Set<String>>> varValues
                    = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), pageDomain.getModelId());
            while (iterator.hasNext()) {
                kd.epm.eb.common.f7.MemberCondition memberCondition = iterator.next();
                // Only members that are budget-period variables are replaced; plain members stay
                // as they are.
                if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber())) {
                    // Without variable values the variable cannot be resolved, so execution stops
                    // with an error asking for the value to be assigned in the rule list.
                    if (varValues == null) {
                        throw new KDBizException(ResManager.loadResFormat("规则中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_1", "epm-eb-formplugin"));
                    }
                    // 维度成员选择出多个值时，走成员选择界面，之后校验
                    String memberString = getPageCache().get(SHOW_VARIABLE_SET);
                    Map<String, Set<String>> map = varValues.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    if (map == null) {
                        throw new KDBizException(ResManager.loadResFormat("规则中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_1", "epm-eb-formplugin"));
                    }

                    // 预算期间变量值所选择的维度
                    for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
                        // 未选择维度成员
                        if (StringUtils.isEmpty(memberString) && entry.getValue().size() > 1) {
                            // A variable with more than one value and no cached choice opens the
                            // variable-assignment form and stops; its callback caches the choice
                            // and calls itemExecute again, which starts over from the reload.
                            showVariableSetFrom();
                            return;
                        }

                        if (!StringUtils.isEmpty(memberString) && entry.getValue().size() > 1) {
                            //  Json 转 set
                            Set<String> variableSet = JsonUtils.readValue(memberString, new TypeReference<Set<String>>() {
                            });

                            // Only entries whose key contains the @BaseY! marker are overwritten
                            // with the cached choice; other entries keep their values.
                            if (entry.getKey().contains("@BaseY!")) {
                                entry.getValue().clear();
                                entry.getValue().addAll(variableSet);
                            }
                        }
                    }

                    // The message names the unresolved variable and is handed to getRealDimByVar
                    // for its error.
                    String msg = ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_0", "epm-eb-formplugin", memberCondition.getNumber() == null ? "" : memberCondition.getNumber());
                    Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(Long.valueOf(pageDomain.getModelId()), memberCondition.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), varValues, msg);

                    // An empty resolution also sends the user to variable assignment instead of
                    // executing.
                    if (memberNumbers.isEmpty()) {
                        showVariableSetFrom();
                        return;
                    }

                    for (String memberNumber : memberNumbers) {
                        // Each resolved member gets a condition that copies range, exclusion,
                        // property flag, view and parent from the variable's condition but takes
                        // number, long number, name and id from the member.
                        Member member = dimension.getMember(memberNumber);
                        kd.epm.eb.common.f7.MemberCondition newMemberCondition = new kd.epm.eb.common.f7.MemberCondition();
                        newMemberCondition.setExcludeMember(memberCondition.getExcludeMember());
                        newMemberCondition.setRange(memberCondition.getRange());
                        newMemberCondition.setProp(memberCondition.isProp());
                        newMemberCondition.setViewIdLong(memberCondition.getViewIdLong());
                        newMemberCondition.setParentNum(memberCondition.getParentNum());
                        newMemberCondition.setLongnumber(member.getLongNumber());
                        newMemberCondition.setNumber(member.getNumber());
                        newMemberCondition.setName(member.getName());
                        newMemberCondition.setId(member.getId());
                        memberConditionList.add(newMemberCondition);
                    }
                    // The variable's own condition is removed through the iterator, and its
                    // expanded members are appended after the loop.
                    iterator.remove();
                }
            }
            // Appending after iteration keeps the iterator valid while the variable entries are
            // removed.
            formulaCondition.getMemberList().addAll(memberConditionList);
        }

        // Validation runs on the expanded domain, which is cached; the operation log entry is
        // written whether the check passes or not.
        ExecuteRuleUtils.Status status = ExecuteRuleUtils.checkDomain(pageDomain);
        cachePageDomain();
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                ResManager.loadKDString("执行规则", "ExecuteRuleCasePlugin_10", "epm-eb-formplugin"),
                pageDomain.getExecuteCase().getNumber() + '-' + pageDomain.getExecuteCase().getName());
        // A failed check only shows its message; a passing check with a message stores it on the
        // case so it travels to the confirmation form.
        if (!status.isPass()) {
            this.getView().showTipNotification(status.getMessage());
        } else {
            if (StringUtils.isNotEmpty(status.getMessage())) {
                pageDomain.getExecuteCase().setMessage(status.getMessage());
            }
            openExecutePage();
        }
    }


    /**
     * Opens the rule variable form in view mode for the current model and type 1, opening the
     * existing record by id when one is found; its result returns under SHOW_VARIABLE_SET.
     */
    public void showVariableSetFrom() {
        Map<String, Object> params = new HashMap<>(16);

        long modelId = getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId).and(new QFilter("type", "=", "1"));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rule_varible", "id", qFilter.toArray());
        Long id = null;
        params.put("model", modelId);
        params.put("type", "1");
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("eb_rule_varible");
        parameter.setCustomParams(params);
        params.put("fromtype", "1");

        if (null != dynamicObject) {
            id = dynamicObject.getLong("id");
            parameter.setPkId(id.toString());
        }

        parameter.setCaption(ResManager.loadKDString("变量赋值", "BizRuleGroupListPlugin2_37", "epm-eb-formplugin", new Object[0]));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, SHOW_VARIABLE_SET));
        getView().showForm(parameter);
    }

    /**
     * Serializes the case held in the pageDomain field, as left by itemExecute, into the
     * confirmation form; its return value reaches closeBackExecute.
     */
    public void openExecutePage() {
        ExecuteCase executeCase = pageDomain.getExecuteCase();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_showbizrulecase");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("规则执行", "BgExecuteRulePlugin2_3", "epm-eb-formplugin"));
        showParameter.setCustomParam("case", RuleManageJsonUtil.writeValueAsString(executeCase));
        showParameter.setCloseCallBack(new CloseCallBack(this, closeBackExecute));
        showParameter.setShowTitle(true);
        getView().showForm(showParameter);
    }

    /**
     * Opens the execution record list in a new main tab; the page id is this page's id followed by
     * the user id, so the same user gets the same page id each time.
     */
    public void itemExecuteRecord() {
        Long userId = UserUtils.getUserId();
        getView().getMainView();
        String pageId = getView().getPageId() + userId;
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("eb_executecaserecord", Boolean.TRUE, 0, false);
        showParameter.setPageId(pageId);
        // 模型主键
        long modelId = getModelId();
        // The model id is passed only when it is non-zero.
        if (modelId != 0L) {
            showParameter.setCustomParam("MODELID", modelId);
        }

        IFormView parentview = this.getView().getParentView();
        if (parentview != null) {
            showParameter.setParentPageId(parentview.getPageId());
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "callback"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * Deletes the loaded case through the service; a false result shows a tip that a case is still
     * running, and success clears currentCaseId so the refresh loads the default case.
     */
    public void itemDeleteCase() {
        ExecuteCase executeCase = getPageDomain().getExecuteCase();
        if (executeCase != null) {
            boolean deleteStatus = getService().deleteCase(executeCase.getId());
            if (!deleteStatus) {
                this.getView().showTipNotification(ResManager.loadKDString("存在执行中的方案，删除失败。", "ExecuteRuleCasePlugin_4", "epm-eb-formplugin"));
            } else {
                this.getPageCache().remove("currentCaseId");
                itemRefresh();
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                        "AnalyseReportListPlugin_5", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Reloads everything for the current case: the list, the page domain, both entries, and
     * finally clears the change flag.
     */
    public void itemRefresh() {
        //刷新列表
        BillList billList = getControl("billlistap");
        // buildPageDomain must run before the entries are rebuilt, since both rebuilds read the
        // page domain it caches.
        billList.refresh();
        //刷新具体方案
        this.buildPageDomain();
        //刷新规则和维度
        refreshBizRuleEntryEntity();
        refreshDimensionEntryEntity();
        //清空调序标记
        getPageCache().put(pageChange, null);
    }

    /**
     * Clears and recreates the rule entry from the VO list in order, numbering rows from 1 and
     * loading each rule set, then focuses the first row.
     */
    public void refreshBizRuleEntryEntity() {
        //逐个填充pagedomain中vo对应的基本数据对象
        this.pageDomain = getPageDomain();
        this.getModel().deleteEntryData(bizRuleEntity);
        List<ExecuteVo> executeVoList = this.pageDomain.getExecuteVoList();
        if (CollectionUtils.isNotEmpty(executeVoList)) {
            this.getModel().batchCreateNewEntryRow(bizRuleEntity, executeVoList.size());
            for (int i = 0; i < executeVoList.size(); i++) {
                // 清单行实体
                DynamicObject bizruleentity = this.getModel().getEntryRowEntity(bizRuleEntity, i);
                bizruleentity.set("executeseq", i + 1);
                //获取规则对象
                ExecuteVo vo = executeVoList.get(i);
                //加载规则数据
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(vo.getRuleId(), "eb_bizruleset");
                if (dynamicObject != null) {
                    bizruleentity.set(bizRule, dynamicObject);
                    bizruleentity.set("bizrulenumber", dynamicObject.getString("number"));
                    bizruleentity.set("bizrulestatus", dynamicObject.getBoolean("status"));
                }
            }
            this.getView().updateView(bizRuleEntity);

            EntryGrid entry = getControl(bizRuleEntity);
            // Focusing row 0 gives refreshDimensionEntryEntity a current rule to show.
            entry.selectRows(0);
        }
    }

    /**
     * Rebuilds the dimension entry for the focused rule: one row per dimension of the rule's data
     * set except the main dimension, with member text and member count, then shows the product of
     * the counts.
     */
    public void refreshDimensionEntryEntity() {
        ExecuteVo executeVo = getEntryCurrentRow();
        IModelCacheHelper modelCache = getIModelCacheHelper();
        //先将之前放进表格里的老数据全删了，再重新创建新行
        this.getModel().deleteEntryData(dimensionEntity);
        //如果没有当前行则将笛卡尔积设为0
        if (executeVo == null) {
            // No focused rule means an empty dimension entry and a product of 0.
            putLabelDescartes(BigInteger.ZERO);
            return;
        }
        List<Dimension> dimensionList = modelCache.getDimensionList(executeVo.ruleDataSetId());
        // One row fewer than the dimension list, because the rule's main dimension is skipped in
        // the loop below.
        this.getModel().batchCreateNewEntryRow(dimensionEntity, dimensionList.size() - 1);
        // Maps each dimension number to its member conditions; duplicate dimension numbers in the
        // condition list would make toMap throw.
        Map<String, List<kd.epm.eb.common.f7.MemberCondition>> dim2ConditionMapping = executeVo.getConditionList()
                .stream()
                .collect(Collectors.toMap(FormulaCondition::getDimensionNumber, FormulaCondition::getMemberList));
        int index = 0;
        Map<String, Integer> descarteMap = new HashMap<>(16);
        RuleDto ruleDto = executeVo.getRuleDto();
        if (CollectionUtils.isNotEmpty(dimensionList) && ruleDto != null) {
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
            Map<String, Map<String, Set<String>>> varValues
                    = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), this.getModelId());
            for (Dimension dimension : dimensionList) {
                // The main dimension gets no row and no count.
                if (ruleDto.getMainDimensionId().equals(dimension.getId())) {
                    continue;
                }
                // 清单行实体
                DynamicObject row = this.getModel().getEntryRowEntity(dimensionEntity, index++);
                row.set("dimname", dimension.getName());
                row.set("dimnumber", dimension.getNumber());
                List<kd.epm.eb.common.f7.MemberCondition> memberConditions = dim2ConditionMapping.get(dimension.getNumber());
                //2.1 计算成员笛卡尔积
                int range;
                // A dimension with a condition counts the selected members, resolving variables
                // and property members; one without a condition counts all detail members, both
                // limited by the rule's left members for that dimension.
                if (memberConditions != null) {
                    row.set("members", ExecuteRuleUtils.buildMemberConditionString(memberConditions));
                    range = ExecuteRuleUtils.calcConditionRange(modelCache, memberPropCache, varValues,
                            pageDomain.getBizModelId(), dimension, memberConditions, ruleDto.getLeftMembers().get(dimension.getNumber()));
                } else {
                    range = ExecuteRuleUtils.calcAllDetailMembers(modelCache, pageDomain.getBizModelId(), dimension, ruleDto.getLeftMembers().get(dimension.getNumber()));
                }
                row.set("membercount", range);
                descarteMap.put(dimension.getNumber(), range);
            }
        }
        // The counts replace the VO's previous map, are cached with the page domain, and are
        // multiplied into the displayed product.
        executeVo.setDescarteMap(descarteMap);
        cachePageDomain();
        putLabelDescartes(executeVo.calcDesCartes());
        this.getView().updateView(dimensionEntity);
    }

    /*******************************close回调********************************/
    public void closeBackAddCase(Object returnData) {
        // The dialog returns a map with name and number; anything else is ignored. The new case is
        // saved with an empty rule list and its returned id becomes currentCaseId so the refresh
        // opens it.
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, String> returnMap = (Map) returnData;
        String name = returnMap.get("name");
        String number = returnMap.get("number");
        ExecuteCase executeCase = new ExecuteCase();
        executeCase.setName(name);
        executeCase.setNumber(number);
        pageDomain = new ExecutePageDomain();
        pageDomain.setModelId(getModelId());
        pageDomain.setBizModelId(getBusinessModelId());
        pageDomain.setExecuteCase(executeCase);
        pageDomain.setExecuteVoList(new ArrayList<>(16));
        ExecuteCase returnExecuteCase = getService().saveCase(pageDomain);

        getPageCache().put("currentCaseId", String.valueOf(returnExecuteCase.getId()));
        itemRefresh();
    }

    /**
     * Only the name is taken from the dialog; the whole page domain is saved and the returned case
     * replaces the cached one before the list is refreshed.
     */
    public void closeBackModifyCase(Object returnData) {
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, String> returnMap = (Map) returnData;
        String name = returnMap.get("name");

        pageDomain = getPageDomain();
        pageDomain.getExecuteCase().setName(name);
        ExecuteCase returnExecuteCase = getService().saveCase(pageDomain);
        pageDomain.setExecuteCase(returnExecuteCase);
        //更新缓存
        cachePageDomain();
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * Merges a saved range into the focused rule only, adding conditions for dimensions the rule
     * uses that it has no condition for yet.
     */
    public void closeBackImportRange(Object returnData) {
        if (!(returnData instanceof Long)) {
            return;
        }
        // An id that no longer exists in the saved ranges is ignored.
        if (!QueryServiceHelper.exists("eb_executecaserange", returnData)) {
            return;
        }
        DynamicObject executeCaseDoj = BusinessDataServiceHelper.loadSingle(returnData, "eb_executecaserange", "scope");
        String scope = executeCaseDoj.getString("scope");
        List<FormulaCondition> conditions = RuleManageJsonUtil.getConditions2(scope);
        ExecuteVo executeVo = getEntryCurrentRow();
        if (executeVo == null) {
            return;
        }
        IModelCacheHelper modelCache = getIModelCacheHelper();
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(executeVo.ruleDataSetId());
        Long mainDimensionId = executeVo.getRuleDto().getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);
        List<FormulaCondition> conditionList = executeVo.getConditionList();
        Set<String> collect = conditionList.stream().map(FormulaCondition::getDimensionNumber).collect(Collectors.toSet());
        // For a rule with Entity, Account and Period, main dimension Account and an existing
        // Entity condition, an imported range of Entity, Period and Account adds only Period.
        for (FormulaCondition condition : conditions) {
            String dimensionNumber = condition.getDimensionNumber();
            //规则包含，并且不在当前行条件包含，并且不是主维度，才添加
            if (dimensionMap.containsKey(dimensionNumber) && !collect.contains(dimensionNumber) && !dimension.getNumber().equals(dimensionNumber)) {
                conditionList.add(condition);
            }
        }
        cachePageDomain();
        refreshDimensionEntryEntity();
    }

    /**
     * Applies a saved range to every rule in the case, rebuilding each condition list in the
     * rule's dimension order.
     */
    public void closeBackSetPublicScope(Object returnData) {
        if (!(returnData instanceof Long)) {
            return;
        }
        if (!QueryServiceHelper.exists("eb_executecaserange", returnData)) {
            return;
        }
        DynamicObject executeCaseDoj = BusinessDataServiceHelper.loadSingle(returnData, "eb_executecaserange", "scope");
        String scope = executeCaseDoj.getString("scope");
        List<FormulaCondition> conditions = RuleManageJsonUtil.getConditions2(scope);
        // If the saved range holds two conditions for one dimension, the first one is kept.
        Map<String, FormulaCondition> conditionMap = conditions.stream().collect(Collectors.toMap(FormulaCondition::getDimensionNumber, v -> v, (v1, v2) -> v1));

        ExecutePageDomain pageDomain = getPageDomain();
        if (pageDomain == null || CollectionUtils.isEmpty(pageDomain.getExecuteVoList())) {
            return;
        }
        List<ExecuteVo> executeVoList = pageDomain.getExecuteVoList();
        IModelCacheHelper modelCache = getIModelCacheHelper();
        for (ExecuteVo executeVo : executeVoList) {
            List<Dimension> dimensionList = modelCache.getDimensionList(executeVo.ruleDataSetId());
            Long mainDimensionId = executeVo.getRuleDto().getMainDimensionId();

            List<FormulaCondition> newConditionList = new ArrayList<>(16);
            //按规则的维度顺序排序
            List<FormulaCondition> conditionList = executeVo.getConditionList();
            Map<String, FormulaCondition> rowConditionMap = conditionList.stream().collect(Collectors.toMap(FormulaCondition::getDimensionNumber, v -> v, (v1, v2) -> v1));

            // For each non-main dimension the saved range's condition wins, otherwise the rule's
            // own condition is kept; conditions for dimensions outside the rule's data set are
            // dropped.
            for (Dimension dimension : dimensionList) {
                if (dimension.getId().equals(mainDimensionId)) {
                    continue;
                }
                FormulaCondition formulaCondition = conditionMap.get(dimension.getNumber());
                if (formulaCondition == null) {
                    formulaCondition = rowConditionMap.get(dimension.getNumber());
                }
                if (formulaCondition != null) {
                    newConditionList.add(formulaCondition);
                }
            }
            executeVo.setConditionList(newConditionList);
        }
        cachePageDomain();
        refreshDimensionEntryEntity();
    }

    /**
     * Stores the members chosen in the range F7 as the focused rule's condition for the focused
     * dimension, then updates the cell text, member count and product.
     */
    public void closeBackMembers(Object returnData) {
        if (returnData == null) {
            return;
        }
        DynamicObjectCollection dyObjs = (DynamicObjectCollection) returnData;
        if (dyObjs.isEmpty()) {
            return;
        }
        // The list is attached to the condition before it is filled; the loop below fills the same
        // list object.
        List<kd.epm.eb.common.f7.MemberCondition> memberList = new ArrayList<>(dyObjs.size());

        EntryGrid entry = this.getControl(dimensionEntity);
        int rowIndex = entry.getEntryState().getFocusRow();
        String dimNumber = (String) this.getModel().getValue("dimnumber", rowIndex);

        //获取当前执行VO
        ExecuteVo currentExecuteVo = getEntryCurrentRow();
        if (currentExecuteVo == null) {
            return;
        }
        //获取list
        List<FormulaCondition> conditionList = currentExecuteVo.getConditionList();
        // An existing condition for this dimension has its member list replaced, otherwise a new
        // condition is added.
        Optional<FormulaCondition> first = conditionList.stream().filter(con -> con.getDimensionNumber().equals(dimNumber)).findFirst();
        if (first.isPresent()) {
            first.get().setMemberList(memberList);
        } else {
            FormulaCondition formulaCondition = new FormulaCondition();
            formulaCondition.setDimensionNumber(dimNumber);
            formulaCondition.setMemberList(memberList);
            conditionList.add(formulaCondition);
        }

        StringBuilder sb = new StringBuilder();
        IModelCacheHelper modelCache = getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService
                .getOrCreate(modelCache.getModelobj().getId());
        Map<String, Map<String, Set<String>>> varValues
                = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), this.getModelId());
        // Each returned row becomes a member condition carrying number, name and scope from the
        // row.
        for (DynamicObject dyObj : dyObjs) {
            String name = dyObj.getString("name");
            String number = dyObj.getString("number");
            String range = dyObj.getString("scope");
            kd.epm.eb.common.f7.MemberCondition memberCondition = new kd.epm.eb.common.f7.MemberCondition(number, name, range, "");
            String typeString = dyObj.getString("type");
            // Property rows are flagged and given a long number of the form property number, then
            // !, then value number, e.g. P1!V2.
            if (RangeF7PropertyCataEnum.Property.getIndex().equals(typeString)) {
                memberCondition.setProp(true);
                CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(dyObj.getLong("mid"));
                memberCondition.setLongnumber(customPropertyValue.getProp().getNumber() + "!" + customPropertyValue.getNumber());
            }
            memberList.add(memberCondition);
            sb.append(memberCondition).append(",");
        }
        // Drops the trailing comma; the collection is non-empty here, so at least one entry and
        // comma were appended.
        sb.setLength(sb.length() - 1);
        String memberShow = sb.toString();
        this.getModel().setValue("members", memberShow, rowIndex);

        //3.1计算成员笛卡尔积
        Map<String, Integer> descarteMap = currentExecuteVo.getDescarteMap();
        long bizModelId = getPageDomain().getBizModelId();
        Dimension dimension = modelCache.getDimension(dimNumber);
        // Recounts only this dimension, writes it into the VO's count map and cell, and recomputes
        // the displayed product.
        int size = ExecuteRuleUtils.calcConditionRange(modelCache, memberPropCache, varValues,
                bizModelId, dimension, memberList, currentExecuteVo.getRuleDto().getLeftMembers().get(dimension.getNumber()));
        descarteMap.put(dimNumber, size);
        this.getModel().setValue("membercount", size, rowIndex);
        //3.2更新笛卡尔积
        putLabelDescartes(currentExecuteVo.calcDesCartes());
        //更新pageCache
        cachePageDomain();
    }

    /**
     * Only the string "ok" from the confirmation form starts execution; any other result or
     * closing does nothing.
     */
    public void closeBackExecute(Object returnData) {
        if (!(returnData instanceof String)) {
            return;
        }
        if (returnData.equals("ok")) {
            executeRule();
        }
    }

    /**
     * Asks the service to check for a running execution and prepare a log record, then runs the
     * case in the background and opens the progress form.
     */
    public void executeRule() {
        pageDomain = getPageDomain();
        DynamicObject logDoj = getService().checkHasRunningAndSetLog(pageDomain);
        // A null log or one already waiting only shows a tip, and nothing is submitted.
        if (logDoj == null || ExecuteStatusEnum.WAITING.getIndex().equals(logDoj.getString("executestatus"))) {
            getView().showTipNotification(ResManager.loadKDString("该方案已在后台等待执行", "BgExecuteRulePlugin2_1", "epm-eb-formplugin"));
        } else {
            // Login IP and trace id are read on the request thread and set on the worker's context
            // so the background run carries them.
            String loginIP = RequestContext.getOrCreate().getLoginIP();
            String traceId = RequestContext.getOrCreate().getTraceId();

            EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
                try {
                    RequestContext.getOrCreate().setLoginIP(loginIP);
                    RequestContext.getOrCreate().setTraceId(traceId);
                    // The worker waits three seconds before executing, while the progress form
                    // opens on the request thread.
                    TimeUnit.SECONDS.sleep(3);
                    ExecuteRuleServiceImpl.getInstance().executeForForm(pageDomain, logDoj);
                    getPageCache().remove("showvariableset");
                } catch (Exception e) {
                    log.error("---beginExecutefail--" + e.toString());
                }
            });
            // The progress form opens right after submission without waiting for the task.
            openExecuteProgressPage(logDoj.getLong("id"));
        }
    }

    /**
     * Opens the progress form with the case's rule amount and the log id so it can follow this
     * execution.
     */
    public void openExecuteProgressPage(long logId) {
        pageDomain = getPageDomain();
        //打开规则执行等待页面
        ExecuteCase executeCase = pageDomain.getExecuteCase();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_executeprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("执行规则中", "BgExecuteRulePlugin2_4", "epm-eb-formplugin"));
        showParameter.setCustomParam("ruleAmount", String.valueOf(executeCase.getRuleAmount()));
        showParameter.setCustomParam("executelogid", logId);
        showParameter.setCloseCallBack(new CloseCallBack(this, closeBackProgress));
        showParameter.setShowTitle(true);
        getView().showForm(showParameter);
    }

    /*******************************propertyChanged回调********************************/
    public void proChangeBizRule(PropertyChangedArgs event) {

        // Only the first change of the event is handled.
        ChangeData[] datas = event.getChangeSet();
        if (datas == null || datas.length <= 0) {
            return;
        }
        ChangeData data = datas[0];
        Object newValue = data.getNewValue();
        int rowIndex = data.getRowIndex();
        Object oldValue = data.getOldValue();
        // Clearing a rule cell puts the old value back, so a rule row cannot be emptied this way.
        if (newValue == null || "".equals(data.getNewValue())) {
            this.getModel().setValue(bizRule, oldValue, rowIndex);
        } else {
            //业务规则
            DynamicObject newBizRule = (DynamicObject) newValue;
            //给规则状态赋值
            DynamicObject dbObj = QueryServiceHelper.queryOne("eb_bizruleset", "status",
                    new QFilter[]{new QFilter("id", "=", newBizRule.get("id"))});
            this.getModel().setValue("bizrulestatus", dbObj.get("status"), rowIndex);
            this.getModel().setValue("bizrulenumber", newBizRule.get("number"), rowIndex);
            //处理执行顺序
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(bizRuleEntity);
            // Renumbers from the changed row to the end, each row getting its index plus one.
            for (int i = rowIndex; i < entryEntity.size(); i++) {
                this.getModel().setValue("executeseq", i + 1, i);
            }
            long bizRuleId = newBizRule.getLong("id");

            //给pagedomain的 ExecuteVo赋值
            pageDomain = getPageDomain();
            // When the new rule already has a VO in the domain nothing more happens; otherwise the
            // old rule's VO is removed and a VO for the new rule is queried and added.
            ExecuteVo currentExecuteVo = pageDomain.getExecuteVo(bizRuleId);
            if (currentExecuteVo == null) {
                //先移除现在的
                if (oldValue != null) {
                    // A VO carrying only the old rule id is passed to removeExecuteVo to identify
                    // the VO being replaced.
                    long oldRuleId = ((DynamicObject) oldValue).getLong("id");
                    ExecuteVo oldExecuteVo = new ExecuteVo();
                    RuleDto ruleDto = new RuleDto();
                    ruleDto.setId(oldRuleId);
                    oldExecuteVo.setRuleDto(ruleDto);
                    pageDomain.removeExecuteVo(oldExecuteVo);
                }
                //再新增原先没有的，复用批量查询逻辑
                currentExecuteVo = this.getService().queryExecuteVos(Lists.newArrayList(bizRuleId)).get(0);
                // The new VO is cached before the dimension entry is rebuilt, since the rebuild
                // looks it up in the page domain.
                pageDomain.getExecuteVoList().add(currentExecuteVo);
                cachePageDomain();
                refreshDimensionEntryEntity();

            }
        }
    }

    /**
     * Clearing a members cell removes the focused rule's condition for that dimension and resets
     * its count to all detail members; other edits of the cell are ignored.
     */
    public void proChangeMembers(PropertyChangedArgs event) {
        ChangeData[] datas = event.getChangeSet();
        if (datas != null) {
            ChangeData data = datas[0];
            if (data != null) {
                // Only an empty or null new value is handled here.
                if (data.getNewValue() == null || "".equals(data.getNewValue())) {
                    // 清除条件
                    EntryGrid entry = this.getControl(dimensionEntity);
                    int rowIndex = entry.getEntryState().getFocusRow();
                    String dimnumber = (String) this.getModel().getValue("dimnumber", rowIndex);
                    //清除条件执行VO
                    ExecuteVo currentExecuteVo = getEntryCurrentRow();
                    if (currentExecuteVo != null) {
                        List<FormulaCondition> conditionList = currentExecuteVo.getConditionList();
                        conditionList.removeIf(condition -> condition.getDimensionNumber().equals(dimnumber));
                        //计算笛卡尔
                        Map<String, Integer> descarteMap = currentExecuteVo.getDescarteMap();

                        long bizModelId = getPageDomain().getBizModelId();
                        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
                        Dimension dimension = iModelCacheHelper.getDimension(dimnumber);
                        Integer range = ExecuteRuleUtils.calcAllDetailMembers(iModelCacheHelper, bizModelId, dimension, currentExecuteVo.getRuleDto().getLeftMembers().get(dimension.getNumber()));

                        descarteMap.put(dimension.getNumber(), range);
                        this.getModel().setValue("membercount", range, rowIndex);
                        putLabelDescartes(currentExecuteVo.calcDesCartes());
                        cachePageDomain();

                    }
                }
            }
        }
    }

    /**
     * Restricts the rule F7 to the page domain's business model and the current model, and hides
     * rules already in the case.
     */
    public void beforeF7BizRule(BeforeF7SelectEvent event) {
        this.pageDomain = getPageDomain();
        long bizModelIdLong = this.pageDomain.getBizModelId();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> filters = ((BasedataEdit) event.getSource()).getQFilters();
        if (filters == null) {
            filters = new ArrayList<>(16);
        }
        //排除已添加的规则
        List<ExecuteVo> executeVoList = this.pageDomain.getExecuteVoList();
        if (executeVoList != null && !executeVoList.isEmpty()) {
            Set<Long> collect = executeVoList.stream().map(vo -> vo.getRuleDto().getId()).collect(Collectors.toSet());
            // Rule ids already in the case are excluded so a rule cannot appear twice.
            filters.add(new QFilter("id", "not in", collect));
        }

        filters.add(new QFilter("bizctrlrange", "=", bizModelIdLong));
        filters.add(new QFilter("model", "=", getModelId()));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
    }


    /*
     * 获取业务模型id
     * */
    public long getBusinessModelId() {
        // Falls back to the opener pojo when the businessmodel field has no value.
        DynamicObject businessModel = (DynamicObject) this.getModel().getValue("businessmodel");
        if (businessModel == null) {
            return CacheUtils.get(this.getPageCache(), ExecuteRuleCasePojo.class).getBusinessModelIdLong();
        }
        return businessModel.getLong("id");
    }

    //更新业务模型文本
    public void updateBizModelLables() {
        // Callers set businessmodel just before calling, as the label text is that value's name.
        DynamicObject bizmodel = (DynamicObject) this.getModel().getValue("businessmodel");
        String modelname = bizmodel.getString("name");
        Label label = (Label) this.getControl("bizmodellabel");
        label.setText(modelname);
    }

    /**
     * Maps the focused rule row to its VO by rule id; returns null when no row is focused or the
     * row has no rule.
     */
    public ExecuteVo getEntryCurrentRow() {
        pageDomain = getPageDomain();
        EntryGrid entryGrid = (EntryGrid) getView().getControl(bizRuleEntity);
        int row = entryGrid.getEntryState().getFocusRow();
        if (row < 0) {
            return null;
        }
        DynamicObject rowDoj = this.getModel().getEntryRowEntity(bizRuleEntity, row);
        long bizruleId = rowDoj.getLong(bizRule + ".id");
        if (bizruleId == 0L) {
            return null;
        }
        return pageDomain.getExecuteVo(bizruleId);
    }

    // 笛卡尔积刷新
    public void putLabelDescartes(BigInteger descartes) {
        // The #,#### pattern groups digits by four, so 123456789 shows as 1,2345,6789 in the %1
        // slot of the label.
        Label label = (Label) this.getView().getControl("descarteslabel");
        DecimalFormat decimalFormat = new DecimalFormat("#,####");
        String format = decimalFormat.format(descartes);
        label.setText(ResManager.loadResFormat("笛卡尔积大小： %1", "ExecuteRuleUtils_7", "epm-eb-formplugin", format));
    }

    /**
     * Loads the case named by currentCaseId, or the default case of the current model and business
     * model when none is set, and caches it.
     */
    public void buildPageDomain() {
        String currentCaseId = getPageCache().get("currentCaseId");
        if (StringUtils.isNotBlank(currentCaseId)) {
            this.pageDomain = getService().queryPageDomain(Long.valueOf(currentCaseId));
        } else {
            long bizModelId = getBusinessModelId();
            this.pageDomain = getService().queryPageDomain(getModelId(), bizModelId);
            BillList billList = this.getControl("billlistap");
            //清空list选择和当前行
            billList.clearSelection();
            billList.selectRows(0, true);
            // In the default branch list row 0 is selected programmatically, and the flag makes
            // listRowClick ignore the click event that selection raises.
            listRowClickReset = true;
        }
        cachePageDomain();
    }

    /**
     * Restores the page domain lazily: the field if set, else the cached JSON, else a new empty
     * domain for the current model and business model, which is not cached until cachePageDomain
     * is called.
     */
    public ExecutePageDomain getPageDomain() {
        if (this.pageDomain == null) {
            String pagedomain = getPageCache().get("pageDomain");
            if (StringUtils.isBlank(pagedomain)) {
                this.pageDomain = new ExecutePageDomain();
                pageDomain.setModelId(getModelId());
                pageDomain.setBizModelId(getBusinessModelId());
            } else {
                this.pageDomain = JsonUtils.readValue(pagedomain, new TypeReference<ExecutePageDomain>() {
                });
            }
        }
        return this.pageDomain;
    }

    /**
     * Writes the field as JSON to the pageDomain cache key; a null field writes nothing.
     */
    public void cachePageDomain() {
        if (this.pageDomain == null) {
            return;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            getPageCache().put("pageDomain", objectMapper.writeValueAsString(this.pageDomain));
        } catch (IOException e) {
            // On a serialization error only a tip is shown and the cache keeps its previous value.
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * All persistence goes through the single shared service instance.
     */
    public ExecuteRuleServiceImpl getService() {
        return ExecuteRuleServiceImpl.getInstance();
    }

    /**
     * The model id is always read from the opener pojo cached in afterCreateNewData.
     */
    @Override
    public Long getModelId() {
        return CacheUtils.get(this.getPageCache(), ExecuteRuleCasePojo.class).getModelIdLong();
    }

    /**
     * Field key of the business model control whose filters clickBusinessModelSelect starts from.
     */
    public String getBizCtrlRangeKey() {
        return "businessmodel";
    }

    @Override
    public void afterSetBgDefaultField() {
        super.afterSetBgDefaultField();
        //隐藏范围选择页签
        this.getView().setVisible(Boolean.FALSE, "flexpanelap31");
    }
}
