/*
 * Narrows the generic bill import to the adjdetailentity entry rows of an adjust bill and hands
 * the parsed rows back to the calling form instead of saving them. initBillColsInfo takes the
 * column config of the adjdetailentity child group, switches the importer's entity key to it and
 * lets each import handler adjust those columns. It then checks them against the sheet's headers
 * or, with no sheet, numbers them from zero. doBuildObj creates bare entry row objects, saveData
 * does nothing, and finishImport sends the rows, the workbook and an error flag to the parent
 * depending on whether the logger collected errors.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;
import kd.epm.eb.formplugin.billimpexp.star.BillImportStart;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class AdjustEntryImportStart extends BillImportStart {

    public AdjustEntryImportStart(String entityKey) {
        super(entityKey);
    }

    protected BillColGroup initBillColsInfo(String entityKey, List<AbstractBillImportHandler> impHandlerList, Sheet sheet) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
        BillColGroup billColGroup = BillImpExpUtils.getColConfig(entityKey, entityType, true);
        Map<String, BillColGroup> childEntrys = billColGroup.getChildEntrys();
        BillColGroup adjdetailentity = childEntrys.get("adjdetailentity");
        // From here on, the entity key of this importer is the entry, not the bill.
        this.setEntityKey("adjdetailentity");
        // Handlers receive only the entry group, so any columns they add or remove belong to the
        // entry.
        impHandlerList.forEach((handler) -> {
            handler.addBillColsInfo(adjdetailentity);
        });
        // With a sheet, the column groups read from the file are checked against the config;
        // without one, column indexes are assigned in order from a Count starting at 0.
        if (sheet != null) {
            Map<String, BillColGroup> billColGroupMap = this.readBillColGroupOnFile(sheet);
            this.checkBillColGroup(billColGroupMap, adjdetailentity);
        } else {
            BillImpExpUtils.updateColIndex(adjdetailentity, new Count(0));
        }

        return adjdetailentity;
    }

    protected DynamicObject doBuildObj(BillColGroup billColGroup, DynamicObject parentObj, Map<String, Object> args) {
        String entityKey = (String)args.get("entityKey");
        // A new object of the entity named in args is created only to reach the type of the
        // collection named by the group key. The returned row is a fresh instance of that type and
        // is not attached to that object or to parentObj.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityKey);
        return (DynamicObject)dynamicObject.getDynamicObjectCollection(billColGroup.getGroupKey()).getDynamicObjectType().createInstance();
    }

    /**
     * Nothing is persisted here; rows reach the parent through finishImport.
     */
    public void saveData(Map<Integer, DynamicObject> dynamicObjects) {
    }

    public boolean finishImport(IFormView formView, Map<Integer, DynamicObject> dynamicObjects, Workbook sheets, Sheet sheet, int errorBillSize ) {
        boolean result = false;
        // With no logged errors, all rows go back with hasError "false", a form action is sent to
        // the parent view, and the page cache records that data was returned; the view is not
        // closed on this path.
        if (this.getLogger().getLogInfos().isEmpty()) {

            IFormView parentView = formView.getParentView();
            Map<String, Object> returnData = new HashMap(2);
            returnData.put("data", dynamicObjects);
            returnData.put("sheets", sheets);
            returnData.put("hasError", "false");
            formView.returnDataToParent(returnData);
            formView.sendFormAction(parentView);
            formView.getPageCache().put("hasReturnData", "true");
            result = true;

        } else {
            // Errors are written into the sheet first, so the workbook sent back or downloaded
            // below carries them.
            this.getLogger().writeLog2Sheet(sheet);
            // If some rows survived, they still go back with hasError "true" and the view closes.
            // If none survived, the user gets a tip and downloads the workbook with the error
            // details.
            if(dynamicObjects.size() > 0){
                Map<String, Object> returnData = new HashMap(3);
                returnData.put("data", dynamicObjects);
                returnData.put("sheets", sheets);
                returnData.put("hasError","true");
                formView.returnDataToParent(returnData);
                formView.close();
            }else {
                formView.showTipNotification(ResManager.loadKDString("引入失败,请查看失败详情", "BillImportStart_18", "epm-eb-formplugin", new Object[0]));
                WriteExcelUtil.downFile(formView, sheets, ResManager.loadKDString("调整明细分录引入错误信息.xlsx", "OverallBudgetAdjustEntryImportHandler_4", "epm-eb-formplugin", new Object[0]));
            }
        }
        // True only on the error-free path.
        return result;
    }
}
