/*
 * Builds the RecognitionSP function text from the account, the tax rate and the return-entry rows,
 * and validates those rows. updateFunctionShow writes name(account,rate%,cycle|scale%,...) into
 * "functionresult". dealCheckData rejects duplicate return cycles and requires the row scales to
 * sum to exactly 1. A total below 1 asks the user through a Yes/No confirmation; a total above 1
 * is blocked with a tip. Only a duplicate-free set summing to 1 returns true.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.TextEdit;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

public class RSPFunctionEdit extends AbstractFunctionEditPlugin{

    @Override
    public void updateFunctionShow(){
        TextEdit control1 = (TextEdit) getFormView().getControl(FunctionItemEnum.ACCOUNT.getKey());
        Tips tips = new Tips();
        tips.setContent(new LocaleString(FunctionItemEnum.ACCOUNT.getExplain()));
        tips.setType("text");
        control1.addTips(tips);

        StringBuilder sb = new StringBuilder();
        sb.append(RuleFunctionEnum.RecognitionSP.getName());
        sb.append('(');
        IDataModel dataModel = getDataModel();
        String accountName = (String) dataModel.getValue(FunctionItemEnum.ACCOUNT.getKey());
        // The account is appended unchecked, so an empty field shows as "null".
        sb.append(accountName);
        sb.append(',');
        BigDecimal taxrate = (BigDecimal) dataModel.getValue(FunctionItemEnum.TAXRATE.getKey());
        taxrate = taxrate.multiply(new BigDecimal(100));
        sb.append(taxrate.setScale(2));
        sb.append('%');
        sb.append(',');
        // 拼returnentity
        DynamicObjectCollection entity = dataModel.getEntryEntity(FunctionItemEnum.RETURNENTITY.getKey());
        // Each row becomes "cycle|percent," — rows (1, 0.4) and (2, 0.6) give "1|40.00%,2|60.00%"
        // once the last comma is removed. With no rows, the comma after the rate stays, giving
        // name(acct,13.00%,).
        if(!entity.isEmpty()){
            for(DynamicObject row :entity){
                sb.append(row.getInt("returncycle"));
                sb.append('|');
                // The rate variable is reused for each row's scale, converted the same way as the
                // tax rate.
                taxrate = row.getBigDecimal("returnscale");
                taxrate = taxrate.multiply(new BigDecimal(100));
                sb.append(taxrate.setScale(2));
                sb.append('%');
                sb.append(',');
            }
            // 去掉多余的','
            sb.deleteCharAt(sb.length()-1);
        }

        sb.append(')');

        dataModel.setValue("functionresult", sb.toString());
    }

    @Override
    boolean dealCheckData(){
        DynamicObjectCollection entitys = getDataModel().getEntryEntity(FunctionItemEnum.RETURNENTITY.getKey());
        BigDecimal scale = new BigDecimal(0);

        // 判断是否有重复的回款周期，并累计回款比例
        Set<Integer> periods = new HashSet<>(entitys.size());
        for(DynamicObject row:entitys){
            BigDecimal rowScale = row.getBigDecimal(FunctionItemEnum.RETURNSCALE.getKey());
            Integer period = row.getInt(FunctionItemEnum.RETURNCYCLE.getKey());
            if(periods.contains(period)){
                getFormView().showTipNotification(ResManager.loadKDString("存在重复的回款周期","RSPFunctionEdit_0","epm-eb-formplugin", new Object[0]));
                return false;
            }

            periods.add(period);
            scale = scale.add(rowScale);
        }
        // compareTo ignores scale, so a sum of 1.00 counts as equal to 1.
        int compare = scale.compareTo(BigDecimal.ONE);
        // 如果比例小于1 ，返回false，询问用户是否继续
        if(compare<0){
            // A total under 1, such as 0.4 + 0.5 = 0.9, opens a Yes/No confirmation whose reply
            // goes to the form plugin under the RETURNENTITY key. An empty entry list also lands
            // here, since its sum is 0.
            this.getFormView().showConfirm(ResManager.loadKDString("所有确认回款数之和与待确认数不等，是否再次修改函数","RSPFunctionEdit_1","epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(FunctionItemEnum.RETURNENTITY.getKey(), getFormPlugin()));
            return false;
        }else if(compare>0){
            // 大于1，返回false，不执行后续逻辑
            getFormView().showTipNotification(ResManager.loadKDString("总回款比率不可大于100%","RSPFunctionEdit_2","epm-eb-formplugin", new Object[0]));
            // A total over 1, such as 0.6 + 0.6 = 1.2, is refused outright with no option to
            // continue.
            return false;
        }
        // The rows are accepted only when there are no duplicate cycles and the scales sum to
        // exactly 1.
        return true;
    }
}
