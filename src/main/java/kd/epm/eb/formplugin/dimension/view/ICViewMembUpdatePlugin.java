/*
 * Keeps the IC dimension view in step with the entity view member being edited on the
 * ViewMemberEditPlugin form. checkICViewMember compares the IC parent number cached in the page
 * under ICMEMBINFO with the one the form now reports. Inside one transaction it then deletes, adds
 * or re-parents the member with the same number in the eb_dimensionview numbered "IC_" plus the
 * edited view's number. Each of these writes eb_viewmember rows and then refreshes the affected
 * parents' leaf flags, after which the IC view's OLAP datasets are updated for the InternalCompany
 * dimension. The new parent number is cached only once the transaction succeeds.
 */
package kd.epm.eb.formplugin.dimension.view;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

public class ICViewMembUpdatePlugin {

    /**
     * Form plugin that supplies the page cache, the edited member's field values and the model id
     * to every method here.
     */
    private ViewMemberEditPlugin viewMemberEditPlugin;

    public ICViewMembUpdatePlugin(ViewMemberEditPlugin viewMemberEditPlugin) {
        this.viewMemberEditPlugin = viewMemberEditPlugin;
    }

    /**
     * Adds, deletes or moves the matching member in the IC view when the IC parent of the edited member changed.
     **/
    public void checkICViewMember() {
        // The cached value is the IC parent number as it was when last synced, so comparing it
        // with the form's current value tells which change happened.
        IPageCache pageCache = viewMemberEditPlugin.getPageCache();
        String oldICMembInfo = pageCache.get("ICMEMBINFO");
        String newICMembInfo = viewMemberEditPlugin.getICmembInfo();
        try(TXHandle handle = TX.required()){
            try {
                if(oldICMembInfo != null && newICMembInfo == null){
                    deleteICmember(oldICMembInfo);
                }else if(oldICMembInfo == null && newICMembInfo != null){
                    addICmember(newICMembInfo);
                }else if(oldICMembInfo == null && newICMembInfo == null || oldICMembInfo.equals(newICMembInfo)){
                    return;
                }else {
                    updateICmember(newICMembInfo,oldICMembInfo);
                }
                // Runs only after a delete, add or move, so the OLAP side sees the member rows
                // written in this same transaction.
                syncOlapDataIcEntity();

            }catch (Throwable e1){
                // Any failure, including a missing IC view, rolls back all member writes and
                // surfaces as one business exception carrying the original message.
                handle.markRollback();
                throw new KDBizException(ResManager.loadResFormat("\u66f4\u65b0\u5f80\u6765\u7ec4\u7ec7\u6210\u5458\u5931\u8d25\uff1a%1","ICViewMembUpdatePlugin_0","epm-eb-formplugin",new Object[]{e1.getMessage()}));
            }
        }
        // Written after the transaction closes, so a failed attempt leaves the old parent cached
        // and the next check compares against it again.
        pageCache.put("ICMEMBINFO",newICMembInfo);
    }

