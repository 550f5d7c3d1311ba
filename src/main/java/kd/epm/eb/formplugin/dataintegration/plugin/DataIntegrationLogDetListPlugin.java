/*
 * Detail-log list plugin that adds an Excel export to the toolbar. On btn_export, it reads the
 * logId custom parameter and queries eb_integration_logdet rows for that log. It writes each row's
 * integration number, integration name, failure message and data JSON through the
 * dataintegration/logdet.xlsx template. Unless the logAllMapData switch of DataIntegrationHandler
 * is on, only rows with a non-empty failmsg are exported, the same filter the log list applies
 * when it opens this page. If the export returns a URL, a download action is sent to the client.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;

import org.apache.commons.lang3.time.DateFormatUtils;

public class DataIntegrationLogDetListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only btn_export is handled; any other item key does nothing here.
        switch (key) {
            case "btn_export":
                this.exportExcel();
                break;
        }
    }

    private void exportExcel() {
        // logId is set by the log list when it opens this page from the failcount link.
        Object logId = this.getView().getFormShowParameter().getCustomParam("logId");
        QFBuilder qb = new QFBuilder("logid", "=", logId);
        String selectFields = "failmsg,datajson,integration.id,integration.number,integration.name";
        // When logAllMapData is off, only rows with a non-empty failure message are exported; when
        // it is on, every row of the log is.
        if (!LogSignHelper.needLog("DataIntegrationHandler", "logAllMapData") ) {
            qb.add(new QFilter("failmsg", "!=", ""));
        }
        DynamicObjectCollection list = QueryServiceHelper.query("eb_integration_logdet", selectFields, qb.toArrays());
        List<String[]> dataList = new ArrayList<>(10);
        for (DynamicObject row : list) {
            String integrationNumber = row.getString("integration.number");
            String integrationName = row.getString("integration.name");
            String failmsg = row.getString("failmsg");
            String datajson = row.getString("datajson");
            // Each array becomes one output row with the values in this order.
            String[] data = {integrationNumber, integrationName, failmsg, datajson};
            dataList.add(data);
        }
        String tempPath = "dataintegration/logdet.xlsx";
        //数据集成错误日志
        String filename = ResManager.loadResFormat("数据集成错误日志%1", "DataIntegrationLogDetListPlugin_new_01", "epm-eb-formplugin", new Object[]{DateFormatUtils.format(new Date(), "yyyyMMdd")});
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 3, 0, 0);
        String url = ExcelImExportUtils.getInstance().writeWithTemplate(tempPath, filename, dataList, sheet);
        // An empty URL means no download action is sent.
        if (StringUtils.isNotEmpty(url)) {
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        }
    }
}
