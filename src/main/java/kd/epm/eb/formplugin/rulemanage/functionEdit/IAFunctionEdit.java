/*
 * Builds the IsAttribute function text as name(dimension,attribute,value) from three form fields
 * and keeps dependent fields cleared when their parent changes. A dimension change reloads the
 * property list and clears the attribute. An attribute change clears the attribute value and its
 * cache entries. updateFunctionShow resolves the dimension name through the model cache and the
 * attribute name through eb_customproperty, while the attribute value goes in as entered. The
 * result is written into "functionresult".
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public class IAFunctionEdit extends AbstractFunctionEditPlugin {
    @Override
    public void updateFunctionShow() {
        IDataModel dataModel = getDataModel();
        StringBuilder sb = new StringBuilder();

        sb.append(RuleFunctionEnum.IsAttribute.getName());
        sb.append('(');
        // 维度
        String dimNumber = (String) dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        // With no dimension chosen the slot stays empty, e.g. name(,attr,val).
        if (StringUtils.isNotEmpty(dimNumber)) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            Dimension dimension = modelCache.getDimension(dimNumber);
            sb.append(dimension.getName());
        }

        sb.append(',');
        // 属性名称
        String atNumber = (String) dataModel.getValue(FunctionItemEnum.ATTRIBUTE.getKey());
        // The attribute name is looked up by model id plus attribute number, so the same number
        // under another model is not matched.
        if (StringUtils.isNotEmpty(atNumber)) {
            long modelId = getModelId();
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add(new QFilter("number", "=", atNumber));
            DynamicObject atDoj = QueryServiceHelper.queryOne("eb_customproperty", "id,number,name,dimension,dseq,version", qf.toArray());
            sb.append(atDoj.getString("name"));
        }

        sb.append(',');
        // 属性值
        String attributeVal = (String) dataModel.getValue(FunctionItemEnum.ATTRIBUTEVAL.getKey());
        // The value is appended without a null check, so an empty field shows as "null".
        sb.append(attributeVal);

        sb.append(')');

        dataModel.setValue("functionresult", sb.toString());
    }

    @Override
    public boolean dealPropertyChange(PropertyChangedArgs e) {
        boolean dealEd = super.dealPropertyChange(e);
        // Events the base plugin handles end here, before any clearing happens.
        if (dealEd) return true;
        String propName = e.getProperty().getName();
        if (propName.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
            // The new dimension number from the first change-set entry selects which attributes
            // are offered; the old attribute is then cleared because it belonged to the previous
            // dimension.
            updatePropList(((String) e.getChangeSet()[0].getNewValue()));
            getDataModel().setValue(FunctionItemEnum.ATTRIBUTE.getKey(), null);
        } else if (propName.equals(FunctionItemEnum.ATTRIBUTE.getKey())) {
            // 属性变更后清空属性值
            getDataModel().setValue(FunctionItemEnum.ATTRIBUTEVAL.getKey(), null);
            // Both the cached value and the "childIsFunByAttributeVal" flag are dropped, so the
            // cleared value is not restored from the cache.
            getPageCache().remove(FunctionItemEnum.ATTRIBUTEVAL.getKey());
            getPageCache().remove("childIsFunByAttributeVal");
        }
        // True is returned whether or not the property was one of the two handled here.
        return true;
    }
}
