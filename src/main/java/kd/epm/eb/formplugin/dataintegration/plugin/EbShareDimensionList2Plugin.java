/*
 * Lists shared dimensions and tracks which single model (体系) the list is scoped to. The model
 * filter column offers only enabled, status-C models the user may use. The chosen model id is kept
 * in the page cache: KEY_MODEL_ID holds the one chosen model, and KEY_MODEL_IDS marks that the
 * filter matched several. Filter init and each search clear both keys and then set at most one of
 * them. getModelId reads them back, and the "new" operation is cancelled or rejected unless
 * exactly one model is known.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 共享维度列表插件
 */
public class EbShareDimensionList2Plugin extends AbstractListPlugin {

    @Override
    public void initialize(){
        super.initialize();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Drop any model chosen earlier so the default below is worked out again from the current
        // filter setup.
        getPageCache().remove("KEY_MODEL_ID");
        getPageCache().remove("KEY_MODEL_IDS");
        // 设置过滤条件里的模型，只能选定的模型
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // The list's common filter must contain a model.shownumber column; findFirst().get()
        // throws if it is absent.
        CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumns.stream()
                .filter(c -> c.getFieldName().equals("model.shownumber")).findFirst().get();
        List<QFilter> modelQFilters = new ArrayList<>(16);
        // Passing true adds the permission, enabled and status restrictions on top of the base
        // model filter.
        modelQFilters.addAll(getModelFilter(true));
        DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model",
                "id,name", modelQFilters.toArray(new QFilter[0]), null);
        filterColumn.getComboItems().clear();
        List<ComboItem> comboItems = new ArrayList<>(16);
        // Each combo item shows the model name and carries the model id as a string, so the
        // selected value can be turned back into an id.
        col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
        filterColumn.setComboItems(comboItems);
        // 默认选中模型
        Long modelid = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
        if (IDUtils.isNull(modelid)) {
            modelid = UserSelectUtils.getUserSelectModelId(this.getView());
        }
        // A model becomes the default, and is cached for getModelId, only when the model cache can
        // resolve it.
        if (isExistModel(modelid)) {
            filterColumn.setDefaultValue(modelid.toString());
            getPageCache().put("KEY_MODEL_ID", modelid.toString());
        }
    }

    /**
     * 取模型过滤条件
     */
    private List<QFilter> getModelFilter(Boolean isModelList) {
        // Returns the base model filter; with isModelList true it also limits ids to the models
        // the user may use, plus enabled and status C.
        List<QFilter> modelQFilters = ModelUtil.getModelFilter(this.getView());
        if (isModelList) {
            long userId = UserUtils.getUserId();
            ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
            // The candidate set is the union of models limited to the user and models the user
            // holds a role on, for example {1,2} ∪ {2,3} = {1,2,3}.
            Set<Long> ids = Sets.newLinkedHashSet();
            Set<Long> limitedIds = MemberPermHelper.getLimitedModelListByUser(application);
            Set<Long> manageModelIds = FunPermissionHelper.getRoleModel(userId, "epm_model", application);
            ids.addAll(limitedIds);
            ids.addAll(manageModelIds);
            String billEntity = ((ListView) this.getView()).getBillFormId();
            PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
            HasPermDimObjResult hasPermDimObjResult = permissionService.getHasPermDimObjs(userId,
                    application.getAppnum(), billEntity, "47150e89000000ac");
            // Without permission on every dimension object, keep only permitted ids. With
            // permitted {2,3,4}, the set {1,2,3} becomes {2,3}.
            if (!hasPermDimObjResult.hasAllDimObjPerm()) {
                ids.retainAll(hasPermDimObjResult.getHasPermDimObjs());
            }
            modelQFilters.add(new QFilter("id", "in", ids));
            modelQFilters.add(new QFilter("enable", "=", "1"));
            modelQFilters.add(new QFilter("status", "=", "C"));
        }
        return modelQFilters;
    }

    /**
     * 是否有模型，且是有效的
     */
    private boolean isExistModel(Long modelId) {
        // A model counts as present only when it has an id, a cache helper and a non-null model
        // object.
        if (IDUtils.isNull(modelId)) {
            return Boolean.FALSE;
        }
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        if (cacheHelper == null) {
            return Boolean.FALSE;
        }
        Model model = cacheHelper.getModelobj();
        if (model == null) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // model.shownumber 选定的模型
        if ("model.shownumber".equals(args.getFieldName())) {
            // The F7 on the model column gets only the base filter, without the permission-derived
            // id list used for the combo items.
            args.setCustomQFilters(getModelFilter(false));
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<QFilter> qFilters = args.getFilterParameter().getQFilters();
        // Each search starts with no cached model, so a search that matches nothing leaves
        // getModelId with nothing to return.
        getPageCache().remove("KEY_MODEL_ID");
        getPageCache().remove("KEY_MODEL_IDS");
        if (qFilters != null) {
            boolean isModelFilter = false;
            List<QFilter> modelFilters = new ArrayList<>(qFilters.size());
            for (QFilter qfilter : qFilters) {
                // Conditions on model.* fields are rewritten without the prefix so they can run
                // directly against epm_model.
                if (qfilter.getProperty().startsWith("model.")) {
                    modelFilters.add(new QFilter(qfilter.getProperty().replaceFirst("model.", ""),
                            qfilter.getCP(), qfilter.getValue()));
                }
            }
            if (!modelFilters.isEmpty()) {
                // At most two keys are fetched, which is enough to tell "exactly one" from
                // "several" without loading every match.
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys("epm_model", modelFilters.toArray(new QFilter[0]), null, 2);
                if (pks != null) {
                    if (pks.size() == 1) {
                        Long modelId = IDUtils.toLong(pks.get(0));
                        getPageCache().put("KEY_MODEL_ID", modelId.toString());
                        UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
                        isModelFilter = true;
                    } else if (pks.size() > 1) {
                        getPageCache().put("KEY_MODEL_IDS", JSONUtils.toString(pks));
                    }
                }
            }
            // When the filter fields did not single out one model, the first main-org id picked in
            // the search is used as the model id.
            if (!isModelFilter) {
                SearchClickEvent searchClickEvent = args.getSearchClickEvent();
                if (searchClickEvent.getSelectMainOrgIds() != null && searchClickEvent.getSelectMainOrgIds().size() > 0) {
                    Long modelId = (Long) searchClickEvent.getSelectMainOrgIds().get(0);
                    getPageCache().put("KEY_MODEL_ID", modelId.toString());
                    UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册工具栏事件
        this.addItemClickListeners("toolbarap");
        // 注册单据列表超链接事件
        BillList billList = (BillList)this.getControl("billlistap");
        // The list controller is registered for hyperlink clicks on the bill list.
        billList.addHyperClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = 0L;
        try {
            // A failure to get the saved model is reported as "no model exists" rather than
            // thrown, so the list still opens.
            modelId = UserSelectUtils.getUserSelectModelId(this.getView());
        } catch (Exception ex) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。","EbDataUploadSchemeListPlugin_0",
                    "epm-eb-formplugin", new Object[0]));
        }
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。","EbDataUploadSchemeListPlugin_0",
                    "epm-eb-formplugin", new Object[0]));
        } else {
            getPageCache().put("KEY_MODEL_ID", modelId.toString());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 操作类型
        String opType = ((FormOperate) args.getSource()).getType();
        // Only the "new" operation needs a model; other operations pass through untouched.
        if ("new".equals(opType)) {
            toNew(args);
        }
    }

    private void toNew(BeforeDoOperationEventArgs args) {
        // getModelId throws its own business error when no model or several models are cached. The
        // tip and cancel below are reached only when the cached id parses to zero.
        Long modelId = getModelId();
        if (modelId != null && modelId != 0L) {
            return;
        }
        // 未选择体系的菜单不能新增
        this.getView().showTipNotification(ResManager.loadKDString("请先选择体系！", "EbShareDimensionList2Plugin_0",
                "epm-eb-formplugin", new Object[0]));
        args.setCancel(true);
    }

    @Override
    public Long getModelId() {	// 筛选条件 所选体系 的ID
        // A single cached model takes precedence over the multi-match marker. A value that is not
        // a number gets the same "select a model" error as a missing one.
        String strModelId = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(strModelId)) {
            try {
                return Long.valueOf(strModelId);
            } catch (Exception ex) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系", "EbShareDimensionList2Plugin_1",
                        "epm-eb-formplugin", new Object[0]));
            }
        }
        // 过滤条件筛选到多个体系时就判断为没选择体系
        String strModelIds = getPageCache().get("KEY_MODEL_IDS");
        if (StringUtils.isNotEmpty(strModelIds)) {
            throw new KDBizException(ResManager.loadKDString("当前过滤条件匹配到多个体系，请先选择一个体系。", "EbShareDimensionList2Plugin_2",
                    "epm-eb-formplugin", new Object[0]));
        }
        throw new KDBizException(ResManager.loadKDString("请先选择体系", "EbShareDimensionList2Plugin_1",
                "epm-eb-formplugin", new Object[0]));
    }
}
