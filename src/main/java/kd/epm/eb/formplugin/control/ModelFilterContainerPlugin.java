/*
 * Drives the model and business-model filter columns of a list's filter container, except when the
 * form is the list F7 picker "bos_listf7". On init it finds the "model.name" common column and
 * fills its combo with models from epm_model. That list is kept Base64-serialized in the page
 * cache, so later inits skip the query. It then picks a default model and stores it under
 * KEY_MODEL_ID. When isBgmdModel holds for that model, it fills the "businessmodel.name" column
 * and stores KEY_BUSMODEL_ID; otherwise it drops that column. Search clicks update the same cache
 * keys and the user's saved selection, and business-model F7 lookups are limited to the cached
 * model.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

public class ModelFilterContainerPlugin extends AbstractListPlugin {

    /**
     * Page-cache key for the serialized model combo items; once set, later inits on the same page
     * reuse them instead of querying epm_model.
     */
    private static final String MODEL_CACHE = "MODEL_CACHE";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        if (!"bos_listf7".equals(getView().getFormShowParameter().getFormId())) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            //截获model.name节点
            List<FilterColumn> modelFilterColumns = commonFilterColumns.stream().filter(e -> "model.name".equals(e.getFieldName())).collect(Collectors.toList());
            // Without a "model.name" column nothing is populated, and the business-model handling
            // below is skipped as well.
            if(CollectionUtils.isEmpty(modelFilterColumns)){
                return;
            }
            // Only the first matching column is used, and it is cast to CommonFilterColumn.
            CommonFilterColumn modelFilterColumn = (CommonFilterColumn) modelFilterColumns.get(0);
            ControlFilters controlFilters = modelFilterColumn.getContext().getControlFilters();
            if (controlFilters != null) {
                // A preset "model.id" control filter takes priority. It is stored as KEY_MODEL_ID
                // only when hasBusinessModel holds for it, which also makes the later branch keep
                // it as the default instead of choosing one. Otherwise the column default is set
                // to "0".
                List<Object> modelFilterList = controlFilters.getFilter("model.id");
                if (CollectionUtils.isNotEmpty(modelFilterList)) {
                    String modelIdStr = modelFilterList.get(0).toString();
                    if (StringUtils.isNotEmpty(modelIdStr)) {
                        Long modelId = IDUtils.toLong(modelIdStr);
                        if(CommonUtils.hasBusinessModel(modelId)) {
                            getPageCache().put("KEY_MODEL_ID", modelIdStr);
                        } else {
                            modelFilterColumn.setDefaultValue("0");
                        }
                    }
                }
            }
            //非报告模型移除业务模型
            Long modelId = this.getModelId();
            // getModelId reads KEY_MODEL_ID, so here it sees only the preset filter stored above
            // or a value left by an earlier init; a result of 0 skips the removal.
            if (IDUtils.isNotEmptyLong(modelId) && !CommonUtils.isBgmdModel(modelId)) {
                commonFilterColumns.removeIf(filterColumn -> "businessmodel.name".equals(filterColumn.getFieldName()));
            }
            // 应用为eb时移除业务模型
            if ("eb".equals(getView().getFormShowParameter().getAppId())) {
                // The column is removed from both scheme and common columns, so the business-model
                // branch below finds no column, takes its else path and stores KEY_BUSMODEL_ID as
                // "0".
                args.getSchemeFilterColumns().removeIf(filterColumn -> "businessmodel.name".equals(filterColumn.getFieldName()));
                commonFilterColumns.removeIf(filterColumn -> "businessmodel.name".equals(filterColumn.getFieldName()));
            }
            List<ComboItem> modelList;
            // On the cached path the column's existing items are not cleared before setComboItems
            // below; only the query path clears them.
            if (getPageCache().get(MODEL_CACHE) != null) {
                modelList = (List<ComboItem>) SerializationUtils.deSerializeFromBase64(getPageCache().get(MODEL_CACHE));
            }else{
                //构造过滤条件
                List<QFilter> modelQFilters = ModelUtil.getModelFilter(getView());

                DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name",
                        modelQFilters.toArray(new QFilter[]{}), null);
                modelFilterColumn.getComboItems().clear();
                List<ComboItem> comboItems = new ArrayList<>(16);
                col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
                modelList = comboItems;
                getPageCache().put(MODEL_CACHE,SerializationUtils.serializeToBase64(modelList));
            }
            // An empty model list sets the "noneModels" flag and shows a tip instead of choosing
            // defaults.
            if(CollectionUtils.isNotEmpty(modelList)){
                modelFilterColumn.setComboItems(modelList);
                // 新建规则后，返回列表强制定位到刚刚新建分录所在的模型；其他情况下维持上次过滤的模型
                if(getPageCache().get("KEY_MODEL_ID") == null){
                    modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
                    if (IDUtils.isNotEmptyLong(modelId)) {
                        modelFilterColumn.setDefaultValue(modelId.toString());
                        getPageCache().put("KEY_MODEL_ID", modelId.toString());
                    }else{
                        getPageCache().put("KEY_MODEL_ID", modelList.get(0).getValue());
                        modelId = IDUtils.toLong(modelList.get(0).getValue());
                    }
                }else{
                    modelFilterColumn.setDefaultValue(getPageCache().get("KEY_MODEL_ID"));
                }
                // For a non-zero model such as 1001, that model's business models are loaded
                // newest first (createdate desc), so the first combo item, the fallback default,
                // is the most recently created one.
                if(modelId.longValue()!=0L){
                    //业务模型
                    // 新建分录后，返回列表强制定位到刚刚新建分录所在的业务模型；其他情况下维持上次过滤的业务模型
                    DynamicObjectCollection bizModelList = QueryServiceHelper.query("eb_businessmodel", "id, name, number",
                            new QFilter[]{new QFilter("model.id", "=", modelId)}, "createdate desc");

                    // The column is filled only when all three hold: a bgmd model, at least one
                    // business model, and a "businessmodel.name" column that was not removed
                    // earlier.
                    if (CommonUtils.isBgmdModel(modelId) && !bizModelList.isEmpty()
                            && commonFilterColumns.stream().anyMatch(e -> "businessmodel.name".equals(e.getFieldName()))) {
                        List<FilterColumn> bizModelFilterColumns = commonFilterColumns.stream().filter(e->e.getFieldName().equals("businessmodel.name")).collect(Collectors.toList());
                        CommonFilterColumn bizModelFilterColumn = (CommonFilterColumn)bizModelFilterColumns.get(0);
                        UserSelectModel userSelectModel = UserSelectUtil.getUserSelectAfterCreateNewData(this.getView(), "businessmodel", false);
                        Long userSelectModelBizModelId = userSelectModel.getBizModelId();
                        String bizModelId = "";
                        List<ComboItem> bizModelComboItems = new ArrayList<>(16);
                        bizModelList.forEach(dynamicObject1 -> bizModelComboItems.add(new ComboItem(new LocaleString(dynamicObject1.getString("name")), dynamicObject1.getString("id"))));

                        if(!bizModelComboItems.isEmpty()){
                            bizModelId = bizModelComboItems.get(0).getValue();
                        }
                        // The user's saved business model overrides the newest one only if loading
                        // it shows it belongs to the current model. For example, a saved business
                        // model of model 2002 is ignored while modelId is 1001.
                        if (IDUtils.isNotNull(userSelectModelBizModelId)) {
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(userSelectModelBizModelId, "eb_businessmodel");
                            if (dynamicObject != null) {
                                long model = dynamicObject.getLong("model.id");
                                if (modelId == model) {
                                    bizModelId = String.valueOf(userSelectModelBizModelId);
                                }
                            }
                        }

                        // Items are cleared, the default is set, and the new items are applied;
                        // KEY_BUSMODEL_ID is what getBusinessModelId later returns.
                        bizModelFilterColumn.getComboItems().clear();
                        bizModelFilterColumn.setDefaultValue(bizModelId);
                        bizModelFilterColumn.setComboItems(bizModelComboItems);
                        this.getPageCache().put("KEY_BUSMODEL_ID", bizModelId);
                    }else{
                        commonFilterColumns.removeIf(filterColumn -> "businessmodel.name".equals(filterColumn.getFieldName()));
                        this.getPageCache().put("KEY_BUSMODEL_ID", Long.toString(0L));
                    }
                }
            }else{
                getPageCache().put("noneModels","true");//设置标识
                this.getView().showTipNotification(ResManager.loadKDString("当前无任何体系。", "AdjustRuleListPlugin_1", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Reacts to a search by looking only at the first "FieldName" of the current common filter. A
     * model change saves the user's choice, updates KEY_MODEL_ID and drops any business-model
     * custom filter. A business-model change saves it together with the model from getModelId and
     * updates KEY_BUSMODEL_ID. A non-empty scheme filter sets the "schemeQfilter" flag.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if(currentCommonFilter!=null){
            if("model.id".equals(currentCommonFilter.get("FieldName").get(0))){
                Long modelId = IDUtils.toLong(currentCommonFilter.get("Value").get(0));
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                getPageCache().put("KEY_MODEL_ID", modelId.toString());

                Object busModelValue = args.getFilterValue("businessmodel.id");
                // Every customfilter entry whose first FieldName is "businessmodel.id" is removed,
                // so a business model chosen under the previous model is not applied together with
                // the new one.
                if(busModelValue != null) { //模型有变化，清空业务模型过滤条件
                    ((List) args.getFilterValues().get("customfilter")).removeIf((Predicate<Map>) t ->
                            t.get("FieldName") != null &&
                                    ((List) t.get("FieldName")).size() > 0 &&
                                    "businessmodel.id".equals(((List) t.get("FieldName")).get(0))
                    );
                }
            }else if("businessmodel.id".equals(currentCommonFilter.get("FieldName").get(0))){
                Long bizModelId = IDUtils.toLong(currentCommonFilter.get("Value").get(0));
                // getModelId supplies the model stored by an earlier model selection or by init,
                // not one taken from this event.
                UserSelectUtil.saveUserSelectWhenBizModelChange(this.getView(), getModelId(), bizModelId);
                this.getPageCache().put("KEY_BUSMODEL_ID", String.valueOf(currentCommonFilter.get("Value").get(0)));
            }
        }


        // 存在方案过滤条件时记录标识
        List<Map<String, List<Object>>> schemeFilter = (List<Map<String, List<Object>>>) args.getFilterValues().get("schemefilter");
        if(CollectionUtils.isNotEmpty(schemeFilter)){
            getPageCache().put("schemeQfilter", "true");
        }
    }

    /**
     * Business-model F7 lookups get an extra QFilter that limits them to the model in
     * KEY_MODEL_ID. Model F7 lookups receive the form's "app_special" custom parameter when it is
     * present.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        if (fieldName.startsWith("businessmodel.")) {
            List<QFilter> qFilters = args.getQfilters();
            qFilters.add(new QFilter("model.id", "=", IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"))));

        } else if (fieldName.startsWith("model.")) {

            // 将特殊应用参数传递给模型F7
            Object specialApp = getView().getFormShowParameter().getCustomParam("app_special");
            if (specialApp != null) {
                args.addCustomParam("app_special", specialApp);
            }
        }
    }

    /**
     * Returns 0 when KEY_MODEL_ID is absent or empty; a non-numeric value makes Long.valueOf
     * throw.
     */
    @Override
    public Long getModelId() {
        String strModelId = getPageCache().get("KEY_MODEL_ID");
        Long modelId = 0L;
        if (StringUtils.isNotEmpty(strModelId)) {
            modelId = Long.valueOf(strModelId);
        }
        return modelId;
    }

    /**
     * Returns 0 only when KEY_BUSMODEL_ID is absent; otherwise the stored string is converted with
     * IDUtils.toLong.
     */
    public Long getBusinessModelId() {
        String strBusinessModelId = getPageCache().get("KEY_BUSMODEL_ID");
        return strBusinessModelId != null ? IDUtils.toLong(strBusinessModelId) : 0L;
    }
}
