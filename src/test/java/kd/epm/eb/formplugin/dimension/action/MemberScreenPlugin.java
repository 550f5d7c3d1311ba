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

/** The dimension member screen's part (not in the repository): toolbar items and confirmations run the actions. */
public class MemberScreenPlugin extends BaseDimensionManager {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("btn_cut".equals(evt.getItemKey())) {
            getPageCache().put("cutViewMemberIds", SerializationUtils.serializeToBase64(dimInfo()));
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
            DimMembActionEnum type = evt.getCallBackId().startsWith("paste") ? DimMembActionEnum.VIEW_PASTE
                    : DimMembActionEnum.NAME_BY_COSTORG;
            IAction action = ActionFactory.getAction(type, getView(), this, getModel(), getPageCache(), dimInfo());
            action.doAction();
            action.afterAction();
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
