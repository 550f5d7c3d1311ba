package kd.epm.eb.formplugin.dimension.action;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

/** 维度成员界面的成员操作：工具栏按钮与确认框回调执行对应的操作 */
public class MemberScreenPlugin extends BaseDimensionManager {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("btn_cut".equals(evt.getItemKey())) {
            String cut = SerializationUtils.serializeToBase64(dimInfo());
            getPageCache().put("cutViewMemberIds", cut);
            getPageCache().put("cutMemberIds", cut);
            return;
        }
        for (DimMembActionEnum type : DimMembActionEnum.values()) {
            if (type.getKey().equals(evt.getItemKey())) {
                IAction action = ActionFactory.getAction(type, getView(), this, getModel(), getPageCache(), dimInfo());
                action.beforeAction();
                if (action.isBeforeAction() && !action.isCallBack()) {
                    action.doAction();
                    action.afterAction();
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        if (evt.getResult() == MessageBoxResult.Yes || evt.getResult() == MessageBoxResult.OK) {
            IAction action = ActionFactory.getAction(confirmed(evt.getCallBackId()), getView(), this, getModel(),
                    getPageCache(), dimInfo());
            action.doAction();
            action.afterAction();
        }
    }

    /** 确认框回调对应的操作（见 MemberNameUpAction、ViewMemberPasteAction 的回调标识） */
    private static DimMembActionEnum confirmed(String callBackId) {
        switch (callBackId) {
            case "updateNameByAdminConfirmBack":
                return DimMembActionEnum.NAME_BY_ADMINORG;
            case "updateNameByBusConfirmBack":
                return DimMembActionEnum.NAME_BY_BUSORG;
            case "updateNameByCostConfirmBack":
                return DimMembActionEnum.NAME_BY_COSTORG;
            default:
                return DimMembActionEnum.VIEW_PASTE;
        }
    }

    private DimManagerInfo dimInfo() {
        return ActionFactory.buildDim(getModelId(), IDUtils.toLong(getView().getFormShowParameter().getCustomParam("dimension")),
                IDUtils.toLong(getModel().getValue("member")), IDUtils.toLong(getModel().getValue("view")));
    }

    @Override
    public void refreshMember() {
        getView().updateView("treeview");
    }
}
