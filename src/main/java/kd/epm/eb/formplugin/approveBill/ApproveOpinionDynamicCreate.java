package kd.epm.eb.formplugin.approveBill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 审核意见页面：当前用户的常用审核意见（eb_approveopinion），按列表或菜单方式展示
 */
public class ApproveOpinionDynamicCreate {

    private static final ApproveOpinionDynamicCreate INSTANCE = new ApproveOpinionDynamicCreate();

    public static ApproveOpinionDynamicCreate getInstance() {
        return INSTANCE;
    }

    /**
     * @param curView vector_list 列表方式，vector_menu 菜单方式
     */
    public void setViewPanel(IFormView view, String curView) {
        boolean isList = "vector_list".equals(curView);
        view.setVisible(isList, "listpanel");
        view.setVisible(!isList, "menupanel");
        IDataModel model = view.getModel();
        model.deleteEntryData("opinionentry");
        for (DynamicObject opinion : QueryServiceHelper.query("eb_approveopinion", "opinion",
                new QFilter[]{new QFilter("user", "=", UserServiceHelper.getCurrentUserId())}, "seq")) {
            int row = model.createNewEntryRow("opinionentry");
            model.setValue("opinion", opinion.getString("opinion"), row);
        }
    }
}
