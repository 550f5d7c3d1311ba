/*
 * Drives a dialog that configures one forecast influence factor: a model, a dataset and, for each
 * dimension of that dataset except the budget period, a set of selected members with an optional
 * view. The form fills its entry rows from a saved factor, a remembered factor or defaults. Member
 * picks come back through the F7 close callback. On OK, the factor is validated and then either
 * saved through PredictParamFactorService (edit status) or merged into a JSON factor list handed
 * back to the parent (add status). The page-cache keys "KEY_MODEL_ID" and "dataset" carry the
 * current model and dataset ids between events, and every getter reads them before falling back to
 * launch parameters or queries.
 */
package kd.epm.eb.formplugin.forecast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.forecast.PredictParamFactorService;
import kd.epm.eb.business.forecast.model.MemberDto;
import kd.epm.eb.business.forecast.model.PredFactor;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.forecast.helper.ForecastHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 影响因素配置
 */
public class PredictParamFactorPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

    /**
     * Registers toolbar item clicks and clicks on the member, cancel and OK controls, and makes
     * this plugin the pre-select listener of the model and dataset fields so that beforeF7Select
     * can filter their lists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("dimmember", "btn_cancel", "btn_ok");
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);

        BasedataEdit dataset = this.getControl("dataset");
        dataset.addBeforeF7SelectListener(this);
    }

    /**
     * Edit status loads a saved factor, or the remembered one. Add status with a "factor" JSON
     * parameter shows that factor. Add status without that parameter, or with one that parses to
     * null, starts a new factor.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 编辑
        if (status == OperationStatus.EDIT) {
            editFactor();
        }
        //新增
        else if (status == OperationStatus.ADDNEW) {
            // 查看影响因素
            String factorView = (String)this.getView().getFormShowParameter().getCustomParam("factor");
            PredFactor predFactor = JSONObject.parseObject(factorView, PredFactor.class);
            if (predFactor == null) {
                addFactor();
            } else {
                viewFactor(predFactor);
            }
        }
    }

    /**
     * Limits the model picker to models the current user's roles grant for "epm_model" in the
     * current app. Limits the dataset picker to datasets of the model returned by getModelId.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        //模型过滤
        if ("model".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = this.getView().<BasedataEdit>getControl("model").getQFilters();
            // The control may report no filters yet, so a fresh list is used to hold the role
            // filter together with any existing ones.
            if (qFilterList == null){
                qFilterList = new ArrayList<>();
            }
            Set<Long> roleModels  = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model",  ModelUtil.queryApp(this.getView()));
            qFilterList.add(new QFilter("id", "in", roleModels));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
        // 过滤数据集
        if ("dataset".equals(key)) {
            e.addCustomQFilter(new QFilter("model", "=", getModelId()));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // 体系
        if ("model".equals(key)) {
            // A chosen model is cached and the dataset switches to that model's "default" dataset.
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                String modelId = newVal.getString("id");
                this.getPageCache().put("KEY_MODEL_ID", modelId);
                // 更新数据集
                Long datasetId = this.getDatasetId(IDUtils.toLong(modelId));
                this.getModel().setValue("dataset", datasetId);
            } else {
                // Clearing the model puts back the cached or launch model id, so the field never
                // stays empty.
                this.getModel().setValue("model", this.getModelId());
            }
        }
        // 数据集
        else if ("dataset".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                String dataSetId = newVal.getString("id");
                this.getPageCache().put("dataset", dataSetId);
                // 刷新所有维度
                Long modelId = getModelId();
                Long datasetId = IDUtils.toLong(dataSetId);

                // A remembered factor for this exact model and dataset pair restores its member
                // and view choices. Otherwise the rows get ForecastHelper defaults.
                PredFactor predFactor = PredictParamFactorService.getInstance().queryMemory(modelId, datasetId);
                if (predFactor != null) {
                    initEntryEntityValue(modelId, datasetId, predFactor.getDimView(), predFactor.getDimConf());
                } else {
                    ForecastHelper.initEntryEntityDefault(this.getView(), modelId, datasetId);
                }
            } else {
                // Clearing the dataset restores the last cached dataset id.
                this.getModel().setValue("dataset", this.getPageCache().get("dataset"));
            }
        }
        //维度成员
        else if ("dimmember".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Blanking the displayed member text also clears the row's stored member JSON, so
            // buildFactor will ask for a new selection for that dimension.
            if (StringUtils.isBlank(newVal)) {
                this.getModel().setValue("members", null, rowIndex);
            }
        }
    }

    /**
     * OK validates and stores the factor, cancel closes the form, and the member button opens the
     * member picker for the current entry row.
     */
    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();

        if ("btn_ok".equals(ctrlKey)) {
            buildFactor();
        }

        if ("btn_cancel".equals(ctrlKey)) {
            this.getView().close();
        }

        // 维度成员按钮
        if ("dimmember".equals(ctrlKey)) {
            this.openDimSelect();
        }
    }

    /**
     * Handles only the "memberCloseCallback" result when it is a row collection. An empty
     * selection leaves the row unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();

        // 维度成员
        if ("memberCloseCallback".equals(actionId) && evt.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection members = (ListSelectedRowCollection) evt.getReturnData();
            StringBuilder sb = new StringBuilder();
            List<MemberDto> list = new ArrayList<>();

            if (CollectionUtils.isNotEmpty(members)) {
                // Every selected member is stored with the ONLY range index, and its name is
                // appended to the text shown in the row.
                for (ListSelectedRow member : members) {
                    // 单一成员-目前只支持  单一
                    MemberDto item = new MemberDto();
                    item.setId(member.getPrimaryKeyValue().toString());
                    item.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                    item.setNumber(member.getNumber());
                    item.setName(member.getName());

                    ForecastHelper.buildMultiSelectF7ReturnValue(sb, member.getName(), RangeEnum.ONLY.getIndex());
                    list.add(item);
                }

                // 批量维度统一视图
                Long viewId = IDUtils.toLong(members.get(0).getDataMap().get("viewid"));
                int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue("viewid", viewId, rowIndex);
                this.getModel().setValue("members", JSON.toJSONString(list), rowIndex);
                // When the built text has a comma after its first character, the last character is
                // dropped; otherwise the cell is cleared. For example, "A,B," becomes "A,B".
                this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "" , rowIndex);
            }

        }
    }

    /**
     * Prefers the page-cache id written by propertyChanged or buildByPredFactor. It falls back to
     * the "KEY_MODEL_ID" launch parameter, which must be a Long for the cast to succeed.
     */
    @Override
    public Long getModelId() {
        Long modelId = IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        if (IDUtils.isEmptyLong(modelId)) {
            // 体系
            modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        }
        return modelId;
    }

    /**
     * 编辑影响因素
     */
    private void editFactor() {
        // A non-empty "factorid" parameter loads that saved factor and its name. Without it, the
        // remembered factor for the model is used.
        Long factorId = getFactorId();
        if (IDUtils.isNotEmptyLong(factorId)) {
            PredFactor predFactor = PredictParamFactorService.getInstance().queryFactor(factorId);
            this.getModel().setValue("name", predFactor.getName());

            buildByPredFactor(predFactor);
        } else {
            buildByMemory();
        }
    }

    /**
     * 添加影响因素
     */
    private void addFactor() {

        // "memoryFactor" in the parent page is written by buildFactor on the add path, so a new
        // factor starts from the last one configured in the same parent.
        String memory = this.getView().getParentView().getPageCache().get("memoryFactor");
        if (StringUtils.isNotEmpty(memory)) {
            PredFactor predFactor = JSONObject.parseObject(memory, PredFactor.class);
            buildByPredFactor(predFactor);
        } else {
            buildByMemory();
        }
    }

    /**
     * 查看影响因素
     */
    private void viewFactor(PredFactor predFactor) {
        // A factor that already has a factorId is shown with panel flexpanelap3 hidden and the
        // name, model, dataset and entry disabled, so it cannot be changed here.
        this.getModel().setValue("name", predFactor.getName());
        buildByPredFactor(predFactor);
        if (StringUtils.isNotEmpty(predFactor.getFactorId())) {
            this.getView().setVisible(false,"flexpanelap3");
            this.getView().setEnable(false,"name","model","dataset","entryentity");
        }
    }

    /**
     * Uses the remembered factor for the current model if there is one. Otherwise it sets the
     * model, the model's default dataset and both cache keys, and then fills default rows.
     */
    private void buildByMemory() {
        Long modelId = this.getModelId();
        PredFactor predFactor = PredictParamFactorService.getInstance().queryMemory(modelId);
        if (predFactor != null) {
            buildByPredFactor(predFactor);
        } else {
            this.getModel().setValue("model", modelId);
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));

            Long datasetId = getDatasetId(modelId);
            this.getModel().setValue("dataset",datasetId);
            this.getPageCache().put("dataset", String.valueOf(datasetId));

            // getDatasetId() here reads the cache entry written just above.
            ForecastHelper.initEntryEntityDefault(this.getView(), getModelId(), getDatasetId());
        }
    }

    /**
     * Model and dataset must be set in the fields and the page cache before the rows are built,
     * because later getters and the member picker read them from there.
     */
    private void buildByPredFactor(PredFactor predFactor) {
        Long modelId = IDUtils.toLong(predFactor.getModel());
        this.getModel().setValue("model", modelId);
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));

        Long datasetId = IDUtils.toLong(predFactor.getDataset());
        this.getModel().setValue("dataset", datasetId);
        this.getPageCache().put("dataset", String.valueOf(datasetId));

        initEntryEntityValue(modelId, datasetId, predFactor.getDimView(), predFactor.getDimConf());
    }

    /**
     * Looks up the model's dataset numbered "default" in eb_dataset and returns null when the
     * model has none.
     */
    private Long getDatasetId(Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter1 = new QFilter("number", "=", "default");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter[]{qFilter, qFilter1});
        return dynamicObject == null ? null : dynamicObject.getLong("id");
    }

    /**
     * The page cache wins. Otherwise the default dataset of the current model is looked up and
     * cached, but only when one exists.
     */
    public Long getDatasetId() {
        Long datasetId = IDUtils.toLong(this.getPageCache().get("dataset"));
        if (IDUtils.isEmptyLong(datasetId)) {
            datasetId = this.getDatasetId(this.getModelId());
            if (datasetId != null) {
                this.getPageCache().put("dataset", String.valueOf(datasetId));
            }
        }
        return datasetId;
    }

    /**
     * Launch parameter "targetid", used only on the edit path for the duplicate check and the
     * save.
     */
    public Long getTargetId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("targetid"));
    }

    public Long getFactorId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("factorid"));
    }

    // 打开维度成员选择对话框
    private void openDimSelect() {

        // The dimension and current view come from the entry row that is current when the button
        // is clicked.
        int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject row = this.getView().getModel().getEntryRowEntity("entryentity", rowIndex);

        String dimNumber = row.getString("dimnumber");
        Long viewId = row.getLong("viewid");

        Long modelId = this.getModelId();
        Long dataSetId = this.getDatasetId();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));

        // Account members are also limited to the current dataset, and metric members to the
        // currency, non-monetary and rate data types. Other dimensions are filtered by model only.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            //指标只允许金额、非货币、比率
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex()
                    , MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
        }

        // A zero view id skips the lookup and counts as existing. A non-zero id whose view no
        // longer exists makes the picker open with view 0.
        boolean viewExisted = viewId == 0 || ModelHelper.viewExisted(viewId);
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());

        // The business model is resolved from the dataset through the model cache.
        f7Param.setBusModelId(modelCache.getBusModelByDataSet(dataSetId));
        f7Param.setDatasetId(dataSetId);
        f7Param.setViewId(viewExisted ? viewId : 0L);

        f7Param.addCustomFilter(qFilters);
        f7Param.setEnableView(true);
        f7Param.setReturnAllData(true);
        f7Param.setCanSelectBudgetPeriodRoot(false);

        // Preselects the row's current members only when the view still exists. Each stored id
        // string is parsed with Long.parseLong.
        if (StringUtils.isNotEmpty(row.getString("members")) && viewExisted) {
            List<MemberDto> selectItemList = JSON.parseArray(row.getString("members"), MemberDto.class);
            Set<Long> ids = selectItemList.stream().map(p -> Long.parseLong(p.getId())).collect(Collectors.toSet());
            f7Param.setSelectIds(ids);
        }
        // The action id must match the one closedCallBack checks, or the selection is ignored.
        CloseCallBack closeCallBack = new CloseCallBack(this, "memberCloseCallback");
        NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
    }

    // 初始化维度
    private void initEntryEntityValue(final Long modelId, final Long datasetId, String dimView, String dimConf) {
        // Rebuilds the entry from scratch, one row per dataset dimension except the budget period,
        // filling each row from the saved member and view JSON.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);

        JSONObject dimensionViews = JSON.parseObject(dimView);
        JSONObject dimMembers = JSON.parseObject(dimConf);

        this.getView().getModel().deleteEntryData("entryentity");
        // Creates one row fewer than the number of dimensions, which leaves room for all but the
        // budget-period dimension that the loop skips.
        this.getView().getModel().batchCreateNewEntryRow("entryentity", dimensionList.size() - 1);

        AtomicInteger row = new AtomicInteger(0);

        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();

            // 期间维度-忽略
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                return;
            }

            // 维度行号
            int rowIndex = row.getAndIncrement();

            String members = dimMembers.getString(dimNumber);
            Long viewId = IDUtils.toLong(dimensionViews.get(dimNumber));

            StringBuilder sb = new StringBuilder();
            if (StringUtils.isNotEmpty(members)) {
                List<MemberDto> memberList = JSONObject.parseArray(members, MemberDto.class);
                // Keeps only saved members that still resolve by number under this dimension and
                // view in the model cache. Members that no longer resolve are dropped from the
                // row's JSON.
                List<MemberDto> excitedMember = memberList.stream().filter(memberDto -> {
                    Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, memberDto.getNumber());
                    return member != null;
                }).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(excitedMember)) {
                    excitedMember.forEach(memberDto -> {
                        // Each member is looked up again to get its current display name.
                        Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, memberDto.getNumber());
                        ForecastHelper.buildMultiSelectF7ReturnValue(sb, member == null ? "" : member.getName(), Integer.parseInt(memberDto.getScope()));
                    });

                    this.getView().getModel().setValue("dimname", dimension.getName(), rowIndex);
                    this.getView().getModel().setValue("dimnumber", dimNumber, rowIndex);
                    this.getModel().setValue("viewid", viewId, rowIndex);
                    this.getModel().setValue("members", JSONObject.toJSONString(excitedMember), rowIndex);
                    this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", rowIndex);
                } else {
                    // 没取到成员取默认成员
                    Map<String, String> defaultMember = ForecastHelper.getDefaultMember();
                    boolean viewExisted = viewId == 0 || ModelHelper.viewExisted(viewId);
                    ForecastHelper.setDefaultDimMember(modelCache, datasetId, dimension, dimNumber, viewExisted ? viewId : ForecastHelper.getDimDefaultView(modelCache, datasetId, dimNumber), defaultMember, rowIndex, this.getView());
                }
            } else {
                // No saved members for this dimension, so the same default handling applies.
                Map<String, String> defaultMember = ForecastHelper.getDefaultMember();
                boolean viewExisted = viewId == 0 || ModelHelper.viewExisted(viewId);
                ForecastHelper.setDefaultDimMember(modelCache, datasetId, dimension, dimNumber, viewExisted ? viewId : ForecastHelper.getDimDefaultView(modelCache, datasetId, dimNumber), defaultMember, rowIndex, this.getView());
            }
        });
    }

    /**
     * 保存影响因素
     */
    private void buildFactor() {
        // The name is a localized value, and only the text for the current locale is checked and
        // saved.
        OrmLocaleValue ormLocaleValue = (OrmLocaleValue) this.getModel().getValue("name");
        String name = ormLocaleValue.getLocaleValue();
        if (StringUtils.isEmpty(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写影响因素名称。",
                    "PredictParamTargetPlugin_0", "epm-eb-formplugin"));
            return;
        }

        Long modelId = this.getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。",
                    "PredictParamFactorPlugin_3", "epm-eb-formplugin"));
            return;
        }

        Long datasetId = this.getDatasetId();
        if (IDUtils.isEmptyLong(datasetId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据集。",
                    "PredictParamFactorPlugin_1", "epm-eb-formplugin"));
            return;
        }

        DynamicObjectCollection targets = this.getView().getModel().getEntryEntity("entryentity");

        JSONObject members = new JSONObject();
        JSONObject view = new JSONObject();

        // Builds two JSON maps keyed by dimension number: member lists from every row and view ids
        // from rows that have one.
        for (DynamicObject row : targets) {
            String dimNumber = row.getString("dimnumber");

            // 期间维度-忽略
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                // A budget-period row ends the loop, so rows after it are not read.
                break;
            }

            // 成员
            String member = row.getString("members");
            // Each row read must have members, and the message names the dimension whose members
            // are missing.
            if (StringUtils.isEmpty(member)) {
                this.getView().showTipNotification(ResManager.loadResFormat("请选择“%1”维度的维度成员范围。",
                        "PredictParamFactorPlugin_2", "epm-eb-formplugin",row.getString("dimname")));
                return;
            }

            members.put(dimNumber, member);

            // 视图
            Long viewId = row.getLong("viewid");

            if (IDUtils.isNotEmptyLong(viewId)) {
                view.put(dimNumber, viewId);
            }
        }

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String dimConf = members.toJSONString();

        // The hash of model, dataset and member config identifies a dimension combination, and
        // both save paths reject a second factor with the same combination.
        Long dimHashId = PredictParamFactorService.getInstance().calcDimHashId(modelId, datasetId, dimConf);
        // 编辑
        if (status == OperationStatus.EDIT) {
            Long id = this.getFactorId();

            Long targetId = getTargetId();
            // Looks for another saved factor of this target and dataset with the same hash,
            // passing this factor's id. If one is found, its name is shown and the save is
            // abandoned.
            DynamicObject dynamicObject = PredictParamFactorService.getInstance().checkSameDimHashId(id, targetId, datasetId, dimHashId);
            if (dynamicObject != null) {
                this.getView().showTipNotification(ResManager.loadResFormat("具有相同的维度组合的影响因素：【%1】，请重新配置。",
                        "PredictParamFactorPlugin_5", "epm-eb-formplugin", dynamicObject.getString("name")));
                return;
            }

            // The parent receives the new id and the form closes only when the save returns a
            // non-empty id. Otherwise the dialog stays open.
            Long factorId = PredictParamFactorService.getInstance().save(id, targetId, name, modelId, datasetId, dimConf, view.toJSONString());
            if (IDUtils.isNotEmptyLong(factorId)) {
                // 保存成功
                this.getView().returnDataToParent(factorId);
                this.getView().close();
            }
        }
        //新增
        else {
            // On the add path nothing is saved. The parent's current factor list arrives as JSON
            // in "factors" and is returned updated.
            List<PredFactor> factors = JSON.parseArray((String) this.getView().getFormShowParameter().getCustomParam("factors"), PredFactor.class);

            PredFactor predFactor = new PredFactor();
            // A "factor" parameter means an unsaved factor at "rowIndex" in that list is being
            // edited and gets replaced. Without it, a new factor is appended.
            PredFactor lastFactor = JSONObject.parseObject((String)this.getView().getFormShowParameter().getCustomParam("factor"), PredFactor.class);
            if (lastFactor == null) {
                // A duplicate is a factor with the same model, dataset and hash, compared as
                // strings.
                boolean matchHashId = factors.stream().anyMatch(e -> modelId.toString().equals(e.getModel()) && datasetId.toString().equals(e.getDataset()) && dimHashId.toString().equals(e.getHashId()));
                if (matchHashId) {
                    this.getView().showTipNotification(ResManager.loadKDString("具有相同的维度组合的影响因素，请重新配置。",
                            "PredictParamFactorPlugin_4", "epm-eb-formplugin"));
                    return;
                }
                // The object is added now and filled below; the list holds the same reference, so
                // the serialized list carries the filled values.
                factors.add(predFactor);
            } else {
                Integer rowIndex =(Integer) this.getView().getFormShowParameter().getCustomParam("rowIndex");
                int size = factors.size();
                for (int i = 0; i < size; i++) {
                    PredFactor factor = factors.get(i);
                    // The edited row's own slot is skipped. For example, with three factors and
                    // rowIndex 1, only rows 0 and 2 are compared.
                    if (i != rowIndex && (modelId.toString().equals(factor.getModel()) && datasetId.toString().equals(factor.getDataset()) && dimHashId.toString().equals(factor.getHashId()))){
                        this.getView().showTipNotification(ResManager.loadKDString("具有相同的维度组合的影响因素，请重新配置。",
                                "PredictParamFactorPlugin_4", "epm-eb-formplugin"));
                        return;
                    }
                }
                factors.set(rowIndex, predFactor);
            }
            predFactor.setName(name);
            predFactor.setModel(modelId.toString());
            predFactor.setDataset(datasetId.toString());
            predFactor.setDimConf(dimConf);
            predFactor.setDimView(view.toJSONString());
            predFactor.setHashId(dimHashId.toString());
            // Remembered in the parent page so that the next new factor opened there starts from
            // this configuration.
            this.getView().getParentView().getPageCache().put("memoryFactor", JSON.toJSONString(predFactor));
            this.getView().returnDataToParent(JSONObject.toJSONString(factors));
            this.getView().close();
        }
    }
}
