/*
 * Manages the list of warning schemes stored in entity "bgc_controlwarnningscheme": it limits
 * editing to one selected row, performs enable, disable and delete itself, adds a computed column
 * naming each scheme's warning entities, and narrows rows by model. beforeDoOperation loads the
 * selected schemes, then either saves a new status or deletes the disabled ones and logs the
 * outcome. registerListener hooks beforeCreateListDataProvider so that every loaded page gets a
 * "showwarnningentity" value. setFilter builds its conditions from keys held in the page cache.
 */
package kd.epm.eb.formplugin.control.budgetwarnning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.control.ModelFilterContainerPlugin;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 预警方案列表插件
 */
public class WarnningSchemeListPlugin extends ModelFilterContainerPlugin {
	
	private static final String MODEL_CACHE = "MODEL_CACHE";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getControl("billlistap");
        // Without this listener the default provider would be used and the warning-entity column
        // would stay empty.
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    	super.beforeItemClick(evt);
    	// 只能选中一条进行编辑
        BillList billList = this.getControl("billlistap");
        // Only the "modify" item is checked; selecting zero or several rows throws, which stops
        // the click before the edit form opens.
        if ("modify".equals(evt.getItemKey()) && billList.getSelectedRows().size() != 1){
            throw new KDBizException(ResManager.loadKDString("请选择一条数据进行编辑。", "WarnningSchemeListPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
	public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // The "newEbForm" flag is set only when the app is "eb" and ModelUtil reports the new
        // mode.
        if ("eb".equals(formShowParameter.getAppId()) && ModelUtil.isNewEb()) {
        	formShowParameter.setCustomParam("newEbForm", "true");
        }
    }
    
    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // Enable writes status true and disable writes false, saving directly; this branch does
        // not cancel, so the platform operation still runs afterwards.
        if (Arrays.asList("enable", "disable").contains(formOperate.getOperateKey())) {
	    	List<Object> ids = args.getListSelectedData().stream().map(item -> item.getPrimaryKeyValue()).collect(Collectors.toList());
	        // Keys go into a Long[] array, so a selected primary key that is not a Long would
	        // raise ArrayStoreException.
	        DynamicObject[] schemes = BusinessDataServiceHelper.load(ids.toArray(new Long[0]),
	        		MetadataServiceHelper.getDataEntityType("bgc_controlwarnningscheme"));
    		for(DynamicObject scheme : schemes) {
    			scheme.set("status", "enable".equals(formOperate.getOperateKey()));
    		}
    		SaveServiceHelper.save(schemes);
    		// The log detail is the saved scheme numbers joined by commas, e.g. "S01,S02".
    		String opName = ((StatusConvert)args.getSource()).getOperateName().toString();
    		writeSuccessLog(opName, Arrays
	        		.stream(schemes).map(item -> item.getString("number")).collect(Collectors.joining(",")));
        } else if("delete".equals(formOperate.getOperateKey())) {
        	 List<Object> ids = args.getListSelectedData().stream().map(item -> item.getPrimaryKeyValue()).collect(Collectors.toList());
             DynamicObject[] schemes = BusinessDataServiceHelper.load(ids.toArray(new Long[0]),
             		MetadataServiceHelper.getDataEntityType("bgc_controlwarnningscheme"));
             
          // 返回信息
             List<String> errInfos = new ArrayList<>(schemes.length);
             List<Long> sucessObj = new ArrayList<>(schemes.length);
             for(DynamicObject scheme : schemes) {
	         	 // Enabled schemes are refused with a message; only disabled ones are queued for
	         	 // deletion.
	         	 if (scheme.getBoolean("status")) {
	         		errInfos.add(ResManager.loadResFormat("%1方案删除失败，启用的方案不允许删除。", "WarnningSchemeListPlugin_0", "epm-eb-formplugin", new Object[]{scheme.getString("number")}));
	         	 } else {
	         		sucessObj.add(scheme.getLong("id")); 
	         	 }
             }
             // When every selected scheme is enabled, nothing is deleted and the list is not
             // refreshed.
             if (sucessObj.size() > 0) {
            	 DeleteServiceHelper.delete(
                         MetadataServiceHelper.getDataEntityType("bgc_controlwarnningscheme"),
                         sucessObj.toArray());
                 this.refreshData();
            }
             if(errInfos.size() > 0) {
            	 // Counts come from the selection size, not the loaded size: 5 selected with 2
            	 // enabled gives total 5, success 3, failure 2.
            	 String title = ResManager.loadResFormat("共%1张条数据，成功%2条，失败%3条", "DimensionMateRuleListPlugin_24", "epm-eb-formplugin", 
      	   					new Object[]{args.getListSelectedData().size(), args.getListSelectedData().size() - errInfos.size(), errInfos.size()});
         	 	CommonServiceHelper.showErrorInfoFormWithTitle(getView(), errInfos,
         	 			ResManager.loadKDString("提交结果", "DimensionMateRuleListPlugin_25", "epm-eb-formplugin", new Object[0]), title);
         		writeLog(formOperate.getOperateName().toString(), title);
             } else {
            	 getView().showSuccessNotification(ResManager.loadKDString("删除成功", "WarnningSchemeListPlugin_1", "epm-eb-formplugin", new Object[0]));
            	 writeSuccessLog(formOperate.getOperateName().toString(), ResManager.loadKDString("删除成功", "WarnningSchemeListPlugin_1", "epm-eb-formplugin", new Object[0]));
             }
             // The delete branch always cancels, so the platform's own delete never repeats the
             // work done above.
             args.setCancel(true);
        }
    }
    
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    	String warnningEntityNm = "warnningentity.entity.name";
    	String warnningRange = "warnningentity.range";
    	String id = "id";
    	// 增加预警实体显示列
    	args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				// Loads the normal page first, then fetches the warning-entity entries for all of
				// its ids in one cached query.
				DynamicObjectCollection allRows = super.getData(start, limit);
				Set<Long> ids = allRows.stream().map(item -> item.getLong(id)).collect(Collectors.toSet());
				Map<Object, DynamicObject> cacheDatas = BusinessDataServiceHelper.loadFromCache("bgc_controlwarnningscheme",
						id + ",warnningentity,warnningentity.entity," + warnningEntityNm + ',' + warnningRange,
						new QFilter[] { new QFilter(id, "in", ids) });
				// Each scheme maps to its entries joined by commas, each entry written as entity
				// name, '_', then the RangeEnum name; a range text that is not numeric makes
				// Integer.parseInt throw.
				Map<Long, String> warnningEntityNms = cacheDatas.values().stream().collect(Collectors.toMap(item -> item.getLong(id), cacheData -> cacheData
						.getDynamicObjectCollection("warnningentity").stream()
						.map(entity -> entity.getString("entity.name") + '_'
								+ RangeEnum.getRangeByVal(Integer.parseInt(entity.getString("range"))).getName())
						.collect(Collectors.joining(","))));
				for(DynamicObject row : allRows) {
					// The text property is added to the row type only once; rows sharing that type
					// skip it, and a row with no cached scheme gets null.
					if(!row.getDataEntityType().getProperties().containsKey("showwarnningentity")) {
						TextProp showEntity = new TextProp();
						showEntity.setName("showwarnningentity");
						row.getDataEntityType().getProperties().add(showEntity);
					}
					row.set("showwarnningentity", warnningEntityNms.get(row.getLong(id)));
				}
				return allRows;
			}
    	});
    }

    @Override
	public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Model conditions apply only while "schemeQfilter" is cached; an empty business-model id
        // adds no condition.
        if(getPageCache().get("schemeQfilter") != null){
            if(getPageCache().get("KEY_MODEL_ID") != null){
                e.getQFilters().add(new QFilter("model.id", "=", IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"))));
            }
            Long businessModel = IDUtils.toLong(getPageCache().get("KEY_BUSMODEL_ID"));
            if(IDUtils.isNotEmptyLong(businessModel)){
                e.getQFilters().add(new QFilter("businessmodel.id", "=", businessModel));
            }
        }

        if(getPageCache().get("noneModels") != null){
            // "1 = -1" matches no row, so the list is empty whenever "noneModels" is cached.
            e.getQFilters().add(new QFilter("1", "=", -1));
        }
    }
    
    protected void refreshData(){
        BillList billList = this.getControl("billlistap");
        // Clearing the selection first keeps deleted rows from staying selected after the reload.
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public String getBizEntityNumber() {
        // Same entity key the handlers above use for loading, saving and deleting.
        return "bgc_controlwarnningscheme";
    }
}
