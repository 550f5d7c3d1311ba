package kd.epm.eb.formplugin.memberf7.newf7;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 成员选择参数页面（eb_f7_param、bgm_eb_f7_param）：按期间用户自定义的设置在期间分录（periodentry）中。
 */
public class MemberParamSetPlugin extends AbstractFormPlugin {

    /**
     * 关闭按期间用户自定义时，期间分录中还有设置则提示先清空：返回 true 表示不能保存
     */
    public static boolean checkPeriodUserDefine(IFormView parameterView, IFormView view) {
        IDataModel model = parameterView.getModel();
        if (model.getEntryRowCount("periodentry") > 0) {
            view.showTipNotification(ResManager.loadKDString("关闭按期间用户自定义前，请先清空期间的自定义设置。",
                    "MemberParamSetPlugin_0", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }
}
