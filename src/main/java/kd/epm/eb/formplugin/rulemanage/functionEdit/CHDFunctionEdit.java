/*
 * Builds the display text of the Children rule function from the form's dimension and member
 * fields, and resets the member choice when the dimension changes. dealPropertyChange lets the
 * base plugin handle the event first and reacts only when it declines. updateFunctionShow reads
 * the current model values and writes the text into "functionresult", so it shows whatever state
 * the property handler left behind.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.StringUtils;

public class CHDFunctionEdit extends AbstractFunctionEditPlugin {


    @Override
    public boolean dealPropertyChange(PropertyChangedArgs e) {
        // When the base plugin reports the event as handled, its result is returned and the
        // dimension logic below is skipped.
        boolean dealed = super.dealPropertyChange(e);
        if (dealed) {
            return dealed;
        }
        String key = e.getProperty().getName();
        if(key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())){
            // 仅清空，更改维度不进行选中
            getDataModel().setValue(FunctionItemEnum.DIMEMBER.getKey(), null);
            // The cached member entry and the "childIsFun" flag are removed along with the model
            // value, so no selection tied to the old dimension survives.
            getPageCache().remove(FunctionItemEnum.DIMEMBER.getKey());
            getPageCache().remove("childIsFun");
        }
        // True is returned for every property, including ones this class does not react to.
        return true;
    }

    @Override
    public void updateFunctionShow(){
        IDataModel dataModel = getDataModel();
        StringBuilder sb = new StringBuilder();

        sb.append(RuleFunctionEnum.Children.getName());
        sb.append('(');
        // 维度
        String dimNumber = (String)dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        // An empty dimension leaves the first slot blank, giving text of the form name(,member).
        if(StringUtils.isNotEmpty(dimNumber)){
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            Dimension dimension = modelCache.getDimension(dimNumber);
            sb.append(dimension.getName());
        }

        sb.append(',');

        // When no member is chosen, appending a null String writes the text "null".
        sb.append((String)dataModel.getValue(FunctionItemEnum.DIMEMBER.getKey()));

        sb.append(')');

        dataModel.setValue("functionresult", sb.toString());

    }
}
