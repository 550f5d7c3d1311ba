/*
 * Backs a dialog that lists the cells pasted into a float area of a report, one entry row per
 * paste info, and lets the user set a deal code for each row. Code 1 creates a new dimension
 * member from the pasted text, code 2 picks an existing member through an F7 form, and code 3
 * drops the cell from the result. On OK the plugin validates the rows, batch-creates members and
 * writes the chosen property values to t_eb_memberpropertyvalue. It then returns the serialized
 * paste infos to the parent view. The paste-info list is cached in a field per request and written
 * back to the page cache after every edit, so later requests see the changes. Property combos
 * attribute1..attribute10 are set up from the first paste info before rows exist, and the rest of
 * the plugin reads their count from the page cache.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.utils.MemberAddServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.tree.Recorder;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.PluginInitHelper;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.model.utils.DimMemberNumberUtil;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Also listens to entry-row clicks, so the clicked row index is already stored in the page cache
 * when the selectexist button is pressed.
 */
public class FloatPasteCheckPlugin extends AbstractFormPlugin implements RowClickEventListener {
	public static final String ATTRIBUTE = "attribute";
	/**
	 * Page cache key holding the comma-joined keys of the property combos that received items,
	 * e.g. "attribute1,attribute2"; validProperty reads it.
	 */
	public static final String CACHHE_ATTRIBUTE = "cache_attribute";
	/**
	 * Page cache key holding how many property combos were configured; combo columns from that
	 * count up to the tenth are hidden.
	 */
	public static final String ATTRIBUTE_NUM = "attributeNum";
	/**
	 * Loaded lazily by getPasteInfos; changes are persisted across requests only through
	 * cachePasteInfos.
	 */
	private List<FloatPasteInfo> floatPasteInfos;
	private IEbSpreadManager ebSpreadManager;

