/*
 * Adapts the rule function editor to relation functions opened from a parent function. The
 * function type is locked to Relation. The function list is chosen from the parent's item key or
 * name. The dimension and attribute pickers are pinned to values the parent passes as custom form
 * parameters. When the form opens with a serialized functionInfo, the matching row is selected and
 * the inner edit page is restored from it. Editing an existing function and creating a new one
 * both go through initFunctionList and doAfterFunctionSelectChange.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.rulemanage.functionEdit.RuleFunctionEditPlugin;

/**
 * @Description 关联规则函数编辑界面
 */
public class RelationRuleFunctionEditPlugin extends RuleFunctionEditPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Disabled after the base class has set up new data; the combo's only item is Relation
        // (see updateFunTypeList).
        getView().setEnable(false, "functiontype");
    }

    @Override
    protected void updateFunTypeList() {
        ComboEdit itemc = (ComboEdit) getControl("functiontype");
        List<ComboItem> com = new ArrayList<>(16);
        com.add(new ComboItem(new LocaleString(RuleFunctionTypeEnum.Relation.getName()), RuleFunctionTypeEnum.Relation.getKey()));
        itemc.setComboItems(com);
        getModel().setValue("functiontype", RuleFunctionTypeEnum.Relation.getKey());
        // The type is also written to the show parameter, so it can be read from the form
        // parameters as well as from the model.
        getView().getFormShowParameter().setCustomParam("functionType", RuleFunctionTypeEnum.Relation.getKey());
    }

    @Override
    protected void initFunctionList() {
        String parentFunName = (String) getCustomFormParam("parentFunName");
        String parentFunItemKey = (String) getCustomFormParam("parentFunItemKey");
        List<RuleFunctionEnum> functionEnumList;
        // 父级为关联函数时，列出全部关联函数，但排除取属性函数
        if (FunctionItemEnum.RELATIONFUN.getKey().equalsIgnoreCase(parentFunItemKey)) {
            functionEnumList = RuleFunctionEnum.getFunctionsByType(RuleFunctionTypeEnum.Relation);
            // Removal is by name, so every entry whose name equals GetAttribute's is dropped.
            functionEnumList.removeIf(e -> e.getName().equals(RuleFunctionEnum.GetAttribute.getName()));
        } else {
            functionEnumList = RuleFunctionEnum.getFunctionsByParentFunName(parentFunName);
        }

        IDataModel dataModel = getModel();
        // Old rows are cleared first so that rebuilding the list does not append to earlier
        // entries.
        dataModel.deleteEntryData("entryentity");
        IRuleFunction ruleFunction = null;
        // When present, functionInfo is a Base64-serialized IRuleFunction of the function being
        // edited. Without it, the editor starts a new function.
        String functionInfo = (String)getView().getFormShowParameter().getCustomParam("functionInfo");
        if(StringUtils.isNotEmpty(functionInfo)){
            ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(functionInfo);
        }
        // A null or empty list leaves the grid empty and skips selection, but an edited function
        // is still restored below.
        if (functionEnumList != null && functionEnumList.size() > 0) {
            dataModel.batchCreateNewEntryRow("entryentity", functionEnumList.size());
            int rowIndex = 0;
            int selectRowIndex = 0;
            for (RuleFunctionEnum functionEnum : functionEnumList) {
                // Remembers the row whose name equals the edited function's name. With no match,
                // or for a new function, row 0 is selected. For example, with the list [A, B, C]
                // and B being edited, row 1 is selected.
                if(ruleFunction != null && functionEnum.getName().equals(ruleFunction.getFunctionName())){
                    selectRowIndex = rowIndex;
                }
                dataModel.setValue("functionname", functionEnum.getName(), rowIndex++);
            }
            EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
            entryGrid.selectRows(selectRowIndex);

            if(ruleFunction == null){
                // 在配置界面第一个函数
                String funName = functionEnumList.get(0).getName();
                doAfterFunctionSelectChange(funName);
            }else{
                // When editing, the panel follows the stored function name even if no row matched
                // it.
                doAfterFunctionSelectChange(ruleFunction.getFunctionName());
            }
            getOrSetSelectFunctionRowAfterInit(selectRowIndex);
        }
        // Resets the search text and the search row index after the list is rebuilt.
        getOrCacheSearchStr("");
        getOrSetSearchRowIndex(-2);
        if(ruleFunction != null){
            getFunctionEditPlugin().initPage(ruleFunction);
            getView().setEnable(false, "functiontype");
        }
    }

    @Override
    protected void doAfterFunctionSelectChange(String functionName) {
        // After the base handling, the dimension field is reset to the parent's dimension, which
        // may be empty if the parent passed none.
        super.doAfterFunctionSelectChange(functionName);
        String parentFunDim = (String) getCustomFormParam("parentFunDim");
        getModel().setValue(FunctionItemEnum.DIMENSIONLIST.getKey(), parentFunDim);
        // The three attribute functions reload their property list for the parent's dimension.
        // YearValue reloads the period property list. Other functions get no extra refresh.
        if(RuleFunctionEnum.Attribute.getName().equals(functionName) || RuleFunctionEnum.GetAttribute.getName().equals(functionName) || RuleFunctionEnum.IsAttribute.getName().equals(functionName)){
            getFunctionEditPlugin().updatePropList(parentFunDim);
        }else if(RuleFunctionEnum.YearValue.getName().equals(functionName)){
            getFunctionEditPlugin().updateSpecifiedPeriodPropList();
        }
    }

    @Override
    protected void initDimensionList2() {
        // Both entry points build the dimension list the same way.
        initDimensionList();
    }

    @Override
    protected void initDimensionList() {
        String parentFunDim = (String) getCustomFormParam("parentFunDim");
        String parentFunName = (String) getCustomFormParam("parentFunName");
        String parentFunItemKey = (String) getCustomFormParam("parentFunItemKey");
        ComboEdit dimList = (ComboEdit) getControl(FunctionItemEnum.DIMENSIONLIST.getKey());
        List<ComboItem> itemList = new ArrayList<>(8);
        IModelCacheHelper modelCache = getIModelCacheHelper();
        if(StringUtils.isNotEmpty(parentFunDim)){
            /* 父级指定了视角维度，则视角维度需指定为父级对应的值且不能修改 */
            Dimension dimension = modelCache.getDimension(parentFunDim);
            itemList.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
            dimList.setComboItems(itemList);
            getModel().setValue(FunctionItemEnum.DIMENSIONLIST.getKey(), dimension.getNumber());
            getView().setEnable(false, FunctionItemEnum.DIMENSIONLIST.getKey());
        }else if(FunctionItemEnum.RELATIONFUN.getKey().equalsIgnoreCase(parentFunItemKey) && RuleFunctionEnum.YearValue.getName().equalsIgnoreCase(parentFunName)){
            String parentAccSelDims = (String) getCustomFormParam("parentAccSelDims");
            List<String> parentAccSelDimList = new ArrayList<>(16);
            if(StringUtils.isNotEmpty(parentAccSelDims)){
                // parentAccSelDims is a JSON list of dimension numbers. When it is empty, only the
                // budget period is excluded.
                parentAccSelDimList = SerializationUtils.fromJsonString(parentAccSelDims, List.class);
            }
            List<Dimension> dims = modelCache.getDimensionList(Long.valueOf(getDatasetId()));
            // An empty dimension list leaves the combo items as they were.
            if(!dims.isEmpty()){
                for(Dimension dim : dims){
                    String dimNumber = dim.getNumber();
                    // 父级已经选中的维度不允许选择
                    if(parentAccSelDimList.contains(dimNumber)){
                        continue;
                    }
                    // 系统维度预算期间不显示
                    if(SysDimensionEnum.BudgetPeriod.getNumber().equalsIgnoreCase(dimNumber)){
                        continue;
                    }
                    itemList.add(new ComboItem(new LocaleString(dim.getName()), dim.getNumber()));
                }
                dimList.setComboItems(itemList);
            }
        }
    }

    @Override
    protected void initAttribute() {
        String parentFunAttribute = (String) getCustomFormParam("parentFunAttribute");
        // With no parent attribute, the attribute picker is left untouched.
        if(StringUtils.isEmpty(parentFunAttribute)){
            return;
        }
        ComboEdit attributeList = (ComboEdit) getControl(FunctionItemEnum.ATTRIBUTE.getKey());
        List<ComboItem> itemList = new ArrayList<>(16);

        QFBuilder qb = new QFBuilder();
        qb.add("model", "=", getModelId());
        qb.add("number", "=", parentFunAttribute);
        // Looks up the custom property by model and number. If none is found, the picker is
        // unchanged; otherwise it holds only that property, preselected and disabled.
        DynamicObject attribute = QueryServiceHelper.queryOne("eb_customproperty", "number,name", qb.toArrays());
        if(attribute != null){
            itemList.add(new ComboItem(new LocaleString(attribute.getString("name")), attribute.getString("number")));
            attributeList.setComboItems(itemList);
            getModel().setValue(FunctionItemEnum.ATTRIBUTE.getKey(), attribute.getString("number"));
            getView().setEnable(false, FunctionItemEnum.ATTRIBUTE.getKey());
        }
    }

}
