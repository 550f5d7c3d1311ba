package kd.epm.eb.formplugin.billimpexp.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.formplugin.billimpexp.star.BillImportStart;

import java.util.Map;

/**
 * 引入入口的选择：参数 IMPSTARTCLASSNAME 指定的 BillImportStart 子类（构造参数为实体标识），否则为 BillImportStart
 */
public class BillImpExpStarFactory {

    public static BillImportStart getImportStart(String entityKey, Map<String, Object> customParams) {
        Object className = customParams == null ? null : customParams.get("IMPSTARTCLASSNAME");
        if (className == null) {
            return new BillImportStart(entityKey);
        }
        try {
            return (BillImportStart) Class.forName((String) className).getConstructor(String.class).newInstance(entityKey);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException(ResManager.loadResFormat("引入入口%1创建失败", "BillImpExpStarFactory_0", "epm-eb-formplugin", className));
        }
    }
}
