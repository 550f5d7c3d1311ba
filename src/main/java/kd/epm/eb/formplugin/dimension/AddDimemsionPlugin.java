/*
 * Drives the form for adding or editing a model dimension, keyed by the model id passed in the
 * custom parameter "model". In add mode, confirming takes a per-model distributed lock, fills the
 * mapped field and sequence, and parks the lock key in the page cache until the save finishes or
 * the page is destroyed. After a successful save of a non-system dimension, it creates the base
 * dimension view. It then either registers the dimension in the business model, dataset and OLAP
 * cube, or appends it to group control rules and control records. In edit mode, confirming renames
 * the None member and its view members, then pushes the change to OLAP; the page-cache keys
 * "createLock" and "status" carry state between these handlers.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractBasePlugin;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class AddDimemsionPlugin extends MainSubAbstractBasePlugin implements ClickListener {

    /**
     * Custom-parameter key that carries the model id, also used as the form field name for the
     * model reference.
     */
    private static String MODEL = "model";

    /** 页面缓存：新增维度取映射字段、序号时所加的锁，持有到保存完成（或页面关闭），以免同时新增的维度取到相同的值 */
    private static final String CREATE_LOCK = "createLock";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering both toolbar buttons is what routes their events to beforeClick and click
        // below.
        this.addClickListeners(new String[]{"bar_confirm", "bar_cancel"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The cast unboxes a Long, so the caller must always pass the model id under this key.
        long modelId = (Long) getView().getFormShowParameter().getCustomParams().get(MODEL);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Only a brand-new record gets the model and status "C" preset; editing keeps the loaded
        // values.
        if (OperationStatus.ADDNEW.equals(status)) {
            getModel().setValue("model", modelId);
            getModel().setValue("status", "C");
        }

    }

    @Override
    public void afterLoadData(EventObject e) {
        // Number and short number cannot be edited once data is loaded, because the None member
        // number and the view number are derived from the short number.
        super.getView().setEnable(Boolean.FALSE, new String[]{"number", "shortnumber"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Add mode: the mapped field and sequence are assigned here, under a lock, just before the
        // save runs, so two users adding dimensions to one model cannot compute the same values.
        if ("bar_confirm".equals(key)) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW.equals(status)) {
                Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParams().get(MODEL));
                // Any lock this page kept from an earlier confirm is freed first, so a repeated
                // click re-acquires rather than stacking holds.
                releaseCreateLock();
                String lockKey = "bgmd/dimension/create/" + modelId;
                // The lock key is scoped to one model, so additions in different models never wait
                // on each other.
                DLock dLock = DLock.createReentrant(lockKey);
                dLock.fastMode();
                try {
                    // Waits up to 20 000 ms; on timeout a localized business exception aborts the
                    // click and nothing is filled in.
                    if (!dLock.tryLock(20 * 1000L)) {
                        throw new KDBizException(ResManager.loadKDString("\u8be5\u4f53\u7cfb\u6709\u5176\u4ed6\u64cd\u4f5c\u8005\u6b63\u5728\u65b0\u589e\u7ef4\u5ea6\uff0c\u8bf7\u7a0d\u540e\u4fdd\u5b58\u3002", "AddDimemsionPlugin_3", "epm-eb-formplugin", new Object[0]));
                    }
                    // 默认使用自定义成员树
                    getModel().setValue("membermodel", "epm_userdefinedmembertree");
                    getModel().setValue("membertable", "t_eb_structofdefined");

                    // Mapped field and dimension sequence both come from the model's current
                    // dimensions, which is why they must be read while the lock is held.
                    String fieldmapped = DimensionServiceHelper.getMappedSeq(modelId);
                    getModel().setValue("fieldmapped", fieldmapped);
                    getModel().setValue("dseq", Integer.valueOf(DimensionServiceHelper.getDimSeq(modelId.longValue())));
                    // Storing the key hands lock ownership to the page: from here it is released
                    // by releaseCreateLock after save or on destroy.
                    getPageCache().put(CREATE_LOCK, lockKey);
                } finally {
                    // If a step threw before the key was cached, the lock is released here instead
                    // of lingering until timeout.
                    if (getPageCache().get(CREATE_LOCK) == null) {
                        dLock.unlock();
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        if ("save".equals(key)) {
            // Released on every save outcome, success or failure, since the values it guarded are
            // already written or no longer needed.
            releaseCreateLock();
        }
        if ("save".equals(key) && evt.getOperationResult().isSuccess()) {
            // The "success" marker is read later by click to decide whether edit-mode follow-up
            // updates should run.
            getPageCache().put("status", "success");
            getView().returnDataToParent("addNew");
            // The new dimension's primary key is the first saved id; it keys every follow-up step
            // below.
            Long id = (Long) evt.getOperationResult().getSuccessPkIds().get(0);

            // System dimensions skip all follow-up work: no base view, business model, dataset,
            // OLAP or control rule updates.
            boolean issys = (boolean) getModel().getValue("issysdimension");
            if (!issys) {
                //增加维度后，新增默认维度基准视图
                addBaseDimView(id);
                long modelId = (Long) getView().getFormShowParameter().getCustomParams().get(MODEL);
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                // New-style EB models get the business model, dataset and OLAP cube wiring;
                // otherwise only models built by EB get control-rule handling.
                if (NewEbAppUtil.isNewEbModel(modelId)) {
                    // 初始化业务模型与数据集
                    DynamicObject dataSet = addCustomDimWithBizModelAndDataset(modelId, id);
                    // A missing default business model or dataset returns here, before the view is
                    // closed.
                    if (dataSet == null) return;
                    DynamicObject model = dataSet.getDynamicObject("model");
                    // olap 添加维度、维度成员 业务数据添加维度到数据集中
                    if (ShrekOlapServiceHelper.needDMLOlap(model)) {
                        Dataset dataset = new Dataset(dataSet.getLong("id"), dataSet.getString("number"));
                        dataset.addViewIds(BusinessModelServiceHelper.getViewIds(dataSet.getLong("businessmodel.id")));
                        dataset.addDimension(modelCacheHelper.getDimension(id));
                        ShrekOlapServiceHelper.addCubeDimension(Model.of(model), dataset, Collections.singletonList(id), modelCacheHelper, ShrekConfigServiceHelper.getBgMDConfig());
                    }
                } else if (modelCacheHelper.getModelobj().isModelByEB()) {
                    //处理分组（自定义，动态）数据处理的规则
                    addGroupControlRuleOboDimByEb(id, modelCacheHelper);
                    // Failures in back-filling control records are logged and swallowed, so they
                    // neither undo the save nor block closing.
                    try {
                        updateDefinedID(id, modelCacheHelper, modelId);
                    } catch (Throwable t) {
                        log.info("updateDefinedID-error:", t);
                    }
                }
            }
            // The form closes only after all follow-up steps succeeded or were skipped.
            getView().close();
            return;
        }
    }

    @Override
    public void destory() {
        super.destory();
        // Closing the page without saving still frees a lock taken in beforeClick.
        releaseCreateLock();
    }

    /**
     * Reads the lock key from the page cache; when present it unlocks and removes the entry, so a
     * second call is a no-op.
     */
    private void releaseCreateLock() {
        String lockKey = getPageCache().get(CREATE_LOCK);
        if (lockKey != null) {
            DLock.createReentrant(lockKey).unlock();
            getPageCache().remove(CREATE_LOCK);
        }
    }

    /**
     * Back-fills control records of the model whose user-defined dimension column is still 0,
     * setting it to the id of the dimension's None member.
     */
    private void updateDefinedID(Long id, IModelCacheHelper modelCacheHelper, Long modelId) {
        // 初始化已经存在的数据，更新自定义维度ID字段
        if (modelCacheHelper == null || id == null || modelCacheHelper.getDimension(id) == null) {
            return;
        }
        Dimension dimension = modelCacheHelper.getDimension(id);
        if (!BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
            return;
        }
        Member noneMember = dimension.getMember(dimension.getNoneNumber());
        // Without a real None member id (null or 0) there is nothing meaningful to write, so no
        // rows change.
        if (noneMember == null || noneMember.getId() == null || noneMember.getId() == 0) {
            return;
        }
        // Column name comes from the dimension; an empty name means the dimension has no such
        // column in the control record table.
        String userDefined = BgControlUtils.getUserDefinedIdField(dimension);
        if (StringUtils.isEmpty(userDefined)) {
            return;
        }
        // Only rows of this model whose column is exactly 0 are touched; rows already pointing at
        // a member stay as they are.
        DB.execute(BgBaseConstant.epm, "update t_eb_bgcontrolrecord set " + userDefined + " = ? where fmodelid = ? and " + userDefined + " = 0", new Object[]{noneMember.getId(), modelId});
        // The update bypasses the ORM, so cached control-record entities and filter results are
        // cleared to stop stale reads.
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType("eb_bgcontrolrecord");
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
        cacheManager.removeByDt();
        cacheManager.removeByFilterDt();
    }

    /**
     * 体系数据源由eb生成发布时不需对应账套维度、成员
     */
    private void addGroupControlRuleOboDimByEb(Long id, IModelCacheHelper modelCacheHelper) {
        // 查询编报任务界面配置的分组下钻
        QFilter qFilter = new QFilter("model", "=", getModelId());
        // Only rules with a group id above 0 are loaded, meaning rules with a configured group
        // drill-down.
        qFilter.and("group", ">", 0L);
        Collection<DynamicObject> groupControlRuleCollection = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrulemain", qFilter.toArray()).values();

        if (CollectionUtils.isNotEmpty(groupControlRuleCollection)) {
            // 统计非预置维度数量，作为新维度的下钻序号
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
            // Drill-down index equals the number of non-preset dimensions in the cache's list, for
            // example 5 preset and 3 custom dimensions give 3.
            int index = 0;
            for (Dimension dim : dimensionList) {
                if (dim.isPreset()) {
                    continue;
                }
                index++;
            }
            List<DynamicObject> groupControlRuleList = groupControlRuleCollection.stream().collect(Collectors.toList());
            for (DynamicObject groupControlRule : groupControlRuleList) {
                // 追加新维度
                DynamicObjectCollection groupDims = groupControlRule.getDynamicObjectCollection("groupdims");
                // Each loaded rule gets one new group row pointing at the new dimension, flagged
                // as an OBO dimension with no member range.
                DynamicObject rowGroupDim = new DynamicObject(groupDims.getDynamicObjectType());
                rowGroupDim.set("groupdim", id);
                rowGroupDim.set("isobodim", true);
                rowGroupDim.set("obodimindex", index);
                rowGroupDim.set("ismemberrange", false);
                groupDims.add(rowGroupDim);
            }
            // 保存更新
            SaveServiceHelper.save(groupControlRuleList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Creates the dimension's base view (source "1") if absent, or reloads the existing one, then
     * renames it and saves.
     */
    private void addBaseDimView(Long dimId) {
        String shortnumber = (String) getModel().getValue("shortnumber");
        String dimName = String.valueOf(getModel().getValue("name"));
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        String id = getExistViewId(model.getLong("id"), dimId);
        DynamicObject dynamicObject = null;
        // An empty id from getExistViewId means no view exists yet for this model and dimension.
        if (StringUtils.isEmpty(id)) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
            long newid = GlobalIdUtil.genGlobalLongId();
            dynamicObject.set("id", newid);
            // Number is the short number plus "001", for example "PRJ" gives "PRJ001" and long
            // number "!PRJ001"; it is a single root leaf at level 1.
            String number = shortnumber + "001";
            dynamicObject.set("number", number);
            dynamicObject.set("model", model.getString("id"));
            dynamicObject.set("dimension", dimId);
            dynamicObject.set("level", 1);
            dynamicObject.set("dseq", 1);
            dynamicObject.set("longnumber", "!" + number);
            dynamicObject.set("isleaf", Boolean.TRUE);
            dynamicObject.set("source", "1");
            dynamicObject.set("parent", 0l);
            dynamicObject.set("usage", "0");
            dynamicObject.set("baseview", 0l);
            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("description", "");
        } else {
            // An existing view keeps its number and structure; only name, modifier and modify date
            // are refreshed below.
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eb_dimensionview");
        }
        // Both new and existing views receive the localized name built from the current dimension
        // name.
        dynamicObject.set("name", ResManager.loadResFormat("%1\u7ef4\u5ea6\u57fa\u51c6\u89c6\u56fe", "AddDimemsionPlugin_0", "epm-eb-formplugin", new Object[]{dimName}));
        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Returns the id of the model's source "1" view for the dimension, or an empty string when
     * there is none.
     */
    private String getExistViewId(long modelId, Long dimId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter1 = new QFilter("dimension", "=", dimId);
        QFilter qFilter2 = new QFilter("source", "=", "1");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dimensionview", "id", new QFilter[]{qFilter, qFilter1, qFilter2});
        if (dynamicObject == null) return "";
        return dynamicObject.getString("id");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("bar_confirm".equals(((Control) evt.getSource()).getKey())) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // Edit mode only: renaming effects run after the save has flagged success in the page
            // cache.
            if (OperationStatus.EDIT.equals(status)) {
                String newname = String.valueOf(getModel().getValue("name"));
                String shortnumber = String.valueOf(getModel().getValue("shortnumber"));
                long modelId = Long.parseLong(getView().getFormShowParameter().getCustomParams().get(MODEL).toString());
                String membermodel = String.valueOf(getModel().getValue("membermodel"));
                if ("success".equals(getPageCache().get("status"))) {
                    if ("epm_userdefinedmembertree".equals(membermodel)) {
                        // Only the user-defined member tree gets a None member rename; other
                        // member models are left alone.
                        updateXNoneName(modelId, membermodel, shortnumber, newname);
                    }
                    // 编辑维度名称同步olap
                    syncOlapData(modelId, Convert.toStr(getModel().getValue("number")));
                }
            }
        }

    }

    /**
     * Pushes the dimension's changed metadata to OLAP when the model needs OLAP DML and a
     * dimension number is known.
     */
    private void syncOlapData(Long modelId, String dimNumber) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        List<Dataset> datasets = null;
        if (StringUtils.isNotEmpty(dimNumber) && ShrekOlapServiceHelper.needDMLOlap(model)) {
            Model modelOfShrek = Model.of(model);
            // Dataset choice: the default dataset for new EB models, a single dataset named after
            // the model for EB-built models, otherwise the datasets the helper returns for this
            // dimension.
            if (NewEbAppUtil.isNewEbModel(modelId)) {
                DynamicObject datasetObj = DataSetServiceHelper.loadDefault(modelId);
                datasets = Collections.singletonList(Dataset.of(datasetObj));
            } else if (modelOfShrek.isModelByEB()) {
                datasets = Collections.singletonList(new Dataset(modelOfShrek.getId(), modelOfShrek.getNumber()));
            } else {
                datasets = DatasetServiceHelper.getAllDatasets(modelId, dimNumber);
            }
            // With no datasets there is nothing to update, so OLAP is not called.
            if (!datasets.isEmpty()) {
                ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
                ShrekOlapServiceHelper.updateDimension(modelOfShrek, datasets, dimNumber, null, config);
            }
        }
    }

    //修改维度中None成员的名称
    private void updateXNoneName(long modelId, String entityNum, String dimShortNum, String newName) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        // None member number is the short number plus "None", for example "PRJ" gives "PRJNone".
        qFilter.and("number", "=", dimShortNum + "None");
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(entityNum, "*", new QFilter[]{qFilter});
        // The stored name is the localized format wrapping the new dimension name, and the same
        // text is copied to view members.
        newName = ResManager.loadResFormat("\u4e0d\u533a\u5206%1", "AddDimemsionPlugin_1", "epm-eb-formplugin", new Object[]{newName});
        dot.set("name", newName);
        SaveServiceHelper.save(new DynamicObject[]{dot});

        // View members referring to the None member by its primary key are renamed so the views
        // show the same text.
        QFilter qFilter1 = new QFilter("model", "=", modelId);
        qFilter1.and("memberid", "=", dot.getPkValue());
        DynamicObject[] viewmembers = BusinessDataServiceHelper.load("eb_viewmember", "name", new QFilter[]{qFilter1});
        for (DynamicObject viewmember : viewmembers) {
            viewmember.set("name", newName);
        }
        SaveServiceHelper.save(viewmembers);
    }

    /**
     * 添加维度后， 同步初始化业务模型和数据集
     */
    private DynamicObject addCustomDimWithBizModelAndDataset(Long modelId, Long dimensionId) {
        // Runs in its own transaction, so these inserts commit or roll back independently of the
        // surrounding save.
        try (TXHandle tx = TX.requiresNew("addCustomDim")) {
            try {
                DynamicObject bizModel = NewEbAppUtil.getDefaultObj("eb_businessmodel", modelId, "viewentry,viewentry.view,viewentry.dimension", null);
                // Returning null tells afterDoOperation to stop before any OLAP work.
                if (bizModel == null) return null;
                long viewId = 0L;
                QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
                qfBuilder.add("dimension", "=", dimensionId);
                DynamicObject dimensionView = BusinessDataServiceHelper.loadSingle("eb_dimensionview", "id", qfBuilder.toArray());
                // With no view found the entry is linked with view id 0.
                if (dimensionView != null)
                    viewId = dimensionView.getLong("id");

                long bizModelId = bizModel.getLong("id");
                long entryId = GlobalIdUtil.genGlobalLongId();
                // The raw query checks for an existing view entry with the same model, dimension
                // and view, so repeated runs do not add duplicate rows.
                boolean isExist = false;
                // 模板分录中是否存在，防止重复
                String querySql = "select fid from t_eb_viewentry where fid = ? and fdimensionid = ? and fviewid = ?";
                try (DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, querySql, new Object[]{bizModelId, dimensionId, viewId})) {
                    if (ds != null && ds.hasNext()) {
                        isExist = true;
                    }
                }

                if (!isExist) {
                    DynamicObjectCollection viewEntry = bizModel.getDynamicObjectCollection("viewentry");
                    DynamicObject row = new DynamicObject(viewEntry.getDynamicObjectType());
                    row.set("dimension", dimensionId);
                    row.set("view", viewId);
                    viewEntry.add(row);
                    DynamicObject[] dynamicObjects = new DynamicObject[]{bizModel};
                    SaveServiceHelper.save(dynamicObjects);
                }

                // The default dataset must exist too; without it no dataset row is written,
                // although the business model entry above is already saved in this transaction.
                DynamicObject datasetObj = NewEbAppUtil.getDefaultObj("eb_dataset", modelId, "model,businessmodel", null);
                if (datasetObj == null) return null;
                long datasetId = datasetObj.getLong("id");

                boolean isDatasetDimExist = false;
                // Same duplicate guard for the dataset's dimension table, keyed by dataset id and
                // dimension id.
                String datasetDimQuerySql = "select fid from t_eb_datasetdim where fid = ? and fdatasetdim = ?";
                try (DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, datasetDimQuerySql, new Object[]{datasetId, dimensionId})) {
                    if (ds != null && ds.hasNext()) {
                        isDatasetDimExist = true;
                    }
                }

                if (!isDatasetDimExist) {
                    String datasetFields = "fid,fentryid,fseq,fdatasetdim";
                    String datasetInsertSql = "insert into t_eb_datasetdim(" + datasetFields + ") values(?,?,?,?)";
                    // Inserted directly with a freshly generated entry id and sequence 0.
                    DB.execute(BgBaseConstant.epm, datasetInsertSql, new Object[]{datasetId, entryId, 0l, dimensionId});
                }
                // After both links exist, the cube utility checks the business model against the
                // model.
                CubeUtils.get().checkBusModel(modelId, bizModelId);
                return datasetObj;
            } catch (Exception ex) {
                // Any failure rolls the whole transaction back and is rethrown as a business
                // exception carrying only the original message.
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    @Override
    public Long getModelId() {
        // Model id is read from the custom parameter rather than the form field, so it is
        // available before any data is bound.
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParams().get(MODEL));
    }
}
