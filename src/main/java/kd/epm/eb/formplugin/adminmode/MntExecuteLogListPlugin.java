/*
 * Lists execution log records of one model and decorates each row for display. The model id comes
 * from the form's "model" parameter or else from the user's last selection, and is kept in the
 * page cache under "model". getqFilter and getModelId both read that cache. The list filter is
 * rebuilt from it on every load through a SetFilter listener, and on explicit refreshes. A custom
 * data provider fills the content, channel and result columns of each fetched page.
 */
package kd.epm.eb.formplugin.adminmode;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

/**
 * 执行计划记录列表
 */
public class MntExecuteLogListPlugin extends AbstractListPlugin implements BeforeF7SelectListener,CreateListDataProviderListener{

	/**
	 * Used both as the field key and as the page cache key holding the selected model id as a
	 * string.
	 */
	private static final String MODEL = "model";

	private static final String BILLLIST = "billlistap";
	private static final String TOOLBARAP = "toolbarap";

	/**
	 * initialize
	 */
	@Override
	public void initialize() {
		// 列表
		BillList billList=this.getControl(BILLLIST);
		// Makes createListDataProvider supply the provider whose getData decorates rows.
		billList.addCreateListDataProviderListener(this);//注册createListDataProviderListener监听器
	}

	/**
	 * registerListener
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 工具栏
		this.addItemClickListeners( TOOLBARAP);// 添加按钮点击监听
		// 模型
		BasedataEdit modelBaseDate = this.getView().getControl(MODEL);
		modelBaseDate.addBeforeF7SelectListener(this);
		BillList billList=this.getControl(BILLLIST);
		// Adds the current model filter to every list load, not only to refreshes started by this
		// plugin.
		billList.addSetFilterListener(new SetFilterListener() {
			@Override
			public void setFilter(SetFilterEvent setFilterEvent) {
				QFilter qFilter1 = getqFilter();
				setFilterEvent.getQFilters().add(qFilter1);
			}
		});
	}

	/**
	 * afterCreateNewData
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// The parent's "model" parameter wins; the user's remembered selection is only a fallback.
		Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
		if(IDUtils.isNull(modelId)){
			modelId = UserSelectUtils.getUserSelectModelId(this.getView().getParentView());//缓存优先
		}
		if (IDUtils.isNotNull(modelId)) {
			getModel().setValue("model", modelId);
			this.getPageCache().put("model", modelId.toString());
			modelChanged(modelId);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "VersionCopyRecordListPlugin_1", "epm-eb-formplugin", new Object[0]));
		}

		// Runs even when no model was found, so the list is filtered with -1.
		refreshBillList();
	}

	/**
	 * 刷新数据
	 */
	private void refreshBillList() {
		QFilter qFilter = getqFilter();

		BillList billList = this.getView().getControl(BILLLIST);
		billList.setFilter(qFilter);
		billList.setClearSelection(true);
		billList.refresh();
	}

	/**
	 * modelChanged
	 * 
	 * @param modelId 模型id
	 */
	public void modelChanged(Long modelId) {
		// 模型
		this.getPageCache().put(MODEL, modelId.toString());
		// 刷新列表
		refreshBillList();
	}

	/**
	 * 获取查询条件
	 * 
	 * @return QFilter
	 */
	protected QFilter getqFilter() {
		// 模型
		Long modelIdLong = -1L;
		// With an empty cache the filter uses -1 instead of falling back to the field.
		if (StringUtils.isNotEmpty(this.getPageCache().get(MODEL))) {
			modelIdLong = getModelId();
		}
		QFilter qFilter = new QFilter("model", "=", modelIdLong);
		return qFilter;
	}

	/**
	 * 基础资料字段过滤
	 * 
	 * @param e F7选择事件
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if (MODEL.equals(key)) {
			// 模型 基础资料过滤
			PluginUtils.setModelFilter(e, this.getView().getParentView());
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();

		if (MODEL.equals(key)) {
			// Reads the new model from the data model rather than the change set; a null value
			// means the field was cleared.
			DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
			if (model != null) {
				Long modelId = model.getLong("id");
				// Remembers the choice against the parent view so afterCreateNewData can reuse it
				// next time.
				UserSelectUtils.saveUserSelectModelId(this.getView().getParentView(), modelId);

				this.modelChanged(modelId);
			} else {
				// Emptying the cache makes getqFilter filter by -1.
				this.getPageCache().put(MODEL, null);
				this.refreshBillList();
			}
		}
	}

	/**
	 * 获取体系ID
	 * 
	 * @return 体系ID
	 */
	@Override
	public Long getModelId() {
		// Prefers the cached id; otherwise reads the field, caches its id and returns it. It
		// returns 0 without caching when the field is empty too.
		String modelId = this.getPageCache().get(MODEL);
		if (StringUtils.isEmpty(modelId)) {
			DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
			if (model == null) {
				return 0L;
			}
			modelId = model.getString("id");
			this.getPageCache().put(MODEL, modelId);
		}
		return Long.valueOf(modelId);
	}

