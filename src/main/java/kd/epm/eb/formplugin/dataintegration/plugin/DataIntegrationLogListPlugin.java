/*
 * List plugin for data integration logs that turns two hyperlink columns into custom actions and
 * hides one column for output schemes. A failcount link opens the eb_integration_logdet list in a
 * new tab. It passes the focused log id both as the logId custom parameter and as a filter, and
 * hides rows with an empty failmsg unless the logAllMapData switch is on. A scope link loads the
 * log's fscope value through OrmBuilder and shows it with EASDataIntegrationUtil. When the page
 * was opened with integration_type "output", the deletedatainfo column is removed before the
 * columns are created.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.orm.EbIntegrationLog;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;

/** 数据集成日志列表插件
 */
public class DataIntegrationLogListPlugin extends AbstractListPlugin {

    /**
     * Field name of the scope hyperlink column, also used as a case label below.
     */
    public  static  final String scope = "scope";

    /**
     * 超链接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Default hyperlink handling is cancelled for every column, so links other than failcount
        // and scope do nothing.
        args.setCancel(Boolean.TRUE);
        switch (args.getFieldName()) {
            //明细日志
            case "failcount": {
                LambdaUtils.run(()->{
                    BillList billList = this.getView().getControl("billlistap");
                    Object focusRowPkId = billList.getFocusRowPkId();
                    ListShowParameter lsp = new ListShowParameter();
                    lsp.setBillFormId("eb_integration_logdet");
                    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // The detail list's export reads this logId, so it must be the same id as the
                    // filter below.
                    lsp.setCustomParam("logId", focusRowPkId);
                    //数据过滤-------- 过滤掉成功的数据
                    List<QFilter> filters = new ArrayList<>(2);
                    filters.add(new QFilter("logId", "=", focusRowPkId));
                    // This is the same switch as the detail export: when logAllMapData is off,
                    // rows with an empty failmsg are hidden.
                    if (!LogSignHelper.needLog("DataIntegrationHandler", "logAllMapData") ) {
                        filters.add(new QFilter("failmsg", "!=", ""));
                    }
                    lsp.getListFilterParameter().setQFilters(filters);
                    // Registers logdet_close as the action id reported when the detail list
                    // closes.
                    lsp.setCloseCallBack(new CloseCallBack(this,"logdet_close"));
                    this.getView().showForm(lsp);
                });
            }
            break;
            case scope: {
                LambdaUtils.run(()->{
                    BillList billList = this.getView().getControl("billlistap");
                    Long logIdLong = ObjUtils.getLong(billList.getFocusRowPkId());


                    // Only fscope is selected, filtered by fid equal to the focused row's id.
                    EbIntegrationLog ebIntegrationLog = OrmBuilder
                            .clazz(EbIntegrationLog.class)
                            .field("fscope")
                            .whereEqual("fid",logIdLong)
                            .getTarget();

                    // If no log matches the id, nothing is shown.
                    if(ebIntegrationLog==null){
                        return;
                    }

                    String scopeString=ebIntegrationLog.getScopeString();

                    EASDataIntegrationUtil.showExecuteRangeInfo(scopeString, this.getView());


                });
            }
            break;
        }
    }

    @Override
    public  void beforeCreateListColumns(BeforeCreateListColumnsArgs args){

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //是否为数据结果导出执行方案
        String integrationType =(String) formShowParameter.getCustomParam("integration_type");
        // Only the exact value output triggers the removal; any other or missing value keeps every
        // column.
        if(integrationType != null && "output".equals(integrationType)) {
            List<IListColumn> listColumns = args.getListColumns();
            Iterator<IListColumn> iterator = listColumns.iterator();
            while (iterator.hasNext()) {
                IListColumn column = iterator.next();
                if ("deletedatainfo".equals(column.getListFieldKey())) {
                    iterator.remove();
                    // Only the first deletedatainfo column is removed, because the loop stops
                    // there.
                    break;
                }
            }
            args.setListColumns(listColumns);
        }
        // The base handling runs after the column list has been trimmed.
        super.beforeCreateListColumns(args);

    }
}
