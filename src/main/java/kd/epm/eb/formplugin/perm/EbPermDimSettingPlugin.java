/*
 * Edits which dimensions of a model are permission-control dimensions. When the form opens, the
 * model is taken from the custom parameter or from the user's last budget selection, but only if
 * the user has root permission on it; its id is kept in the page cache, and getModelId reads it
 * from there. The entry grid is then filled from the saved configuration, or with the Entity
 * dimension if nothing is configured, after removing the dimensions that are never checked. The
 * dimensions loaded at that point are cached as the old set. On confirm, the new set is saved
 * inside one transaction and compared with the old set to update versions, delete permission
 * records and write logs. The set is then returned to the parent form and the form closes.
 */
package kd.epm.eb.formplugin.perm;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.utils.PermControlDimUtil;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.membpermlog.EbMembPermLogHelper;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.membpermlog.MembPermType;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

public class EbPermDimSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String MODEL = "model";
    private static final String BTN_NEWENTRY = "newentry";
    private static final String BTN_DELETEENTRY = "deleteentry";
    private static final String BTN_SURE = "btn_sure";
    
    private static final String ENTRYENTITY = "entryentity";
    private static final String PERCONTROLDIM = "permcontroldim";
    private static final String INITPERMDIMROWS = "initPermDimRows";
    
    /**
     * Dimension numbers that are never kept or offered as control dimensions when the model is an
     * EB model; they are stripped from loaded rows and excluded from the dimension picker.
     */
    private static final Set<String> eb_noCheckDims = new HashSet<>(Arrays.asList(
    		SysDimensionEnum.Currency.getNumber(),
    		SysDimensionEnum.Period.getNumber(),
    		SysDimensionEnum.Year.getNumber(),
    		SysDimensionEnum.InternalCompany.getNumber(),
    		SysDimensionEnum.Scenario.getNumber(),
    		SysDimensionEnum.DataType.getNumber(),
    		SysDimensionEnum.Process.getNumber()
    		));
    /**
     * The equivalent set for models that are not EB models; "BudgetPeriod" is compared literally
     * against dimension numbers.
     */
    private static final Set<String> bgmd_noCheckDims = new HashSet<>(Arrays.asList(
    		SysDimensionEnum.Currency.getNumber(),
    		SysDimensionEnum.InternalCompany.getNumber(),
    		"BudgetPeriod"
    		));

    
    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	// initModel must run first, because loadEntryData gets the model id from the page cache,
    	// which initModel fills.
    	initModel();
    	initEntry();
    }
    
    private void initEntry() {
    	loadEntryData();
    }

	/**
	 * Collects the dimension number of each entry row and skips rows whose dimension is still
	 * empty. Duplicates collapse because the result is a set, which serves both as the picker
	 * exclusion list and as the saved value.
	 */
	private Set<String> getSelectedDims() {
    	Set<String> perControlDims = new HashSet<>(16);
    	DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
    	if(CollectionUtils.isNotEmpty(entity)) {
    		for(DynamicObject dynamicObject : entity) {
    			String dimNumber = dynamicObject.getString(PERCONTROLDIM+".number");
    			if(StringUtils.isNotEmpty(dimNumber)) {
    				perControlDims.add(dimNumber);
    			}
    		}
    	}
    	return perControlDims;
	}

	private void loadEntryData() {
    	// The grid is cleared before the model check, so having no model leaves an empty grid and
    	// no new baseline is cached.
    	this.getModel().deleteEntryData(ENTRYENTITY);
    	if(IDUtils.isEmptyLong(getModelId())) {
    		return;
    	}
        List<Dimension> permControlDim = PermControlDimUtil.getPermControlDim(getModelId());
        // Example: on an EB model configured with Entity and Period, the list becomes Entity alone
        // after the filter below, because Period is in eb_noCheckDims.
        if(permControlDim.size() == 0) {
            //未配置时取默认维度：组织
            Dimension dimension = this.getIModelCacheHelper().getDimension("Entity");
            if(dimension != null) {
                permControlDim.add(dimension);
            }
        }
        
        //过滤不验权的维度
        if(permControlDim.size() > 0) {
        	// The model type decides which no-check set applies; when no cache helper exists,
        	// isModelByEB returns false and the non-EB set is used.
        	if(isModelByEB()) {
        		permControlDim.removeIf(e -> eb_noCheckDims.contains(e.getNumber()));
        	}else {
        		permControlDim.removeIf(e -> bgmd_noCheckDims.contains(e.getNumber()));
        	}
        }

        Set<String> oldPermCtrlDims = new HashSet<>(permControlDim.size());
        
        if(!permControlDim.isEmpty()) {
        	IDataModel iDataModel = this.getModel();
            // All values are set between beginInit and endInit, and the grid is redrawn once by
            // updateView afterwards.
            iDataModel.beginInit();
            int[] indexs = iDataModel.batchCreateNewEntryRow(ENTRYENTITY, permControlDim.size());
            for(int i=0 ;i<permControlDim.size() ;i++) {
            	int index = indexs[i];
            	Dimension dimension = permControlDim.get(i);
                //赋值
            	iDataModel.setValue(PERCONTROLDIM, dimension.getId(), index);
            	// Loaded rows are locked, so an existing dimension can be deleted but not swapped
            	// for another one; only rows added later stay editable.
            	getView().setEnable(Boolean.FALSE, index, new String[] {PERCONTROLDIM});
            	oldPermCtrlDims.add(dimension.getNumber());
            }
            iDataModel.endInit();
            this.getView().updateView(ENTRYENTITY);
        }
        
        // Caches the dimensions shown at load as the baseline that updateMembPermInfo compares
        // against at save time; an empty set is cached too when nothing remains after filtering.
        getOrCacheOldPermCtrlDims(oldPermCtrlDims);
	}

	private boolean isModelByEB() {
		boolean isModelByEB = false;
		IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
		if(iModelCacheHelper != null) {
			isModelByEB =  iModelCacheHelper.getModelobj().isModelByEB();
		}
		return isModelByEB;
	}

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_SURE, BTN_NEWENTRY, BTN_DELETEENTRY});
        
        // Both picker fields share this plugin as their listener, and beforeF7Select tells them
        // apart by property name.
        BasedataEdit model = (BasedataEdit)this.getControl(MODEL);
        model.addBeforeF7SelectListener(this);
        
        BasedataEdit dimension = (BasedataEdit)this.getControl(PERCONTROLDIM);
        dimension.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // For the model picker, the model filter from ModelUtil is appended to any filters the
        // control already has.
        if(MODEL.equals(key)){
	        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
	        final BasedataEdit editorView = (BasedataEdit)getControl(MODEL);
	        List<QFilter> qFilterList = editorView.getQFilters();
	        if(qFilterList==null){
	            qFilterList = new ArrayList<>();
	        }
	        qFilterList.addAll(ModelUtil.getModelFilter(this.getView(), true));
	        ListFilterParameter listFilterParameter = new ListFilterParameter(qFilterList, "shownumber");
	        showParameter.setListFilterParameter(listFilterParameter);
        }else if(PERCONTROLDIM.equals(key)) {
        	setDimFilter(e);
        }
    }

    /**
     * Throws before the picker opens if no model is chosen. Otherwise the list is limited to
     * dimensions of the current model that are neither already in the grid nor in the no-check
     * set. Example: with Entity and Account already in rows, both are hidden, along with the
     * no-check numbers. The selected set is read each time the picker opens, so it reflects the
     * current rows.
     */
    private void setDimFilter(BeforeF7SelectEvent e) {
    	if(IDUtils.isEmptyLong(getModelId())) {
    		throw new KDBizException(ResManager.loadKDString("请先选择体系。", "EbPermDimSettingPlugin_1", "epm-eb-formplugin"));
    	}
    	
    	ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
    	final BasedataEdit editorView = (BasedataEdit)getControl(PERCONTROLDIM);
    	List<QFilter> qFilterList = editorView.getQFilters();
    	if(qFilterList==null){
    		qFilterList = new ArrayList<>();
    	}
    	qFilterList.add(new QFilter("model","=", getModelId()));
    	qFilterList.add(new QFilter("number","not in", getSelectedDims()));
    	//list页面再过滤
        Set<String> noCheckDims = isModelByEB() ? eb_noCheckDims : bgmd_noCheckDims;
    	qFilterList.add(new QFilter("number","not in", noCheckDims));

    	ListFilterParameter listFilterParameter = new ListFilterParameter(qFilterList, "number");
    	showParameter.setListFilterParameter(listFilterParameter);
	}

	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String type = operate.getOperateKey();
        // The delete operation is handled here: checkDelRows deletes the row itself, or starts the
        // confirmation.
        if(BTN_DELETEENTRY.equals(type)) {
            checkDelRows();
        }
    }
    
    /**
     * Selected rows only serve to check that something is selected; the row acted on is the
     * entry's current row. A row with no dimension is deleted at once. The Entity row is refused
     * with an error. Any other row asks for confirmation under the callback id "confirmDel" when
     * permission records exist, and is deleted directly when none exist.
     */
    private void checkDelRows() {
    	EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows.length>0) {
        	int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        	
        	final DynamicObject object = (DynamicObject)this.getModel().getValue(PERCONTROLDIM, entryCurrentRowIndex);
        	String value = object!=null? object.getString("number") : null;
        	if(StringUtils.isEmpty(value)) {
        		this.getModel().deleteEntryRow(ENTRYENTITY, entryCurrentRowIndex);
        	}else {
        		if(SysDimensionEnum.Entity.getNumber().equals(value)) {//组织维度默认验权，不可删除
        			getView().showErrorNotification(ResManager.loadKDString("组织维度默认验权，不可删除", "EbPermDimSettingPlugin_2", "epm-eb-formplugin"));
        		}else {
        			if(checkIsExistPermRecord(value)) {//模型下已存在数据权限分配记录，提示是否确认删除
        				IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        				getView().showConfirm(ResManager.loadResFormat("当前维度 [%1]或关联的维度组合，已经存在数据权限授权记录，删除权限控制维度后，将不再校验该维度的数据读写等相关权限，请确认", "EbPermDimSettingPlugin_3", "epm-eb-formplugin", modelCache.getDimension(value).getName()),
	                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmDel", this));
        			}else {
        				this.delRow();
        			}
        		}
        	}
        }
    }
    
    /**
     * 判断当前维度（含关联数据维组合）是否已存在数据权限分配记录
     */
    private boolean checkIsExistPermRecord(String dimNumber) {
    	IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
    	Dimension dimension = modelCacheHelper.getDimension(dimNumber);
    	if(dimension != null) {
    		Long modelId = getModelId();
        	//查询关联数据维
        	Set<String> dimShortNumStrs = DimMembPermUtil.getRefDimShortNums(Sets.newHashSet(dimension.getId()), modelId);
        	Set<Long> mainRecordIds = MembPermRecordUtil.getMainRecordIdByDims(modelId, dimShortNumStrs, PermGroupEnum.DATA);
        	return !mainRecordIds.isEmpty();
    	}
    	return false;
	}

	@Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
    	super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // Only a Yes answer deletes; with No, the row stays. delRow reads the current row index
        // again when the callback fires.
        if("confirmDel".equals(key) && MessageBoxResult.Yes.equals(evt.getResult())) {
        	delRow();
        }
        
    }
    
    private void delRow() {
    	int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
    	this.getModel().deleteEntryRow(ENTRYENTITY, entryCurrentRowIndex);
    }

	@Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)(evt.getSource())).getKey();
        if(BTN_SURE.equals(key)) {//确定
        	dealSave();
		}
    }
    
    /**
     * With no model, nothing is saved and the form stays open.
     */
    private void dealSave() {
    	if(IDUtils.isEmptyLong(getModelId())) {//体系为空，不做处理
    		return;
    	}
    	Set<String> perControlDims = getSelectedDims();
    	
    	try(TXHandle th = TX.required("SavePermControlDim")){
        	try {
    			// The numbers are joined with "!", so {Entity, Account} is stored as
    			// "Entity!Account" or "Account!Entity", since the order of a HashSet is not fixed.
    			PermControlDimUtil.savePermControlDim(getModelId(), String.join("!", perControlDims));
    			updateMembPermInfo(perControlDims);
    		}catch(Exception e) {
    			// Any failure in the save or the permission update rolls back both together and is
    			// rethrown as a KDBizException, so the form neither returns data nor closes.
    			th.markRollback();
    			throw new KDBizException(e.getMessage());
    		}
    	}
    	this.getView().returnDataToParent(SerializationUtils.toJsonString(perControlDims));
    	this.getView().close();
    }

    //传入时缓存原权限控制维度，传入null时从缓存读取
    private Set<String> getOrCacheOldPermCtrlDims(Set<String> permCtrlDims){
        if(permCtrlDims == null){
            String cacheStr = this.getPageCache().get("OldPermCtrlDims");
            if(!isEmptyStr(cacheStr)){
                permCtrlDims = SerializationUtils.fromJsonString(cacheStr,HashSet.class);
            }else {
                permCtrlDims = new HashSet<>(16);
            }
        }else{
            this.getPageCache().put("OldPermCtrlDims",SerializationUtils.toJsonString(permCtrlDims));
        }
        return  permCtrlDims;
    }
    
    private void updateMembPermInfo(Set<String> newPermControlDims) {
        Set<String> oldPermCtrlDims = getOrCacheOldPermCtrlDims(null);

        Set<String> newAddDims = new HashSet<>(16);
        for (String dimNum : newPermControlDims) {
            // remove returns true for dimensions kept from before, so after the loop
            // oldPermCtrlDims holds only removed dimensions and newAddDims only added ones.
            // Example: old {Entity, Account} and new {Entity, Product} give removed {Account} and
            // added {Product}.
            if(!oldPermCtrlDims.remove(dimNum)){
                newAddDims.add(dimNum);
            }
        }
        // If both sets are empty, nothing is updated or logged.
        if(isNotEmptyColl(oldPermCtrlDims) || isNotEmptyColl(newAddDims)){
            StringBuilder newDimNameStr = new StringBuilder();
            StringBuilder delDimNameStr = new StringBuilder();

            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
            List<Long> toUpVerDimIds = new ArrayList<>(16);
            Set<Long> toDelRecordDimIds = new HashSet<>(16);
            Set<String> toDelRecordDimNums = new HashSet<>(16);
            // Walks the model's dimension list to turn numbers into ids and names; a number not in
            // that list is skipped silently. Added and removed dimensions both get a version
            // update, but only removed ones have their records deleted.
            for (Dimension dimension : dimensionList) {
                if(oldPermCtrlDims.contains(dimension.getNumber())){
                    toUpVerDimIds.add(dimension.getId());
                    toDelRecordDimIds.add(dimension.getId());
                    toDelRecordDimNums.add(dimension.getNumber());
                    // Each name is followed by a comma, and writeOpLog trims the trailing one.
                    delDimNameStr.append(dimension.getName()).append(',');
                }else if(newAddDims.contains(dimension.getNumber())){
                    toUpVerDimIds.add(dimension.getId());
                    newDimNameStr.append(dimension.getName()).append(',');
                }
            }

            //更新版本
            DimMembPermVerHelper.updateVer4BatDimension(toUpVerDimIds, getModelId(), true);
            if(isNotEmptyColl(toDelRecordDimIds)){
                //删除相关权限分配记录
                MembPermRecordUtil.delPermRecordByDims(getModelId(), toDelRecordDimIds, PermGroupEnum.DATA);
                EbMembPermLogHelper.addOpLog(getModelId(), null, 0L, 0L, MembPermType.DAG, "delByDimsOnPermDimSet->refDimNums:"+SerializationUtils.toJsonString(toDelRecordDimNums),MembPermOpType.DEL);
            }
            //写操作日志
			writeOpLog(newDimNameStr, delDimNameStr);
        }
    }

	/**
	 * Trims the trailing comma from each non-empty name list and picks the message for added,
	 * removed or both. allStr stays empty only if neither list got a name.
	 */
	private void writeOpLog(StringBuilder newDimNameStr, StringBuilder delDimNameStr) {
		try {
			String modelNumber = (String)this.getValue(MODEL,"shownumber");
			
			String allStr = "";
			if (newDimNameStr.length() > 0 && delDimNameStr.length() > 0) {
			    newDimNameStr.setLength(newDimNameStr.length() - 1);
			    delDimNameStr.setLength(delDimNameStr.length() - 1);
			     allStr = ResManager.loadResFormat("增加了维度“%1”，删除了维度“%2”", "EbPermDimSettingPlugin_7", "epm-eb-formplugin",
			       newDimNameStr.toString(), delDimNameStr.toString());
			} else if (newDimNameStr.length() > 0 && delDimNameStr.length() <= 0) {
			    newDimNameStr.setLength(newDimNameStr.length() - 1);
                allStr = ResManager.loadResFormat("增加了维度“%1”", "EbPermDimSettingPlugin_6", "epm-eb-formplugin",
			       newDimNameStr.toString());
			} else if (newDimNameStr.length() <= 0 && delDimNameStr.length() > 0) {
			    delDimNameStr.setLength(delDimNameStr.length() - 1);
                allStr = ResManager.loadResFormat("删除了维度“%1”", "EbPermDimSettingPlugin_8", "epm-eb-formplugin",
			       delDimNameStr.toString());
			}
			
			this.writeLog(ResManager.loadKDString("确定", "EbPermDimSettingPlugin_4", "epm-eb-formplugin"),
					ResManager.loadResFormat("对体系“%1”的授权维度%2的操作", "EbPermDimSettingPlugin_5", "epm-eb-formplugin", modelNumber, allStr));
			
		}catch(Exception e) {} //出现异常不处理
	}
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String itemKey = e.getProperty().getName();
        if(MODEL.equals(itemKey)){
            // Only the first change set is read.
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if(newValue!=null){
                // The new model id goes into the page cache, which getModelId uses.
                this.getView().getPageCache().put(MODEL, newValue.getString("id"));

                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),getModelId());
            }else{
                this.getView().getPageCache().remove(MODEL);
            }
            // Reloading the grid also recaches the baseline for the new model, so a save compares
            // against that model's configuration.
            initEntry();//刷新数据维度
        }
    }
    
    @Override
    public Long getModelId() {
        // The id comes from the page cache, not from the model field, so it is empty until
        // initModel or propertyChanged stores it.
        return IDUtils.toLong(this.getView().getPageCache().get(MODEL));
    }
    
    private void initModel() {
    	// The model field is always disabled, so the model comes only from the parameter or the
    	// saved selection.
    	this.getView().setEnable(Boolean.valueOf(false), new String[]{MODEL});
        Long modelId = (Long) getCustomFormParam("modelId");
        if (isEmpty(modelId)) {
            UserSelectModel bgmd = UserSelectServiceHelperNew.getUserSelect(UserUtils.getUserId(), "id,model,application,entity,period,currency,modifier,onlymodel,formid,date,version,bizmodel,modeltype", ApplicationTypeEnum.BGMD, this.getView());
            if (null != bgmd) {
            	modelId = bgmd.getModel();
            }
        }
        // Without a model id or root permission, the page cache stays empty and the user sees a
        // tip instead; the grid then loads empty.
        if (IDUtils.isNotNull(modelId) && ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), modelId)) {
        	this.getModel().setValue(MODEL, modelId);
        	this.getView().getPageCache().put(MODEL, modelId.toString());
        }else {
    		getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "EbPermDimSettingPlugin_1", "epm-eb-formplugin"));
        }
    }
    
}
