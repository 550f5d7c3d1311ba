/*
 * Base class for bill import handlers. It offers hook methods with empty bodies that subclasses
 * override to add template columns, filter base-data queries, react to rows, groups and bills as
 * they are read, fill back base-data info, and act around saving and logging. fillBackBaseDataInfo
 * returns false by default. The only state is an ImportContext, which the final addErrorLog
 * overloads use. They map an object's id to its row index through the context, flag the current
 * bill as having an error and log the message against that row.
 */
package kd.epm.eb.formplugin.billimpexp.handler;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.billimpexp.BaseDataCell;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.ImportContext;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

public class AbstractBillImportHandler extends AbstractBasePlugIn {

    /**
     * Must be set through setImportContext before any addErrorLog overload reaches it, or those
     * calls fail on a null context.
     */
    private ImportContext importContext;

    public void init(IFormView formView, Map<String, Object> params, String entityKey) {

    }

    public void setImportContext(ImportContext importContext) {
        this.importContext = importContext;
    }

    public ImportContext getImportContext() {
        return importContext;
    }


    public void addBillColsInfo(BillColGroup colConfig){

    }

    /**列组创建后调用，方便修改属性*/
    public void afterBuildBillTemplate(Workbook workbook, BillColGroup colConfig){

    }

    /**
     * 查询的基础资料，如需做筛选过滤，请自行处理
     */
    public void beforeBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, String colKey){
    }

    public void afterReadOneGroupBase(int rowIndex, Row row, BillColGroup colGroup,int rowNumerb, DynamicObject sharpRowObj){

    }

    public void afterReadRow(Row row, int rowIndex, int billSeq, DynamicObject sharpRowObj){
    }

    /**
     *
     * @param billIndex 单据索引
     * @param billObj 单据dy
     */
    public void afterReadOneBill(int billIndex, DynamicObject billObj){

    }

    /**
     * The default does nothing with its arguments and returns false.
     */
    public boolean fillBackBaseDataInfo(List<BaseDataCell> sharpCells, String currentBaseDataKey,
                                        Map<String, Set<Long>> numbMapId, String numberProp,Set<Integer> errorBillSeqs){
        return false;
    }

    /**
     * 生成单据完成后，执行保存前的操作
     * @param rowIndexObjMap 单据索引、单据对象
     * @param book           单据生成的模板，可自由处理本质是poi的对象
     * @param customParam  调用功能时的自定义参数
     */
    public void beforeSaveData(Map<Integer,DynamicObject> rowIndexObjMap, Workbook book, Map<String, Object> customParam){

    }

    /**
     * 完成保存操作后调用
     * @param rowIndexObjMap 行索引、单据对象
     */
    public void finishSaveData(Map<Integer,DynamicObject> rowIndexObjMap){

    }

    public void afterSaveData(Map<Integer,DynamicObject> rowIndexObjMap){

    }

    /**
     * 引入日志中添加日志
     * @param entityNumber 操作的单据
     * @param successCount 成功的条数
     * @param errorCount 失败的条数
     * @param successData 成功的数据列表
     * @param log 引入日志
     */
    public void addOpLog(String entityNumber, int successCount,int errorCount,
                         Collection<DynamicObject> successData, StringBuilder log){

    }

    /**
     * 引入日志中添加一条错误日志
     */
    protected final void addErrorLog(DynamicObject dynamicObj,String errorInfo){
        // A null object is ignored without logging anything.
        if(dynamicObj!=null){
            // The object's "id" value is the key looked up in the context's row-index map.
            Long id = dynamicObj.getLong("id");
            addErrorLog(id,errorInfo);
        }
    }

    protected final void addErrorLog(Long dyObjId,String errorInfo){
        if(dyObjId!=null){
            Integer rowIndex = (Integer) importContext.getRowIndexIdMap().get(dyObjId);
            // An id that has no recorded row index is dropped without logging.
            if(rowIndex!=null){
                addErrorLog(rowIndex.intValue(),errorInfo);
            }
        }
    }

    protected final void addErrorLog(int rowIndex, String errorInfo){
        //标记当前单据有错误
        importContext.setCurrentBillHasError(true);
        importContext.getImportLogger().addLog(rowIndex,errorInfo);
    }

}
