/*
 * Drives a store-level combo whose choices depend on the deepest entity level stored for the
 * selected model. setDefaultValue parses saved JSON into cube parameters through ShrekParamUtils
 * and preselects the saved levels. A model change reloads cached cube parameters and rebuilds the
 * combo, or empties the combo when the model is cleared. setStoreLevel queries the maximum level,
 * rebuilds the items and sets the selection. The model F7 is restricted to managed models of the
 * BGMD report type.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

public class ShrekParamPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {
    /**
     * This is the combo's field key. clearLevel and setStoreLevel look up the same control by the
     * literal "storelevel".
     */
    private static final String STOREANDCALC="storelevel";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit dataEdit = this.getControl("model");
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
        this.addItemClickListeners("toolbarap");
    }

    @Override
    protected void setDefaultValue() {
        String paramJson = this.getParamSettings();
        Map params=Collections.emptyMap();
        if(StringUtils.isNotEmpty(paramJson)){
            // If parsing fails, the error is logged and params stays the empty map, so the form
            // still loads with default levels.
            try{
                 params= SerializationUtils.fromJsonString(paramJson, Map.class);
            }catch (Exception ex){
               log.error("params-parse-error:"+paramJson);
            }
        }

        ShrekParamUtils.CubeParams cubeParams= ShrekParamUtils.parseCubeParams(params);
        // Saved levels use the model id carried in the cube parameters. Without them, the current
        // model is used and nothing is preselected.
        if( cubeParams != null && CollectionUtils.isNotEmpty( cubeParams.getLevels() )){
            setStoreLevel( cubeParams.getModelId() , cubeParams.getLevels());
        }else{
            setStoreLevel( this.getModelId(),null);
        }
    }



    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if("model".equals(key)){
            setModelFilter(event);
        }
    }

    private void setModelFilter(BeforeF7SelectEvent event) {
        // Filters are appended to the event's own custom filter list: ids the user manages, and
        // reporttype equal to the BGMD index. The lookup form also receives noNeedDefaultQFilter
        // set to "true".
        List<QFilter> filters=event.getCustomQFilters();
        Set<Long> manageModelIds=  MemberPermHelper.getLimitedModelListByUser();
        filters.add(new QFilter("id","in",manageModelIds));
        filters.add(new QFilter("reporttype", "=", ApplicationTypeEnum.BGMD.getIndex()));
        event.getFormShowParameter().setCustomParam("noNeedDefaultQFilter","true");
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if("model".equals(e.getProperty().getName())){
            propertyChanged_model(e);
        }
    }



    public void propertyChanged_model(PropertyChangedArgs e){
        // A missing change set, an empty change set or a null new value all empty the combo's
        // items and stop here.
        if(e.getChangeSet()==null || e.getChangeSet().length==0 || e.getChangeSet()[0].getNewValue()==null ){
            //没有选择模型 清空层级下拉项
            clearLevel();
            return;
        }
        DynamicObject model= (DynamicObject) e.getChangeSet()[0].getNewValue();
        // Cube parameters for the new model are read through the cache by its id.
        ShrekParamUtils.CubeParams cubeParams = ShrekParamUtils.getCubeParamsByCache(model.getLong("id"));
        if(cubeParams!=null && CollectionUtils.isNotEmpty(cubeParams.getLevels())){
            setStoreLevel(cubeParams.getModelId() , cubeParams.getLevels());
        }else{
            setStoreLevel(model.getLong("id"), null);
        }
    }

    private void clearLevel(){
        ComboEdit comboEdit = (ComboEdit)getControl("storelevel");
        comboEdit.setComboItems(new ArrayList<>());
    }

    private void setStoreLevel(Long modelId , Set<Integer> selLevels){
        // maxLevel stays 1 when the query returns no row or a null maximum, for example when the
        // model has no structure rows.
        int maxLevel=1;
        SqlBuilder sql = new SqlBuilder();
        // The model id is bound to the ? placeholder rather than concatenated into the SQL.
        sql.append("select max(flevel) as flevel from t_eb_structofent where fmodelid = ?",modelId);
        // try-with-resources closes the DataSet even if reading it fails.
        try (DataSet ds = DB.queryDataSet("queryEntityMaxLevel", BgBaseConstant.epm, sql)) {
            if(ds!=null && ds.hasNext()){
                Integer flevel=ds.next().getInteger("flevel");
                maxLevel= flevel==null? maxLevel : flevel;
            }
        }


        List<ComboItem> comboItems = new ArrayList<> (maxLevel);
        // The loop produces items 1 through maxLevel-1. For example, maxLevel 4 gives "1", "2" and
        // "3", and maxLevel 1 gives an empty list.
        for(int i=1,length=maxLevel ; i<length; i++){
            ComboItem comboItem = new ComboItem();
            // Each caption is formatted from a localized resource with the level number i.
            comboItem.setCaption(new LocaleString(ResManager.loadResFormat("%1级","ShrekParamPlugin_0","epm-eb-formplugin",i)));
            comboItem.setValue(String.valueOf(i));
            comboItems.add(comboItem);
        }

        ComboEdit comboEdit = (ComboEdit)getControl("storelevel");
        comboEdit.setComboItems(comboItems);
        String selValue=null;
        if (selLevels != null && !selLevels.isEmpty()) {
            // The selected levels are joined with commas, so {1, 3} becomes "1,3". Null or empty
            // levels leave selValue null, which clears the selection.
            String joined = StringUtils.join(selLevels, ',');
            if (StringUtils.isNotEmpty( joined)) {
                selValue = joined;
            }
        }
        this.getModel().setValue(STOREANDCALC, selValue);
        // Resetting the changed flag keeps this programmatic fill from marking the form as edited.
        this.getModel().setDataChanged(false);
    }

}