    private void syncOlapDataIcEntity() {
        String entityViewNum = (String) viewMemberEditPlugin.getValue("view", "number");
        Long modelId = viewMemberEditPlugin.getModelId();
        // The IC view is found by convention: within the model, its number is the entity view's
        // number prefixed with "IC_", e.g. view "V01" maps to "IC_V01".
        Long viewId = (Long) CommonServiceHelper.getValueFromDB("eb_dimensionview","id","number,model",new Object[]{"IC_"+entityViewNum,modelId});
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
        ShrekConfig defaultConfig = ShrekConfigServiceHelper.getDefaultConfig(model);
        List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, viewId);
        // Refreshes only the InternalCompany dimension, for the datasets tied to the IC view,
        // using the model's default Shrek config.
        ShrekOlapServiceHelper.updateDimension(Model.of(model), datasets, SysDimensionEnum.InternalCompany.getNumber(), defaultConfig);
    }

    /**
     * The argument is the previous IC parent number; the member itself is identified by the form's
     * current number.
     */
    private void deleteICmember(String oldParentNum) {
        String entityViewNum = (String) viewMemberEditPlugin.getValue("view", "number");
        Long modelId = viewMemberEditPlugin.getModelId();
        Long viewId = (Long) CommonServiceHelper.getValueFromDB("eb_dimensionview","id","number,model",new Object[]{"IC_"+entityViewNum,modelId});
        if(viewId == null){
            throw new KDBizException(ResManager.loadKDString("\u672a\u627e\u5230\u8be5\u7ec4\u7ec7\u89c6\u56fe\u5bf9\u5e94\u7684\u5f80\u6765\u7ec4\u7ec7\u89c6\u56fe","ICViewMembUpdatePlugin_1","epm-eb-formplugin",new Object[]{}));
        }
        QFBuilder qb = new QFBuilder();
        String number = (String) viewMemberEditPlugin.getValue("number", null);
        qb.add("view", "=", viewId);
        qb.add("number", "=", number);
        // The old parent id is looked up by number inside the IC view, so it can have its leaf
        // flag refreshed once the child rows are gone.
        Long oldParentId = (Long) CommonServiceHelper.getValueFromDB("eb_viewmember", "id","number,view", new Object[]{oldParentNum, viewId});
        // Removes every row in the IC view with the edited member's number, not just one under the
        // old parent.
        DeleteServiceHelper.delete("eb_viewmember", qb.toArrays());
        CommonServiceHelper.updateParentIsLeaf("eb_viewmember",oldParentId);
    }

    private void addICmember(String parentNum) {
        DynamicObject memb = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
        String entityViewNum = (String) viewMemberEditPlugin.getValue("view", "number");
        Long modelId = viewMemberEditPlugin.getModelId();
        Long viewId = (Long) CommonServiceHelper.getValueFromDB("eb_dimensionview","id","number,model",new Object[]{"IC_"+entityViewNum,modelId});
        if(viewId == null){
            throw new KDBizException(ResManager.loadKDString("\u672a\u627e\u5230\u8be5\u7ec4\u7ec7\u89c6\u56fe\u5bf9\u5e94\u7684\u5f80\u6765\u7ec4\u7ec7\u89c6\u56fe","ICViewMembUpdatePlugin_1","epm-eb-formplugin",new Object[]{}));
        }
        DynamicObject parentObj = CommonServiceHelper.getDynamicObject("eb_viewmember","id,longnumber", "number,view",  new Object[]{parentNum, viewId});
        Long parentId = parentObj.getLong("id");
        memb.set("parent", parentId);
        memb.set("id", GlobalIdUtil.genGlobalLongId());
        memb.set("membersource", 0);
        memb.set("model", modelId);
        // The dimension id is resolved per model by the InternalCompany dimension number.
        memb.set("dimension", CommonServiceHelper.getValueFromDB("epm_dimension", "id","number,model", new Object[]{SysDimensionEnum.InternalCompany.getNumber(), modelId}));
        memb.set("enable", 1);
        memb.set("status", "C");
        // Level is fixed at 4 and isleaf at 1, since the new row is created without children.
        memb.set("level", 4);
        String number = (String) viewMemberEditPlugin.getValue("number", null);
        // Links the view member to an IC base member with the same number, created when none
        // exists yet.
        memb.set("memberid", DimensionServiceHelper.getOrNewICBaseMember(number, modelId));
        memb.set("view", viewId);
        // The long number extends the parent's path, e.g. parent "ROOT!G1" and number "C01" give
        // "ROOT!G1!C01".
        memb.set("longnumber", parentObj.getString("longnumber") + "!" + number);
        memb.set("aggoprt", viewMemberEditPlugin.getValue("aggoprt", null));
        memb.set("name", viewMemberEditPlugin.getValue("name", null));
        // Placed after the existing siblings: if the highest dseq under the parent is 3, this
        // member gets 4.
        memb.set("dseq", CommonServiceHelper.getMaxDseqOfSameLevel("eb_viewmember",parentId,null) + 1);
        memb.set("isleaf", 1);
        memb.set("number", number);
        memb.set("modifier", UserUtils.getUserId());
        memb.set("modifydate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{memb});
        // Called after the save so the parent, which now has this child, is no longer marked as a
        // leaf.
        CommonServiceHelper.updateParentIsLeaf("eb_viewmember",parentId);
    }

    private void updateICmember(String newParentNum, String oldParentNum) {
        String entityViewNum = (String) viewMemberEditPlugin.getValue("view", "number");
        Long modelId = viewMemberEditPlugin.getModelId();
        Long viewId = (Long) CommonServiceHelper.getValueFromDB("eb_dimensionview","id","number,model",new Object[]{"IC_"+entityViewNum,modelId});
        if(viewId == null){
            throw new KDBizException(ResManager.loadKDString("\u672a\u627e\u5230\u8be5\u7ec4\u7ec7\u89c6\u56fe\u5bf9\u5e94\u7684\u5f80\u6765\u7ec4\u7ec7\u89c6\u56fe","ICViewMembUpdatePlugin_1","epm-eb-formplugin",new Object[]{}));
        }
        DynamicObject newParentObj = CommonServiceHelper.getDynamicObject("eb_viewmember","id,longnumber", "number,view",  new Object[]{newParentNum, viewId});
        String number = (String) viewMemberEditPlugin.getValue("number", null);
        Long newParentId = newParentObj.getLong("id");
        String newLongNumber = newParentObj.getString("longnumber") + "!" + number;
        // The new position and path are computed once from the new parent and applied to every
        // matching row, so all copies land at the same place.
        int dseq = CommonServiceHelper.getMaxDseqOfSameLevel("eb_viewmember", newParentId, null) + 1;
        QFilter qf = new QFilter("view", "=", viewId);
        qf.and("number", "=", number);
        DynamicObject[] members = BusinessDataServiceHelper.load("eb_viewmember", "id,parent,longnumber,dseq", qf.toArray());
        if(members != null){
            for(DynamicObject obj: members){
                obj.set("parent", newParentId);
                obj.set("longnumber", newLongNumber);
                obj.set("dseq", dseq);
            }
            SaveServiceHelper.save(members);
        }
        // Both the old and new parents are refreshed, because the old one may have lost its last
        // child and the new one has just gained one.
        Long oldParentId = (Long) CommonServiceHelper.getValueFromDB("eb_viewmember", "id","number,view", new Object[]{oldParentNum, viewId});
        CommonServiceHelper.updateParentIsLeaf("eb_viewmember",oldParentId);
        CommonServiceHelper.updateParentIsLeaf("eb_viewmember",newParentId);
    }
}