	/**
	 * itemClick
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Only the refresh item is handled; other toolbar items do nothing here.
		if ("btn_refresh".equals(itemKey)) {
			refreshBillList();
		}
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
		// Replaces the list's data provider so rows can be rewritten after loading.
		beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider(){

			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				// Only the requested page, from start with up to limit rows, is fetched and
				// decorated.
				DynamicObjectCollection allRows = super.getData(start, limit);//调用父类方法获取所有或指定区间内的所有数据
				for (DynamicObject allRow : allRows) {
					DynamicObject announcementcontent = allRow.getDynamicObject("announcementcontent");
					if (announcementcontent != null){
						StringBuilder content = new StringBuilder();
						// The separator appended is a backslash followed by "n" as two characters,
						// not a line break.
						content.append(ResManager.loadResFormat("主题：%1;", "MntExecutePlanListPlugin_0", "epm-eb-formplugin", new Object[]{announcementcontent.getString("title")})).append("\\n")
								.append(ResManager.loadResFormat("正文：%1;", "MntExecutePlanListPlugin_19", "epm-eb-formplugin", new Object[]{announcementcontent.getString("content")}));

						allRow.set("content",content.toString());
						String actiontype = allRow.getString("actiontype");
						//表明为通知，只存在消息中心和时间到时助手 两个渠道  channel
						if (StringUtils.isNotEmpty(actiontype) && "2".equals(actiontype)){
							boolean pushmessagecenter = allRow.getBoolean("announcementcontent.pushmessagecenter");
							if (!pushmessagecenter){
								//不存在消息中心，那么只能在时间到时助手执行了，没有渠道显示
								allRow.set("channel", "");

							}else {
								//简单设计，相同显示
								String channel = ResManager.loadKDString("消息中心；", "MntExecutePlanListPlugin_2", "epm-eb-formplugin", new Object[0]);
								allRow.set("channel", channel);
							}
							//如果本来就没有设置时间到时助手
							String executetype = allRow.getString("executetype");
							if (StringUtils.isNotEmpty(executetype) && executetype.equals("1")){
								allRow.set("mntscheme", null);
							}
						}else {
							//存在弹窗公告
							boolean pushmessagecenter = allRow.getBoolean("announcementcontent.pushmessagecenter");
							// For any other action type the popup label is always present. The
							// message center label is added only when pushmessagecenter is set and
							// the action type is not "1". For example, type "1" with the flag set
							// still shows only the popup label.
							if (!pushmessagecenter){
								String channel = ResManager.loadKDString("弹窗；", "MntExecutePlanListPlugin_1", "epm-eb-formplugin", new Object[0]);
								allRow.set("channel", channel);
							}else {
								StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("弹窗；", "MntExecutePlanListPlugin_1", "epm-eb-formplugin", new Object[0]));
								//只有公告时，没有“消息中心；”值
								if (!"1".equals(actiontype)){
									stringBuilder.append(ResManager.loadKDString("消息中心；", "MntExecutePlanListPlugin_2", "epm-eb-formplugin", new Object[0]));
								}
								String channel = stringBuilder.toString();
								allRow.set("channel", channel);
							}
						}


					}

					//执行结果
					boolean executeresult = allRow.getBoolean("executeresult");
					if(executeresult){
						allRow.set("reason", ResManager.loadKDString("成功","MntExecuteLogListPlugin_0",  "epm-eb-formplugin",new Object[0]));
					}else{
						allRow.set("reason", ResManager.loadKDString("失败","MntExecuteLogListPlugin_1",  "epm-eb-formplugin",new Object[0]));
					}
				}
				// The same collection is returned, modified in place.
				return allRows;
			}
		});
	}
}