	/**
	 * Replaced by MemberAddServiceHelper.threadLocalId after a batch add, and cleared right after
	 * its value is read.
	 */
	private static ThreadLocal<List<Long>> threadLocalId = new ThreadLocal<>();
	/**
	 * IDs read back after the batch member add; insertAttribute uses them as the fid of each
	 * property-value row.
	 */
	private List<Long> attributeIds;
	/**
	 * Lazily filled from the "modelid" show parameter by getModelId, unless set through
	 * setModelId.
	 */
	Long modelId;
	private IModelCacheHelper modelCacheHelper;


	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The buttons and the selectexist field all route to click; the row listener records the
		// current row for selectexist.
		this.addClickListeners("btn_cancel","btn_ok","selectexist");
		this.getEntryGrid().addRowClickListener(this);

	}


	@Override
	public void afterCreateNewData(EventObject e) {
		// Builds one entry row per paste info, in list order, which later code relies on when it
		// uses a row index as a list index.
		List<FloatPasteInfo> floatPasteInfos = getPasteInfos();

		if(floatPasteInfos!=null && floatPasteInfos.size()>0 ){
			// Column keys here must follow the same order as the values passed to each addRow
			// call.
			TableValueSetter tableValueSetter =new TableValueSetter("cell","pastvalue","result","deal","selectexist","parent");
			// Runs before the rows are created and stores ATTRIBUTE_NUM, which afterBindData needs
			// to decide which combo columns to hide.
			setAttribute(floatPasteInfos);
			for(FloatPasteInfo floatPasteInfo : floatPasteInfos){
				//设置已选择的值回显
				if(2==floatPasteInfo.getDeal() && floatPasteInfo.getName()!=null && floatPasteInfo.getNumber()!=null){
					tableValueSetter.addRow(floatPasteInfo.getPosition(),floatPasteInfo.getPasteValue(),
							floatPasteInfo.getCheckResult(),floatPasteInfo.getDeal()
							,floatPasteInfo.getName() + " " + floatPasteInfo.getNumber(),floatPasteInfo.getParentNumber());
				}else{
					tableValueSetter.addRow(floatPasteInfo.getPosition(),floatPasteInfo.getPasteValue(),
							floatPasteInfo.getCheckResult(),floatPasteInfo.getDeal()
							,null,floatPasteInfo.getParentNumber());
				}
			}
			((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity",tableValueSetter);
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		List<FloatPasteInfo> floatPasteInfos = getPasteInfos();
		if(floatPasteInfos!=null && floatPasteInfos.size()>0){
			// Relabels the pastvalue column, because the pasted text is used as the name of any
			// member that gets created.
			TextEdit edit = (TextEdit)this.getView().getControl("pastvalue");
			LocaleString localeString=new LocaleString(ResManager.loadKDString("新增成员名称","FloatPasteCheckPlugin_9","epm-eb-formplugin"));
			edit.setCaption(localeString);

			//默认不显示的字段
			int num=0;
			String s = this.getPageCache().get(ATTRIBUTE_NUM);
			if(StringUtils.isNotEmpty(s)){
				num=Integer.parseInt(s);
			}

			// With num = 3, attribute4..attribute10 are hidden; when no count was cached, num
			// stays 0 and all ten are hidden.
			for (int j = num; j < 10; j++) {
				this.getView().setVisible(false, new String[]{ATTRIBUTE+(j+1)});
			}

			if(floatPasteInfos.size()>0){
				//设置是否可编辑
				for(int i=0;i<floatPasteInfos.size();i++){
					// Only deal-2 rows may open the member picker; index i is both the row and the
					// list index, since rows were added in list order.
					this.getView().setEnable(floatPasteInfos.get(i).getDeal()==2 ,i, new String[]{"selectexist"});
				}
			}

		}

	}

	/**
	 * Uses the first paste info for dimension, view and parent, and configures combos only for
	 * properties that belong to the parent's dimension and are also listed for the paste area. A
	 * property with no values is skipped without taking a combo slot.
	 */
	private void setAttribute(List<FloatPasteInfo> floatPasteInfos){
		FloatPasteInfo floatPaste = floatPasteInfos.get(0);
		String dimnumber = floatPaste.getDimNumber();
		String parentNumber=floatPaste.getParentNumber();
		// Returning here leaves ATTRIBUTE_NUM unset, so afterBindData hides all ten combo columns.
		if( (!StringUtils.isNotEmpty(dimnumber)) || (!StringUtils.isNotEmpty(parentNumber)) ){
			return;
		}

		Member parentMember = getModelCacheHelper().getMember(dimnumber, floatPaste.getViewId(), parentNumber);
		if(parentMember == null){
			return;
		}

		DynamicObjectCollection properties = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertys(getModelId(), parentMember.getDimension().getId(), "id,number,name");
		if(properties==null || properties.size() <= 0){
			return;
		}

		List<PropertyObj> areaPro = getAreaPro(floatPasteInfos.get(0), dimnumber);
		if(areaPro == null || areaPro.size() <= 0){
			return;
		}
		Set<Long> proIdSet = areaPro.stream().map(x -> x.getId()).collect(Collectors.toSet());

		int i = 1;
		StringBuilder sb = new StringBuilder();
		for(DynamicObject property : properties){
			// Property ids come back as strings and are parsed to match the Long ids of the area's
			// property list.
			if(!proIdSet.contains(Long.parseLong(property.getString("id")))){continue;}
			DynamicObjectCollection dynamicObjects = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertyValuie(Long.parseLong(property.getString("id")), "id,number,name");
			if(dynamicObjects.size() <= 0){
				continue;
			}
			ComboEdit control = (ComboEdit)this.getControl(ATTRIBUTE + i);
			// For two qualifying properties this yields "attribute1,attribute2", and ATTRIBUTE_NUM
			// becomes 2.
			sb.append(ATTRIBUTE).append(i).append(",");
			List<ComboItem> items = new ArrayList<>();
			for(DynamicObject dynamicObject : dynamicObjects){
				// Each combo value is the property-value id as a string; insertAttribute parses it
				// back with Long.valueOf.
				items.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.get("id").toString()));
			}
			control.setMustInput(true);
			control.setComboItems(items);
			control.setComboInputable(true);
			control.setCaption(new LocaleString(property.getString("name")));
			i++;
		}
		if(sb.length() > 0){
			sb.deleteCharAt(sb.length() - 1);
			this.getPageCache().put(CACHHE_ATTRIBUTE, sb.toString());
		}

		// i - 1 because i always points at the next free combo slot.
		this.getPageCache().put(ATTRIBUTE_NUM, String.valueOf(i - 1));
	}

	/**
	 * 根据粘贴信息所在区域获取维度的属性列表
	 */
	private List<PropertyObj> getAreaPro(FloatPasteInfo floatPasteInfo, String dimNumber) {
		// An area matches when the start cell before the colon equals the paste info's area index,
		// e.g. range "B3:F10" matches area index "B3"; ranges without a colon are skipped. Returns
		// null when no area matches.
		if(floatPasteInfo == null){return null;}
		List<IMultiAreaSetting> areaRanges = this.getFixReportProcess().getTemplateModel().getAreaRanges();
		for(IMultiAreaSetting areaRange : areaRanges){
			String[] split = areaRange.getAreaRange().split(":");
			if(split.length > 1 && split[0].equals(floatPasteInfo.getAreaIndex())){
				return areaRange.getDimPropertys().get(dimNumber);
			}
		}
		return null;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// The "closed" flag is set by the OK and confirm paths, so those closes pass; any other
		// close is cancelled and the user is asked first.
		if (this.getPageCache().get("closed") != null) {
			return;
		}
		ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close", this);
		//确认是否关闭页面
		this.getView().showConfirm(ResManager.loadKDString("取消将不会对这些单元格做任何处理，是否确认取消？","FloatPasteCheckPlugin_0","epm-eb-formplugin",new Object[0]),  MessageBoxOptions.YesNo, confirmCallBackListener);
		//拦截
		e.setCancel(true);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String key = evt.getCallBackId();
		// The flag must be set before close(), because close() re-enters beforeClosed, which would
		// otherwise ask again.
		if ("close".equals(key) && MessageBoxResult.Yes == evt.getResult()) {
			this.getPageCache().put("closed", "true");
			this.getView().close();
		}
	}

	/**
	 * 主子模型管控处理
	 *
	 */
	private void mainSubModelCheck(){
		// Checks only the parent of the first paste info; the exception stops the OK handling
		// before any other validation runs.
		List<FloatPasteInfo> pasteInfoList = this.getPasteInfos();
		if(CollectionUtils.isNotEmpty(pasteInfoList)){
			String parentNumber=pasteInfoList.get(0).getParentNumber();
			String dimNumber=pasteInfoList.get(0).getDimNumber();
			Long viewId=pasteInfoList.get(0).getViewId();
			Member member = getModelCacheHelper().getMember(dimNumber,viewId, parentNumber);
			if(member!=null){
				boolean b = BgmdMainSubControlHelper.getInstance().validateDimControl(this.getModelId(), dimNumber,IDUtils.toLong(member.getId()));
				if(b){
					throw new KDBizException(ResManager.loadKDString("当前成员主体系设置管控策略为非明细不允许新增下级。","MainSubModel_29","epm-eb-formplugin",new Object[0]));
				}
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		switch (key){
			// Order on OK: main/sub-model control, required properties, per-row checks, then
			// member creation; data is returned and the page closed only when creation gives a
			// non-null result.
			case "btn_ok":
				mainSubModelCheck();
				if(!validProperty()){
					this.getView().showErrorNotification(ResManager.loadKDString("维度成员属性需必填。","FloatPasteCheckPlugin_11", "epm-eb-formplugin",new Object[0]));
					return ;
				}
				if(this.checkPasteInfosCorrect()){
					String pasteInfos = this.checkAddNewDimnums();
					if(pasteInfos != null){
						this.getView().returnDataToParent(pasteInfos);
						this.getPageCache().put("closed", "true");
						this.getView().close();
					}
				}
				break;
			case "btn_cancel":
				// Closing without the "closed" flag goes through the confirmation in beforeClosed.
				this.getView().close();
				break;
			case "selectexist":
				// Set by entryRowClick; when no row was clicked yet, nothing happens.
				String currentIndexRow = this.getPageCache().get("currentIndexRow");
				if(currentIndexRow != null){
					int row = Integer.parseInt(currentIndexRow);
					if(row < 0 || this.getPasteInfos()== null || row >= this.getPasteInfos().size()){
						return;
					}
					FloatPasteInfo floatPasteInfo = this.getPasteInfos().get(row);
					if(floatPasteInfo.getDeal() == 2){
						// A position such as "C5" becomes a point whose y is passed as the row and
						// x as the column.
						Point point = ExcelUtils.pos2Point(floatPasteInfo.getPosition());
						AreaInfo areaInfo = getEbSpreadManager().getAreaInfoByRowCol(point.y, point.x);
						// The row's pasted value and current selection are placed in this view's
						// page cache before the F7 form opens.
						this.getView().getPageCache().put("pasteValue",floatPasteInfo.getPasteValue());
						this.getView().getPageCache().put("selectedId",floatPasteInfo.getSelectedId()==null? null:floatPasteInfo.getSelectedId()+"");
						getFixReportProcess().openF7Form(areaInfo,false,this.getView());
					}
				}
				break;
			default:
				// Any other control key registered here throws.
				throw new IllegalStateException("Unexpected value: " + key);
		}
	}

	/**
	 * For each row whose deal value is "1", every combo listed under CACHHE_ATTRIBUTE must have a
	 * value; the first empty one makes the result false. Rows with other deal values are not
	 * checked.
	 */
	private boolean validProperty(){
		int rowCount = this.getModel().getEntryRowCount("entryentity");
		for (int i = 0; i < rowCount; i++) {
			String deal =(String) this.getModel().getValue("deal", i);
			if(StringUtils.isNotEmpty(deal) && "1".equals(deal)){
				String attributes = this.getPageCache().get(CACHHE_ATTRIBUTE);
				if(StringUtils.isNotEmpty(attributes)){
					String[] split = attributes.split(",");
					for (String attribute : split){
						Object value = this.getModel().getValue(attribute, i);
						if(value == null){
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * 获取模型ID
	 *
	 * @return
	 */
	@Override
	public Long getModelId() {
		// Read once from the show parameter and then reused.
		if (this.modelId == null) {
			this.modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelid");
		}
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}


	/** 新增维度成员, 返回floatpasteinfos的序列化串  */
	private String checkAddNewDimnums(){
		// Removes deal-3 infos from the list itself, so they are absent from the returned
		// serialized string. It groups deal-1 infos by dimension number, and leaves deal-2 infos
		// in the list untouched. Example: deals [1,2,3,1] on dims A, A, A, B give groups
		// {A:[first], B:[last]}, and the returned list holds 3 entries.
		List<FloatPasteInfo> floatPasteInfos = getPasteInfos();
		Iterator<FloatPasteInfo> infoIterator = floatPasteInfos.iterator();
		Map<String, List<FloatPasteInfo>> dimfloatinfos = new HashMap<>(16);
		while (infoIterator.hasNext()){
			FloatPasteInfo floatPasteInfo = infoIterator.next();
			if(floatPasteInfo.getDeal() == 3){
				infoIterator.remove();
				continue;
			}else if(floatPasteInfo.getDeal() != 1){
				continue;
			}
			List<FloatPasteInfo> tempinfos = dimfloatinfos.get(floatPasteInfo.getDimNumber());
			if(tempinfos == null){
				tempinfos = new ArrayList<>(16);
				dimfloatinfos.put(floatPasteInfo.getDimNumber(),tempinfos);
			}
			tempinfos.add(floatPasteInfo);
		}

		for(Map.Entry<String, List<FloatPasteInfo>> stringListEntry : dimfloatinfos.entrySet()){
			try {
				newDimMember(stringListEntry.getValue());
				// "checkresult" is set by newDimMember when the add-child business check fails;
				// returning null keeps the dialog open. A change of deal clears it.
				if(this.getPageCache().get("checkresult") == null){
					insertAttribute(stringListEntry);
				}else {
					return null;
				}
			}catch (Exception e){
				// Any failure during creation or property insert is rethrown as a business
				// exception carrying its message.
				throw new KDBizException(ThrowableHelper.getMessage(e));
			}
		}

		return ObjectSerialUtil.toByteSerialized(floatPasteInfos);
	}

	/**
	 * Matches each info to the entry row whose cell equals its position, falling back to index i
	 * when no row matches. It then reads combos attribute1..attributeN from that row. Example: N =
	 * 2, attribute1 = "101", attribute2 empty gives one row {attributeIds[i], 101, 1, ids[0]}.
	 */
	private void insertAttribute(Map.Entry<String, List<FloatPasteInfo>> stringListEntry){
		//获取属性行数据
		int size =stringListEntry.getValue().size();
		//判断是否有属性
		int num=0;
		String s = this.getPageCache().get(ATTRIBUTE_NUM);
		if(StringUtils.isNotEmpty(s)){
			num=Integer.parseInt(s);
		}

		if(num < 1){
			return ;
		}
		Integer attributeNum=num;
		List<Object[]> paramsUserList = new ArrayList<>();
		List<FloatPasteInfo> infos = stringListEntry.getValue();
		int rowCount = this.getModel().getEntryRowCount("entryentity");
		for (int i = 0; i < size; i++) {
			int row = i;
			for (int r = 0; r < rowCount; r++) {
				if (Objects.equals(infos.get(i).getPosition(), this.getModel().getValue("cell", r))) {
					row = r;
					break;
				}
			}
			// One global id is generated per combo slot for each info, including slots left empty.
			long[] ids = GlobalIdUtil.genGlobalLongIds(attributeNum);
			for (int j = 1; j <= attributeNum; j++) {
				Object attribute = this.getModel().getValue("attribute"+j,row);
				//如果没选
				if(attribute==null || "".equals(attribute.toString())){
					continue;
				}

				Long propertyValueId=Long.valueOf(attribute.toString());
				// The sequence is the combo's slot number, so attribute2 is stored with seq 2.
				Long seq=(long)j;

				Object[] params = new Object[4];
				params[0] = attributeIds.get(i);
				params[1] =propertyValueId;
				params[2] = seq;
				params[3]=ids[j-1];
				paramsUserList.add(params);
			}
		}

		String sql = "INSERT into t_eb_memberpropertyvalue(fid,fpropertyvalueid,fseq,fentryid)  values (?,?,?,?)";
		if(!CollectionUtils.isEmpty(paramsUserList)){
			// Batch insert on the "epm" route, skipped when no combo had a value.
			DB.executeBatch(new DBRoute("epm"), sql, paramsUserList);
		}
	}

	/**
	 * Resolves each info's parent member, checks it is enabled and passes the add-child business
	 * check, and assigns a number. It then batch-adds the children grouped by parent object and
	 * reads the new member ids back from the helper's thread local.
	 */
	public void newDimMember(List<FloatPasteInfo> floatPasteInfos){
		if(floatPasteInfos == null || floatPasteInfos.size() == 0)
			return;

		// Shared by all getNumberByShortNumber calls in this group, so generated numbers do not
		// repeat within one batch.
		Recorder<Integer> maxnum = new Recorder<>(0);
		//获取已存在的数据中的最大值
		getMaxDimMemNumber(floatPasteInfos, maxnum);
		Map<Long, DynamicObject> parentObjects = new HashMap<Long, DynamicObject>(16);
		Map<Long, DynamicObject> viewMaps =new HashMap<Long, DynamicObject>(16) ;
		Map<DynamicObject, List<String[]>> parentChilds = new HashMap<>(16);
		IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
		for(FloatPasteInfo floatPasteInfo : floatPasteInfos){
			String dimnumber = floatPasteInfo.getDimNumber();
			String parentNumber = floatPasteInfo.getParentNumber();
			Member parentMember = modelCacheHelper.getMember(dimnumber,floatPasteInfo.getViewId(), parentNumber);
			// Each parent is loaded once; a view whose source is "1" loads from the dimension's
			// member tree entity, otherwise from the eb_viewmember row for that view and member.
			DynamicObject parent = parentObjects.computeIfAbsent(parentMember.getId(), f->{
				// Views are cached too, so several parents under the same view load it once.
				DynamicObject view = viewMaps.computeIfAbsent(floatPasteInfo.getViewId(), v-> {
								return BusinessDataServiceHelper.loadSingleFromCache(floatPasteInfo.getViewId(), "eb_dimensionview", "id,number,source");
						}
				);
				if(Objects.nonNull(view)
						&& "1".equals(view.getString("source"))){
					return BusinessDataServiceHelper.loadSingleFromCache(parentMember.getId(), SysDimensionEnum.getMemberTreemodelByNumber(dimnumber));
				}else {
					return BusinessDataServiceHelper.loadSingleFromCache("eb_viewmember",
							new QFilter[]{new QFilter("view", "=", floatPasteInfo.getViewId()),
									new QFilter("memberid", "=", parentMember.getId())
							});
				}
			});

			// A disabled parent aborts the whole creation with its number in the message.
			if(parent.getBoolean("disable")){
				throw new KDBizException(ResManager.loadResFormat("新增成员的上级-%1已经禁用，不允许新增成员。","FloatPasteCheckPlugin_10","epm-eb-formplugin",new Object[]{parent.getString("number")}));
			}
			//biz校验
			if(this.getView() != null){
				DimManagerInfo dimInfo = ActionFactory.buildDim(this.getModelId(), parentMember.getDimension().getId(), parentMember.getId());
				IAction action = ActionFactory.getAction(DimMembActionEnum.ADDCHILD, this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
				// When the action's pre-check fails, the group stops before any member is added
				// and "checkresult" tells checkAddNewDimnums to return null.
				action.beforeAction();
				if(!action.isBeforeAction()){
					this.getPageCache().put("checkresult", "false");
					return;
				}
			}

			// Keyed by the loaded object; infos with the same parent share one list because
			// parentObjects returns the same instance.
			List<String[]> childNumsAndNames = parentChilds.computeIfAbsent(parent, f -> new ArrayList<>(16));
			// A numbering rule of the dimension takes precedence; only when it yields nothing is
			// the short-number sequence used.
			String number = DimMemberNumberUtil.getCodeNumber(modelCacheHelper, dimnumber, parent, false);
			if(StringUtils.isEmpty(number)){
				number = getNumberByShortNumber(parentMember.getDimension().getShortNumber(), maxnum,parentMember.getDimension().getId(), dimnumber);
			}else{
				String msg= DimMemberNumberUtil.doCheck(number);
				if(msg!=null){
					throw new KDBizException(msg);
				}
			}
			floatPasteInfo.setNumber(number);
			childNumsAndNames.add(new String[]{floatPasteInfo.getNumber(), floatPasteInfo.getPasteValue()});
		}


		//批量新增成员并取回新增成员的ID
		if(parentChilds.size() >0){
			// Children are added for all parents in one call.
			MemberAddServiceHelper.getInstance().batchAddMembers(parentChilds,this.getModelId());
			try {
				threadLocalId=MemberAddServiceHelper.threadLocalId;
				attributeIds= threadLocalId.get();
			}finally {
				// The thread-local value is removed even if reading it fails, so the thread does
				// not carry ids into later requests.
				if(threadLocalId != null){
					threadLocalId.remove();
				}
			}
		}

		return ;
	}

	/** 用于在系统自动生成的shortnumber后面 加一个递增数字  */
	private String getNumberByShortNumber(String shortnumber, Recorder<Integer> maxnum, Long dimid, String dimnumber) {
		// Pads the counter to six digits: short number "DIM" and record 42 give "DIM000042";
		// counters of seven or more digits stay unpadded.
		String ss = String.valueOf(maxnum.getRecord());
		for(int begin = ss.length(); begin<6; begin++){
			ss = "0" + ss;
		}
		String number = shortnumber + ss;

		// Steps the counter past numbers already stored, e.g. record 42 taken and 43 free returns
		// "DIM000043".
		while(checkNumberExist(dimid, dimnumber, number)){
			int record = maxnum.getRecord();
			record ++;
			maxnum.setRecord(record);
			ss = String.valueOf(maxnum.getRecord());
			for(int begin = ss.length(); begin<6; begin++){
				ss = "0" + ss;
			}
			number = shortnumber + ss;
		}

		// Advances once more so the next call starts after the returned number; in the example
		// above the record ends at 44.
		int record = maxnum.getRecord();
		record ++;
		maxnum.setRecord(record);

		return number;
	}

	/** 根据  维度，维度树模型，成员编码 查看数据表中是否已经存在该数 */
	private boolean checkNumberExist(Long dimid, String dimnumber, String number) {
		// Looks in the dimension's member tree entity for a row with the same dimension id and
		// number.
		String memtree = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
		QFilter qFilter01 =new QFilter("dimension","=",dimid);
		QFilter qFilter02 =new QFilter("number","=",number);
		return QueryServiceHelper.exists(memtree, new QFilter[]{qFilter01,qFilter02});
	}

	/** 取维度成员中以维度简码开头的最大编码号  */
	private void getMaxDimMemNumber(List<FloatPasteInfo> floatPasteInfos, Recorder<Integer> maxnum) {
		// Uses the members of the first info's dimension and its short number as prefix.
		List<Member> members = getModelCacheHelper().getMembers(floatPasteInfos.get(0).getDimNumber());
		String shortnumber = members.get(0).getDimension().getShortNumber();
		int max = 0;
		for (Member member : members) {
			if (!member.getNumber().startsWith(shortnumber)) {
				continue;
			}

			// A suffix that is not an integer, e.g. "DIMX", throws in parseInt and is ignored by
			// the empty catch.
			String temp_maxnum = member.getNumber().substring(member.getDimension().getShortNumber().length());
			try {
				max = Math.max(max, Integer.parseInt(temp_maxnum));
			} catch (Exception e) {
			}
		}

		// Members DIM000007 and DIM000012 give max 12 and a starting record of 13; with no
		// prefixed members the record starts at 1.
		max++;
		maxnum.setRecord(max);
	}

	/**
	 * 确定按钮时，检查是否强制选择/新增成员
	 * @return {@link boolean}
	 */
	private boolean checkPasteInfosCorrect(){
		// Collects every problem into one message, a line per cell. Deal 2 without a chosen member
		// fails, and so does deal 1 on a system dimension, without a parent, or with a pasted name
		// longer than 50 characters.
		StringBuilder sb =new StringBuilder();
		// Any dimension whose number belongs to SysDimensionEnum counts as a system dimension and
		// cannot take auto-created members.
		Set<String> sysDims = Arrays.stream(SysDimensionEnum.values()).map(e -> e.getNumber()).collect(Collectors.toSet());
		for(FloatPasteInfo pasteInfo : this.getPasteInfos()){
			if(pasteInfo.getDeal() == 2 && StringUtils.isEmpty(pasteInfo.getNumber())){
				sb.append(ResManager.loadKDString("单元格：","FloatPasteCheckPlugin_1","epm-eb-formplugin",new Object[0]))
						.append(pasteInfo.getPosition())
						.append(ResManager.loadKDString(" 需要选择一个已存在的成员。","FloatPasteCheckPlugin_2","epm-eb-formplugin",new Object[0]))
						.append("\r\n");
			}
			if(pasteInfo.getDeal() == 1){
				if(sysDims.contains(pasteInfo.getDimNumber())){
					sb.append(ResManager.loadKDString("单元格：","FloatPasteCheckPlugin_1","epm-eb-formplugin",new Object[0])).append(pasteInfo.getPosition())
							.append(ResManager.loadKDString(" 只有自定义维度支持自动新增成员并填充。","FloatPasteCheckPlugin_3","epm-eb-formplugin",new Object[0])).append("\r\n");
				}else{
					if(pasteInfo.getParentNumber() == null){
						sb.append(ResManager.loadKDString("单元格：","FloatPasteCheckPlugin_1","epm-eb-formplugin",new Object[0])).append(pasteInfo.getPosition())
								.append(ResManager.loadKDString(" 自动新增成员并填充未设置新增成员上级。","FloatPasteCheckPlugin_4","epm-eb-formplugin",new Object[0])).append("\r\n");
						// Skips the length check for this cell, since it already has an error.
						continue;
					}
					if(pasteInfo.getPasteValue() != null && pasteInfo.getPasteValue().length() > 50){
						sb.append(ResManager.loadKDString("单元格：","FloatPasteCheckPlugin_1","epm-eb-formplugin",new Object[0]))
								.append(pasteInfo.getPosition())
								.append(ResManager.loadResFormat("名称长度超长，不能大于%1。", "FloatPasteCheckPlugin_12",
										"epm-eb-formplugin",new Object[]{"50"}))
								.append("\r\n");
					}
				}
			}
		}

		if(sb.length() > 0){
			// Shows all problems at once and blocks OK.
			this.getView().showMessage(sb.toString());
			return false;
		}else{
			return true;
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Stored for the selectexist button in click.
		int row = evt.getRow();
		this.getPageCache().put("currentIndexRow", String.valueOf(row));
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The changed row comes from the grid's entry state "row". Every change keeps the paste
		// info and the grid in step, then re-caches the list.
		String key = e.getProperty().getName();
		switch (key){
			case "deal":
				//如果操作发生变化
				this.getPageCache().remove("checkresult");
				int entryrow = Integer.parseInt(String.valueOf(this.getEntryGrid().getEntryState().get("row")));
				String newValue = String.valueOf(e.getChangeSet()[0].getNewValue());
				this.getView().setEnable("2".equals(newValue),entryrow, new String[]{"selectexist"});
				this.getPasteInfos().get(entryrow).setDeal(Integer.parseInt(newValue));
				// Leaving deal 2 clears the chosen member both in the paste info and in the
				// displayed selectexist cell.
				if(!"2".equals(newValue)){
					this.getPasteInfos().get(entryrow).setNumber(null);
					this.getPasteInfos().get(entryrow).setSelectedId(null);
					//修改数据模型值
					this.getModel().setValue("selectexist", "",entryrow);
				}
				//如果不是自动创建, 不显示属性值录入列表
				if(!"1".equals(newValue)){
					// Hides the property combo columns for the grid; with deal "1" the first
					// ATTRIBUTE_NUM columns are shown again below.
					for (int i = 1; i <= 10; i++) {
						this.getView().setVisible(false, new String[]{ATTRIBUTE + i});
					}
				}
				//如果是自动创建，显示已设置的属性字段
				int num=0;
				String s = this.getPageCache().get(ATTRIBUTE_NUM);
				if(StringUtils.isNotEmpty(s)){
					num=Integer.parseInt(s);
				}
				if("1".equals(newValue) && num > 0){
					for (int i = 1; i <= num; i++) {
						this.getView().setVisible(true, new String[]{ATTRIBUTE + i});
					}
				}

				cachePasteInfos();
				break;
			case "selectexist":
				String newSelectexist = String.valueOf(e.getChangeSet()[0].getNewValue());
				// An emptied selectexist cell drops the stored member number and id for that row.
				if(StringUtils.isEmpty(newSelectexist)){
					int selectExistRow = Integer.parseInt(String.valueOf(this.getEntryGrid().getEntryState().get("row")));
					this.getPasteInfos().get(selectExistRow).setNumber(null);
					this.getPasteInfos().get(selectExistRow).setSelectedId(null);
					cachePasteInfos();
				}
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		switch (key){
			case "cellF7":
				Object returndata = closedCallBackEvent.getReturnData();
				if(returndata == null){
					return;
				}
				ListSelectedRowCollection rows = (ListSelectedRowCollection)returndata;
				if(rows.size() == 0){
					return;
				}
				int entryrow = Integer.parseInt(String.valueOf(this.getEntryGrid().getEntryState().get("row")));
				FloatPasteInfo floatPasteInfo = this.getPasteInfos().get(entryrow);
				Long id = Long.valueOf(rows.get(0).getPrimaryKeyValue()+"");
				// Looks up the id in the model cache for the row's dimension; an id outside that
				// dimension is rejected below.
				Member member = getModelCacheHelper().getMember(floatPasteInfo.getDimNumber(), id);
				if(member == null){
					throw new KDBizException(ResManager.loadKDString("所选成员在对应维度中不存在。","FloatPasteCheckPlugin_5","epm-eb-formplugin",new Object[0]));
				}
				floatPasteInfo.setSelectedId(id);
				floatPasteInfo.setNumber(member.getNumber());
				//修改数据模型值
				this.getModel().setValue("selectexist", member.getName() + " " + member.getNumber(), entryrow);
				cachePasteInfos();
				break;
		}
	}

	/**
	 * Created once per request from the "modelid" show parameter; setModelCacheHelper can supply
	 * one directly.
	 */
	private IModelCacheHelper getModelCacheHelper() {
		if(modelCacheHelper == null){
			Long modelid = (Long)this.getView().getFormShowParameter().getCustomParam("modelid");
			modelCacheHelper = ModelCacheContext.getOrCreate(modelid);
		}
		return modelCacheHelper;
	}

	public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
		this.modelCacheHelper = modelCacheHelper;
	}

	/**
	 * Prefers the page cache over the show parameter, so edits saved by cachePasteInfos in earlier
	 * requests win over the original list.
	 */
	private List<FloatPasteInfo> getPasteInfos(){
		if(floatPasteInfos != null)
			return floatPasteInfos;
		String info = this.getPageCache().get("floatPasteInfos");
		if(StringUtils.isEmpty(info)){
			info = (String)this.getView().getFormShowParameter().getCustomParam("floatPasteInfos");
		}
		if(StringUtils.isEmpty(info)){
			// Neither source has data, so the dialog cannot work and must be reopened.
			throw new KDBizException(ResManager.loadKDString("传参失败，请关闭当前页面并重新填充浮动区域。","FloatPasteCheckPlugin_6","epm-eb-formplugin",new Object[0]));
		}
		floatPasteInfos = (List<FloatPasteInfo>)ObjectSerialUtil.deSerializedBytes(info);
		return floatPasteInfos;
	}

	/**
	 * Does nothing before the list is loaded, since there is nothing newer than the cached copy.
	 */
	private void cachePasteInfos(){
		if(floatPasteInfos == null)
			return ;
		this.getPageCache().put("floatPasteInfos", ObjectSerialUtil.toByteSerialized(floatPasteInfos));
	}

	private IEbSpreadManager getEbSpreadManager(){
		if(ebSpreadManager != null)
			return ebSpreadManager;
		FixReportProcess fixReportProcess = this.getFixReportProcess();
		// A differing "reportVersion" means the parent report was switched or refreshed after this
		// dialog opened, so cell positions may no longer apply.
		if(!fixReportProcess.getReportVersion().equals(this.getView().getFormShowParameter().getCustomParam("reportVersion"))){
			throw new KDBizException(ResManager.loadKDString("父页面已经切换过报表，或者刷新过报表，请关闭当前页面并重新填充浮动区域。","FloatPasteCheckPlugin_7","epm-eb-formplugin",new Object[0]));
		}
		ebSpreadManager = fixReportProcess.getSpreadManager();
		return ebSpreadManager;
	}

	/**
	 * Builds a new FixReportProcess on each call, bound to the parent view through
	 * PluginInitHelper; fails when the parent view is gone.
	 */
	private FixReportProcess getFixReportProcess(){
		IFormView parentview = this.getView().getParentView();
		if(parentview == null){
			throw new KDBizException(ResManager.loadKDString("父页面已关闭，请关闭当前页面并重新填充浮动区域。","FloatPasteCheckPlugin_8","epm-eb-formplugin",new Object[0]));
		}
		FixReportProcess fixReportProcess = new FixReportProcess();
		PluginInitHelper pluginInitHelper = new PluginInitHelper(parentview);
		pluginInitHelper.initView(fixReportProcess);
		return fixReportProcess;
	}

	private EntryGrid getEntryGrid(){
		return (EntryGrid)this.getControl("entryentity");
	}

	/**
	 * Sends client action "u" for one cell, with the entry key and a single field state holding
	 * row "r", value "v" and property key "k".
	 */
	private void updateCell(String entryKey, String propertyName, Object val, int row){
		IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
		Map<String,Object> dataMap = new HashMap<>(16);
		dataMap.put("k", entryKey);
		Map<String, Object> state = new HashMap<>(16);
		state.put("r", row);
		state.put("v", val);
		state.put("k", propertyName);
		dataMap.put("fieldstates", Collections.singletonList(state));
		proxy.addAction("u", dataMap);
	}

}
