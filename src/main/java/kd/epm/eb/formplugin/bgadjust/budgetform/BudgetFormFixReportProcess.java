/*
 * Shows a fixed report beside a budget adjustment bill and lets clicks on it locate entries in
 * that bill. After creation it locks Sheet1, hides every context menu item and never refreshes
 * OLAP data. A single click stores the clicked cell's dimension members, Base64-serialized, and
 * the entity view id in the parent view's page cache, or clears the member entry when the cell has
 * no members. A double-click on a locked cell passes the members and entity view id to the
 * grandparent view through AdjustUtil. The entity view id defaults to the current one unless the
 * selected area has its own "Entity_" view.
 */
package kd.epm.eb.formplugin.bgadjust.budgetform;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

/**
 * 报表联查调整单
 */
public class BudgetFormFixReportProcess extends FixReportProcess {

    public BudgetFormFixReportProcess() {
    }

    public BudgetFormFixReportProcess(IFormPlugin parentPlugin) {
        super(parentPlugin);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //锁定工作表
        getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
        // getHideContextMenuItems returns the full item list, so no right-click action stays
        // available on this report.
        spreadContainer.hideContextMenuItems(getHideContextMenuItems(), null);//隐藏右键菜单
    }

    /**
     * 定位到调整单点击
     */
    @Override
    public void cellClick(SpreadSelector selector) {
        super.cellClick(selector);
        IFormView parentView = getView().getParentView();
        // Without a parent view there is no page cache to write to, so only the base click
        // behaviour runs.
        if (parentView == null) {
            return;
        }
        Map<String, String> dimMemberMap = getMemberMapByCell(selector.getStartRow(), selector.getStartCol());
        if(CollectionUtils.isNotEmpty(dimMemberMap)){
            parentView.getPageCache().put("rptDimMemberCache", SerializationUtils.serializeToBase64(dimMemberMap));
            parentView.getPageCache().put("rptOrgViewIdCache", getEntityViewId().toString());
        }else{
            // Clearing the member entry keeps the parent from reusing an earlier cell's members
            // when this cell maps to none.
            parentView.getPageCache().put("rptDimMemberCache", null);
        }
    }

    /**
     * 预算调整的报表联查数据
     * 左：调整单
     * 右：报表，隐藏菜单，点击只是报表定位到调整单，刷新不影响
     */
    @Override
    public void doubleClickLockedCell(int row, int col) {
        super.doubleClickLockedCell(row, col);
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }

        // The grandparent view receives the members; if it is absent the double-click does nothing
        // beyond the base behaviour.
        IFormView adjustBillView = parentView.getParentView();
        if (adjustBillView != null) {
            //获取报表格式维度对应的维度
            Map<String, String> dimMemberMap = getMemberMapByCell(row, col);
            Long entityViewId = getEntityViewId();
            AdjustUtil.handleReportDimMember(adjustBillView, dimMemberMap, entityViewId);
            getView().sendFormAction(adjustBillView);
        }

    }


    @Override
    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        //把所有操作都屏蔽掉
        return Lists.newArrayList(ContextMenuItemsEnum.values());
    }


    @Override
    protected void refreshOlapData(OlapQuerySync olapQuerySync, Map<String, Set<CellDimMember>> allDimMems) {
        //调整单报表不需要刷新olap
    }

    /**
     * 获取报表维度的实体视图id
     */
    private Long getEntityViewId() {
        Long entityViewId = IDUtils.toLong(getCurrentEntityViewId());
        // 取当前选中区域的 Area 对象
        SpreadSelector selector = getSpreadSelector();
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
        // A selection outside any area falls back to the current entity view id.
        if (areaInfo == null) {
            return entityViewId;
        }
        String areaIndex = areaInfo.getMultiAreaManager().getAreaIndex();
        if (StringUtils.isNotEmpty(areaIndex)) {
            Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
            // For area index "2" the key is "Entity_2"; if no such entry exists, the default id is
            // kept.
            if (dimensionViews.containsKey("Entity_" + areaIndex)) {
                entityViewId = dimensionViews.get("Entity_" + areaIndex);
            }
        }
        return entityViewId;
    }
}
