/*
 * Drives the list of rule batches for one model. The model context arrives as JSON in the form's
 * custom parameters and is cached in the page cache when data is created; the filter, refresh, add
 * and delete steps read it back from there. Toolbar buttons open the batch editor through
 * RuleBatchUtils in NEW or COPY mode, and row links open it in OPEN mode. Deletion runs in two
 * phases: first a pre-check and a confirmation dialog, then, when the dialog returns btnok through
 * the btn_delete callback, a locked second check, the delete itself, removal of member-quote data
 * and a list refresh.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

import org.apache.commons.lang3.StringUtils;

/**
 * 规则批量包列表界面插件
 */
public class RuleBatchListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(RuleBatchListPlugin.class);

    /**
     * The button keys double as toolbar item keys, and btn_delete is also the callback action id
     * that links the confirmation dialog back to closedCallBack.
     */
    public static final String btn_refresh = "btn_refresh";//刷新
    public static final String btn_add = "btn_add";//新增
    public static final String btn_copy = "btn_copy";//复制
    public static final String btn_delete = "btn_delete";//删除

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only clicks on the toolbarap toolbar reach itemClick.
        addItemClickListeners(new String[]{"toolbarap"});
    }

    /**
     * 拦截单据列表的 setFilter 事件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
        // This model filter is added to every list query, limiting it to batches of the cached
        // model; it reads the context that afterCreateNewData put into the page cache.
        e.getQFilters().add(new QFilter("model", "=", ruleBatchListPageContextPojo.getModelIdLong()));
        //按id降序
        e.setOrderBy("id desc");
    }

    /**
     * 创建新数据后事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();

        // The context is looked up under the context class's fully qualified name and parsed from
        // JSON; caching it lets later events, which receive no parameters, recover the model id.
        String jsonString = ObjUtils.getString(customParamMap.get(RuleBatchListPageContextPojo.class.getName()));
        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = JsonUtils.readValue(jsonString, RuleBatchListPageContextPojo.class);
        CacheUtils.put(getPageCache(), ruleBatchListPageContextPojo);

        refreshBillList(this.getView(), ruleBatchListPageContextPojo);
    }

    /**
     * 单据超链接事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling stops the default hyperlink handling, so the row opens through RuleBatchUtils
        // in OPEN mode using the focused row's primary key.
        args.setCancel(Boolean.TRUE);
        BillList billList = this.getView().getControl("billlistap");
        RuleBatchUtils.open(this.getView(), new OpenRuleBatchPojo()
                .setRuleBatchIdLong(ObjUtils.getLong(billList.getFocusRowPkId()))
                .setTypeString(OpenRuleBatchPojoTypeEnum.OPEN.name()));
    }

    /**
     * 工具栏点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKeyString = evt.getItemKey();

        switch (itemKeyString) {
            case btn_refresh: {//刷新
                LambdaUtils.run(() -> {
                    RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
                    refreshBillList(this.getView(), ruleBatchListPageContextPojo);
                });
                break;
            }
            case btn_add: {//新增
                LambdaUtils.run(() -> {
                    RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
                    RuleBatchUtils.open(this.getView(), new OpenRuleBatchPojo()
                            .setModelIdLong(ruleBatchListPageContextPojo.getModelIdLong())
                            .setTypeString(OpenRuleBatchPojoTypeEnum.NEW.name()));
                });
                break;
            }
            case btn_copy: {//拷贝
                LambdaUtils.run(() -> {
                    BillList billList = this.getView().getControl("billlistap");

                    //_必须选中一条
                    if (billList.getSelectedRows() == null || billList.getSelectedRows().size() != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一条", "RuleBatchListPlugin_3", "epm-eb-formplugin"));
                        return;
                    }

                    List<Long> ruleBatchIdLongList = billList.getSelectedRows().stream()
                            .map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                    RuleBatchUtils.open(this.getView(), new OpenRuleBatchPojo()
                            .setRuleBatchIdLong(ruleBatchIdLongList.get(0))
                            .setTypeString(OpenRuleBatchPojoTypeEnum.COPY.name()));
                });
                break;
            }
            case btn_delete: {//删除
                LambdaUtils.run(() -> {
                    BillList billList = this.getView().getControl("billlistap");
                    //_至少选中一条
                    if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条", "RuleBatchListPlugin_2", "epm-eb-formplugin"));
                        return;
                    }
                    //_删除前检查
                    RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
                    List<Long> ruleBatchIdLongList = billList.getSelectedRows().stream()
                            .map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                    // This check runs before the dialog opens and is repeated inside the lock
                    // after confirmation, because the selection and data can change while the
                    // dialog is open.
                    RuleBatchUtils.deleteRuleBatchCheck(ruleBatchListPageContextPojo.getModelIdLong(), ruleBatchIdLongList);

                    //_打开动态对话框
                    openDynamicAlert(this.getView(), new CloseCallBack(this, btn_delete));
                });
                break;
            }
        }
    }

    /**
     * 打开动态对话框
     */
    public static void openDynamicAlert(IFormView formView, CloseCallBack closeCallBack) {
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        // Opens a fixed 460 by 350 pixel confirmation dialog. Being static, it works for any form
        // view, and its answer reaches the caller only through the given callback.
        dynamicAlertPojo.setStylePojo(new StylePojo().setHeightString("350px").setWidthString("460px"));
        dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("操作确认", "RuleBatchListPlugin_4", "epm-eb-formplugin"));
        dynamicAlertPojo.setTitleString(ResManager.loadKDString("确定是否删除？", "RuleBatchListPlugin_5", "epm-eb-formplugin"));
        DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo, closeCallBack);
    }

    /**
     * 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionIdString = closedCallBackEvent.getActionId();

        switch (actionIdString) {
            case btn_delete: {//删除
                LambdaUtils.run(() -> {
                    //_获取返回文本
                    String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                    // A blank return ends the flow with nothing deleted.
                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }
                    ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);

                    //_是否是点击确定按钮
                    if (returnDataToParentPojo != null && !StringUtils.isBlank(returnDataToParentPojo.getTypeString())
                            && "btnok".equals(returnDataToParentPojo.getTypeString())) {
                        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);

                        //_锁模型
                        LockUtils.lock(RuleManagePlugin3.class.getName() + ruleBatchListPageContextPojo.getModelIdLong(), () -> {
                            //_获取选中的列
                            BillList billList = this.getView().getControl("billlistap");
                            // Selection is read again at confirmation time instead of being
                            // carried over from the click, so it reflects the rows selected when
                            // the dialog closed.
                            List<Long> ruleBatchIdLongList = (List<Long>) billList.getSelectedRows().stream()
                                    .map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());

                            //_删除前检查
                            RuleBatchUtils.deleteRuleBatchCheck(ruleBatchListPageContextPojo.getModelIdLong(), ruleBatchIdLongList);

                            //_删除批量包
                            RuleBatchUtils.delete(ruleBatchListPageContextPojo.getModelIdLong(), ruleBatchIdLongList);

                            //_删除协同数据
                            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.RULE_BATCH.getType(), ruleBatchIdLongList});

                            //_刷新列表
                            refreshBillList(this.getView(), ruleBatchListPageContextPojo);
                            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "RuleBatchListPlugin_1", "epm-eb-formplugin"));

                            // 删除日志记录
                            writeLog(ResManager.loadKDString("删除", "AnalyzeListSet_1", "epm-eb-formplugin")
                                    , ResManager.loadKDString("删除成功", "DiffAnalyzeSchemeListPlugin_0", "epm-eb-formplugin"));
                        });
                    }
                });
                break;
            }
        }
    }

    /**
     * 刷新列表
     */
    public static void refreshBillList(IFormView formView, RuleBatchListPageContextPojo ruleBatchListPageContextPojo) {
        BillList billList = formView.getControl("billlistap");
        // Sets the model filter directly instead of relying on setFilter, then clears the
        // selection before reloading; the view must contain a billlistap control.
        billList.setFilter(new QFilter("model", "=", ruleBatchListPageContextPojo.getModelIdLong()));
        billList.setClearSelection(Boolean.TRUE);
        billList.refresh();
    }
}
