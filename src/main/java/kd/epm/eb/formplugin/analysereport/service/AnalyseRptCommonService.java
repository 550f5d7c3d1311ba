package kd.epm.eb.formplugin.analysereport.service;

import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.NumberCheckUtils;

/**
 * 分析报告的公共校验
 */
public class AnalyseRptCommonService {

    /** 编码是否合规；不合规时提示原因 */
    public static boolean numberFormatCheck(String number, IFormView view) {
        String tip = NumberCheckUtils.checkNumberRule(number);
        if (!tip.isEmpty()) {
            view.showTipNotification(tip);
            return false;
        }
        return true;
    }
}
