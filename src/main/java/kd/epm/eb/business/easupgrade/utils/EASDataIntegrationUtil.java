package kd.epm.eb.business.easupgrade.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;

/**
 * 数据集成（含 EAS 升级的集成方案）的公共处理
 */
public class EASDataIntegrationUtil {

    /** 显示执行范围（各维度的成员范围文本） */
    public static void showExecuteRangeInfo(String scopeString, IFormView view) {
        view.showMessage(ResManager.loadKDString("执行范围", "EASDataIntegrationUtil_0", "epm-eb-business"), scopeString, MessageTypes.Default);
    }
}
