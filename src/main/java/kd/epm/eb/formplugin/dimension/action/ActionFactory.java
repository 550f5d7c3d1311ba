package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;
import kd.epm.eb.cube.dimension.entitys.MemberInfo;
import kd.epm.eb.cube.dimension.entitys.ModelInfo;
import kd.epm.eb.cube.dimension.entitys.ViewInfo;

/**
 * 维度成员界面的操作：按操作类型创建操作对象，按体系、维度、成员（及视图）读出当前操作的对象。
 */
public class ActionFactory {

    private ActionFactory() {
    }

    public static IAction getAction(DimMembActionEnum type, IFormView view, IFormPlugin plugin, IDataModel model,
                                    IPageCache pageCache, DimManagerInfo dimInfo) {
        MemberPermAction action;
        switch (type) {
            case ADDCHILD:
                action = new MemberAddChildAction(view, plugin, model, pageCache, dimInfo);
                break;
            case EDIT:
                action = new MemberEditAction(view, plugin, model, pageCache, dimInfo);
                break;
            case VIEW_PASTE:
                action = new ViewMemberPasteAction(view, plugin, model, pageCache, dimInfo);
                break;
            default:
                action = new MemberNameUpAction(view, plugin, model, pageCache, dimInfo, type.getKey());
                break;
        }
        action.setActionKey(type.getKey());
        return action;
    }

    public static DimManagerInfo buildDim(Long modelId, Long dimensionId, Long memberId) {
        return buildDim(modelId, dimensionId, memberId, null);
    }

    /** viewId 不为空时，成员取该视图的成员（eb_viewmember） */
    public static DimManagerInfo buildDim(Long modelId, Long dimensionId, Long memberId, Long viewId) {
        DynamicObject model = queryById("epm_model", "id,number,name", modelId);
        DynamicObject dim = queryById("epm_dimension", "id,number,name,shortnumber,membermodel,issysdimension", dimensionId);
        ModelInfo modelInfo = new ModelInfo();
        modelInfo.setId(model.getLong("id"));
        modelInfo.setNumber(model.getString("number"));
        modelInfo.setName(model.getString("name"));
        DimensionInfo dimInfo = new DimensionInfo();
        dimInfo.setId(dim.getLong("id"));
        dimInfo.setNumber(dim.getString("number"));
        dimInfo.setName(dim.getString("name"));
        dimInfo.setShortNumber(dim.getString("shortnumber"));
        dimInfo.setMembermodel(dim.getString("membermodel"));
        dimInfo.setSysDimension(dim.getBoolean("issysdimension"));
        ViewInfo viewInfo = null;
        String memberEntity = dimInfo.getMembermodel();
        if (IDUtils.isNotNull(viewId)) {
            DynamicObject view = queryById("eb_dimensionview", "id,number,name,usage", viewId);
            viewInfo = new ViewInfo();
            viewInfo.setId(view.getLong("id"));
            viewInfo.setNumber(view.getString("number"));
            viewInfo.setName(view.getString("name"));
            viewInfo.setUsage(view.getString("usage"));
            memberEntity = "eb_viewmember";
        }
        DynamicObject member = queryById(memberEntity, "id,number,name,parent,longnumber,level,membersource", memberId);
        MemberInfo memberInfo = new MemberInfo();
        memberInfo.setId(member.getLong("id"));
        memberInfo.setNumber(member.getString("number"));
        memberInfo.setName(member.getString("name"));
        memberInfo.setParentId(member.getLong("parent"));
        memberInfo.setLongnumber(member.getString("longnumber"));
        memberInfo.setLevel(member.getInt("level"));
        memberInfo.setMembersource(member.getString("membersource"));
        return new DimManagerInfo(modelInfo, dimInfo, memberInfo, viewInfo);
    }

    private static DynamicObject queryById(String entity, String fields, Long id) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, fields, new QFilter[]{new QFilter("id", "=", id)});
        if (row == null) {
            throw new KDBizException(ResManager.loadResFormat("数据(%1)不存在。", "ActionFactory_0", "epm-eb-formplugin", id));
        }
        return row;
    }
}
