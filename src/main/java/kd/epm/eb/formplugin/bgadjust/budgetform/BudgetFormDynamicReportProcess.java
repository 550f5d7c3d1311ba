/*
 * Shows a budget form report inside the adjustment flow, with the first sheet locked, every
 * context menu item hidden and OLAP refresh turned off. A single click writes the clicked cell's
 * dimension members (as Base64) and the entity view id into the parent view's page cache, or
 * clears the member entry when the cell has none. Double-clicking a locked cell passes the same
 * members and entity view to the grandparent adjust bill view through AdjustUtil. It then sends
 * that view's form action so its changes reach the client. getEntityViewId picks the entity view
 * from the Entity partition of the selected cell's row or column.
 */
package kd.epm.eb.formplugin.bgadjust.budgetform;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

public class BudgetFormDynamicReportProcess extends DynamicReportProcess {

    public BudgetFormDynamicReportProcess() {
    }

    public BudgetFormDynamicReportProcess(IFormPlugin parentPlugin) {
        super(parentPlugin);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
        // Every context menu item is hidden, because getHideContextMenuItems returns all enum
        // values.
        this.spreadContainer.hideContextMenuItems(this.getHideContextMenuItems(), null);
    }

    @Override
    public void cellClick(SpreadSelector selector) {
        super.cellClick(selector);

        // 父界面是预算调整单的数据录入界面（标准表）
        IFormView parentView = this.getView().getParentView();
        // Without a parent view there is no page cache to write the cell's members into.
        if (parentView == null) {
            return;
        }

        Map<String, String> dimMemberMap = this.getMemberMapByCell(selector.getStartRow(), selector.getStartCol());
        if (CollectionUtils.isNotEmpty(dimMemberMap)) {
            // The entity view id is stored as a string next to the members, so both describe the
            // same clicked cell.
            parentView.getPageCache().put("rptDimMemberCache", SerializationUtils.serializeToBase64(dimMemberMap));
            parentView.getPageCache().put("rptOrgViewIdCache", this.getEntityViewId().toString());
        } else {
            // The member entry is cleared when the cell has no dimension members, so the parent
            // does not keep the previous cell's members.
            parentView.getPageCache().put("rptDimMemberCache", null);
        }
    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
        super.doubleClickLockedCell(row, col);

        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // 父界面是预算表，打开时调整单单据界面为父界面
            IFormView adjustBillView = parentView.getParentView();
            if (adjustBillView != null) {
                Map<String, String> dimMemberMap = this.getMemberMapByCell(row, col);
                Long entityViewId = getEntityViewId();
                AdjustUtil.handleReportDimMember(adjustBillView, dimMemberMap, entityViewId);
                // Sends the form actions queued on the adjust bill view, so the changes made by
                // handleReportDimMember are pushed to that view.
                getView().sendFormAction(adjustBillView);
            }
        }
    }

    @Override
    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        return Lists.newArrayList(ContextMenuItemsEnum.values());
    }

    @Override
    protected void refreshOlapData(OlapQuerySync olapQuerySync) {
    }

    /**
     * Starts from the current entity view id and reads the start cell of the current spread
     * selection. If the row partition has an Entity member, its partition picks the view. The
     * column partition is checked only when the row has no Entity member. Example: partition "p1"
     * uses dimensionViews["Entity_p1"] when that key exists; otherwise the default is kept.
     */
    private Long getEntityViewId() {
        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();
        
        // 行切片、列切片
        Map<String, CellDimMember> rowMems = getSpreadManager().getRowpartitionDimMemsByRow(row);
        Map<String, CellDimMember> colMems = getSpreadManager().getColpartitionDimMemsByCol(col);
        Long entityViewId = IDUtils.toLong(this.getCurrentEntityViewId());
        Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();

        if (rowMems.containsKey(SysDimensionEnum.Entity.getNumber())) {
            CellDimMember entityMember = rowMems.get(SysDimensionEnum.Entity.getNumber());
            String partition = entityMember.getPartition();
            if (StringUtils.isNotEmpty(partition) && dimensionViews.containsKey("Entity_" + partition)) {
                entityViewId = dimensionViews.get("Entity_" + partition);
            }
        } else if (colMems.containsKey(SysDimensionEnum.Entity.getNumber())) {
            CellDimMember entityMember = colMems.get(SysDimensionEnum.Entity.getNumber());
            String partition = entityMember.getPartition();
            if (StringUtils.isNotEmpty(partition) && dimensionViews.containsKey("Entity_" + partition)) {
                entityViewId = dimensionViews.get("Entity_" + partition);
            }
        }
        return entityViewId;
    }
}
