/*
 * Builds the RecognitionPC function text as name(account,returnPeriod,confirmPeriod,rate%) from
 * form fields and attaches the account field's explanation as a tip. Both steps run on every call
 * to updateFunctionShow, and the text goes into "functionresult".
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.TextEdit;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

public class RPCFunctionEdit extends AbstractFunctionEditPlugin{
    @Override
    public void updateFunctionShow(){
        // The tip text comes from the ACCOUNT item's explain value and is added again on each
        // refresh.
        TextEdit control1 = (TextEdit) getFormView().getControl(FunctionItemEnum.ACCOUNT.getKey());
        Tips tips = new Tips();
        tips.setContent(new LocaleString(FunctionItemEnum.ACCOUNT.getExplain()));
        tips.setType("text");
        control1.addTips(tips);

        StringBuilder sb = new StringBuilder();
        sb.append(RuleFunctionEnum.RecognitionPC.getName());
        sb.append('(');
        IDataModel dataModel = getDataModel();
        String accountName = (String) dataModel.getValue(FunctionItemEnum.ACCOUNT.getKey());
        // A null account or return period leaves its slot empty.
        if(accountName != null){
            sb.append(accountName);
        }
        sb.append(',');
        String returnPeriod= (String) dataModel.getValue(FunctionItemEnum.RETURNPERIOD.getKey());
        if(returnPeriod != null){
            sb.append(returnPeriod);
        }
        sb.append(',');
        Integer confirmperiod = (Integer) dataModel.getValue(FunctionItemEnum.CONFIRMPERIOD.getKey());
        // The confirmation period has no null check, so a missing value appears as "null".
        sb.append(confirmperiod);
        sb.append(',');
        BigDecimal taxrate = (BigDecimal) dataModel.getValue(FunctionItemEnum.TAXRATE.getKey());
        // The rate is stored as a fraction and shown as a percentage: 0.06 becomes 6.00 and then
        // "6.00%". setScale(2) without a rounding mode throws ArithmeticException if the product
        // has more than two decimals, as with 0.12345.
        taxrate = taxrate.multiply(new BigDecimal(100));
        sb.append(taxrate.setScale(2));
        sb.append('%');
        sb.append(')');

        dataModel.setValue("functionresult", sb.toString());
    }
}
