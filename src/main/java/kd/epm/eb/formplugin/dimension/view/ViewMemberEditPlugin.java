package kd.epm.eb.formplugin.dimension.view;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 视图成员（eb_viewmember）编辑：组织视图的成员是内部或外部往来组织时，保存后其往来组织视图（IC_ + 视图编码）中的
 * 对应成员随之新增、移动或删除（ICViewMembUpdatePlugin）。
 */
public class ViewMemberEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (isEntityView()) {
            getPageCache().put("ICMEMBINFO", getICmembInfo());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        if ("save".equals(evt.getOperateKey()) && evt.getOperationResult().isSuccess() && isEntityView()) {
            new ICViewMembUpdatePlugin(this).checkICViewMember();
        }
    }

    /** 成员在往来组织视图中的上级：内部往来组织为 ICEntity，外部往来组织为 ICOEntity，都不是时为空 */
    public String getICmembInfo() {
        if (Boolean.TRUE.equals(getModel().getValue("isinnerorg"))) {
            return "ICEntity";
        }
        return Boolean.TRUE.equals(getModel().getValue("isouterorg")) ? "ICOEntity" : null;
    }

    private boolean isEntityView() {
        return SysDimensionEnum.Entity.getNumber().equals(getValue("dimension", "number"));
    }
}
