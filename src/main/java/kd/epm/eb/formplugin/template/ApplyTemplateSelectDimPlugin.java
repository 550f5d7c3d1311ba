/*
 * Lets the user pick one row dimension from a plan's layout settings and hands its configuration
 * back to the calling form. When the form's data is created, the JSON custom parameter
 * "panelDimInfo" is read as a DimFlexInfo, and the grid gets one row per row dimension that is not
 * already listed in the "dimnum" parameter. When OK is clicked, the dimension of the first
 * selected row is looked up again in that DimFlexInfo. Its TempDimConfig is then serialized to
 * JSON, returned to the parent view, and the form is closed.
 */
package kd.epm.eb.formplugin.template;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.DimFlexInfo;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ApplyTemplateSelectDimPlugin extends AbstractFormPlugin {
    /**
     * DIMNUM serves as both the name of a custom show parameter and the key of the entry field
     * that holds each row's dimension number.
     */
    private static final String ENTRYENTITY= "entryentity";
    private static final String PANELDIMINFO= "panelDimInfo";
    private static final String ROWDIM= "rowdim";
    private static final String DIMNUM= "dimnum";
    private static final String BTNOK= "btnok";
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDataEntity();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button is the only control given a click listener here, so click only expects
        // BTNOK.
        this.addClickListeners( BTNOK);
    }

    /**
     * <p>设置方案的可选取的维度</p>
     */
    private void setDataEntity() {
        DimFlexInfo planDimFlexInfo = getPlanDimFlexInfo();
        if(planDimFlexInfo == null){
            return;
        }
        Set<String> rowDims = planDimFlexInfo.getRowDims();
        // For example, if the row dimensions are {A, B, C} and "dimnum" holds ["B"], the grid gets
        // rows for A and C only.
        for(String rowDim :rowDims ){
            Set<String> dimNumbers = getDimNumbers();
            //跳过参数中已传入的维度
            if(dimNumbers != null && dimNumbers.contains(rowDim))continue;
            TempDimConfig dimConfig = planDimFlexInfo.getDimConfig(rowDim);
            // createNewEntryRow returns the new row's index, which the two setValue calls use so
            // they write into that row.
            int newEntryRow = getModel().createNewEntryRow(ENTRYENTITY);
            getModel().setValue(ROWDIM, dimConfig.getFlag(),newEntryRow);
            getModel().setValue(DIMNUM, rowDim,newEntryRow);
        }
    }

    /**
     * <p>获取参数中传入的维度编码</p>
     */
    private Set<String> getDimNumbers() {
        String dimNumbers = (String) this.getView().getFormShowParameter().getCustomParams().get(DIMNUM);
        if(StringUtils.isNotEmpty(dimNumbers)){
            // The JSON array is read back as a raw HashSet and cast, so its elements are taken to
            // be strings.
            Set<String> dims = (Set<String>)SerializationUtils.fromJsonString(dimNumbers, HashSet.class);
            return dims;
        }
        return null;
    }

    /**
     * <p>获取已方案及视图页维度flex设置的信息</p>
     */
    private DimFlexInfo getPlanDimFlexInfo() {
        String flexInfo = (String) this.getView().getFormShowParameter().getCustomParams().get(PANELDIMINFO);
        if(StringUtils.isNotEmpty(flexInfo)){
            DimFlexInfo dimFlexInfo = (DimFlexInfo)SerializationUtils.fromJsonString(flexInfo, DimFlexInfo.class);
            return dimFlexInfo;
        }
        return null;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if(key.equals(BTNOK)){
            String selectRowDim = getSelectRowDim();
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
            // The form stays open only when rows exist but none is selected; checkRowData has
            // already shown a tip in that case. An empty grid skips this check and returns null to
            // the parent.
            if(selectRowDim == null && entryGrid.getEntryData().getDataEntitys().length > 0 && entryGrid.getSelectRows().length == 0){
                return;
            }
            this.getView().returnDataToParent(selectRowDim);
            this.getView().close();
        }
    }

    /**
     * <p>取选中的维度</p>
     */
    private String getSelectRowDim() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        int[] rowIndexs = entryGrid.getSelectRows();
        // On an empty grid or an empty selection, no configuration is built.
        if(checkRowData(dataEntitys, rowIndexs))
            return null;
        DimFlexInfo planDimFlexInfo = getPlanDimFlexInfo();
        if(planDimFlexInfo == null){
            return null;
        }
        // If several rows are selected, only the first selected index is used.
        DynamicObject entityDataRow = getEntityDataRow(rowIndexs[0]);
        TempDimConfig dimConfig = planDimFlexInfo.getDimConfig(entityDataRow.getString(DIMNUM));
        return SerializationUtils.toJsonString(dimConfig);
    }

    /**
     * <p>校验数据</p>
     *  true:错误  false:正确
     */
    private boolean checkRowData(DynamicObject[] dataEntitys, int[] rowIndexs) {
        // An empty grid counts as invalid but shows no message, unlike an empty selection.
        if(dataEntitys.length == 0){
            return true;
        }
        if(rowIndexs.length == 0){
            getView().showTipNotification(ResManager.loadKDString("请选择维度数据列。", "ApplyTemplateSelectDimPlugin_01", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    private DynamicObject getEntityDataRow(int rowIndex) {
        // The model is cast to IEntryOperate so the row's DynamicObject can be read by its index.
        IEntryOperate entryOperate = (IEntryOperate) this.getView().getModel();
        DynamicObject entryRowEntity = entryOperate.getEntryRowEntity(ENTRYENTITY, rowIndex);
        return entryRowEntity;
    }
}
