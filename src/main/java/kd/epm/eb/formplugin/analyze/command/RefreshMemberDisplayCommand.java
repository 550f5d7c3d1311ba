/*
 * Rewrites the header text of each row and column member cell to match a member display type. Each
 * cell carries its name, number, simple name, long name and long number as user objects. The text
 * is built from these, and the long values are filled from the model cache when they are missing.
 * The changed cells are then sent to the page in one update.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.LinkedList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 刷新维成员的显示文本的命令
 */
public class RefreshMemberDisplayCommand extends DiffAnalyzeCommand {

    /**
     * 当前的成员显示类型
     **/
    private int memberDisplayType = -1;

    /**
     * Enum indexes are kept as ints so the display type can be compared with plain equality.
     */
    private static final int nameIndex = MemberDisplayTypeEnum.NAME.getIndex();
    private static final int numberIndex = MemberDisplayTypeEnum.NUMBER.getIndex();
    private static final int nameandnumberIndex = MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex();
    private static final int simplenameIndex = MemberDisplayTypeEnum.SIMPLENAME.getIndex();
    private static final int simnamenumberIndex = MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex();
    private static final int longnameIndex = MemberDisplayTypeEnum.LONGNAME.getIndex();
    private static final int longnumberIndex = MemberDisplayTypeEnum.LONGNUMBER.getIndex();
    private static final int longnamenumberIndex = MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex();

    /**
     * 刷新维成员的显示文本
     *
     * @param memberDisplayType 小于0时使用表格当前的显示类型
     */
    public RefreshMemberDisplayCommand(int memberDisplayType) {
        super();
        this.memberDisplayType = memberDisplayType;
    }

    @Override
    public void doExecute(IDiffAnalyzePlugin formPlugin) {
        List<ECell> eCells = new LinkedList<ECell>();
        if (this.memberDisplayType < 0) {
            this.memberDisplayType = formPlugin.getSpreadManager().getMemberDisplayType();
        }
        ISheet sheet = formPlugin.getSpreadManager().getEbook().getSheet(0);
        int valueRowStart = sheet.getValueAreaRowStart();
        int valueColStart = sheet.getValueAreaColStart();
        int maxRow = sheet.getRealMaxRows();
        int maxCol = sheet.getRealMaxCols();
        int col;
        ECell eCell;
        String value = null;
        //控制行 先取出来，然后设置成功value后，再更新到界面
        int row;
        // Row members sit in column 0 from the value-area start row up to the real row count.
        // Missing cells are skipped, not created.
        for (row = valueRowStart; row < maxRow; row++) {
            //不做新增处理
            eCell = sheet.getECellNotAdd(row, 0);
            if (eCell != null) {
                setCellValueByDisplayType(eCell);
                eCells.add(eCell);
            }
        }
        //控制列 先取出来，然后设置成功value后，再更新到界面
        if (valueRowStart > 1) {
            for (col = valueColStart; col < maxCol; col++) {
                //不做新增处理
                eCell = sheet.getECellNotAdd(0, col);
                if (eCell != null) {
                    setCellValueByDisplayType(eCell);
                    eCells.add(eCell);
                }
            }
        }
        formPlugin.getspreadContainer().updateCellValue2(eCells);
    }


    private void setCellValueByDisplayType(ECell eCell) {

        // Combined types join two values with a colon. For example, name "Sales" and number "S01"
        // give "Sales:S01".
        if (this.memberDisplayType == nameIndex) {
            eCell.setValue(eCell.getUserObject("name"));
        } else if (this.memberDisplayType == numberIndex) {
            eCell.setValue(eCell.getUserObject("memnumber"));
        } else if (this.memberDisplayType == nameandnumberIndex) {
            eCell.setValue(eCell.getUserObject("name")
                    + ":" + (String) eCell.getUserObject("memnumber"));
        } else if (this.memberDisplayType == longnameIndex) {
            ensureLongDisplay(eCell);
            eCell.setValue(eCell.getUserObject("longname"));
        } else if (this.memberDisplayType == longnumberIndex) {
            ensureLongDisplay(eCell);
            eCell.setValue(eCell.getUserObject("longnumber"));
        } else if (this.memberDisplayType == longnamenumberIndex) {
            ensureLongDisplay(eCell);
            eCell.setValue(eCell.getUserObject("longname")
                    + ":" + eCell.getUserObject("longnumber"));
        } else { //除上面六种外的简短显示，如果没有简短名称，则使用名称替代
            String simpleName = StringUtils.isNotEmpty((String) eCell.getUserObject("simplename")) ?
                    (String) eCell.getUserObject("simplename")
                    : (String) eCell.getUserObject("name");
            // Any other unmatched type leaves the cell value as it was.
            if (this.memberDisplayType == simplenameIndex) {
                eCell.setValue(simpleName);
            } else if (this.memberDisplayType == simnamenumberIndex) {
                eCell.setValue(simpleName + ":"
                        + (String) eCell.getUserObject("memnumber"));
            }
        }

    }

    /**
     * 确保存在长名及长编码，如果不存在，则直接从缓存中重新取值
     *
     * @param eCell      -
     */
    private void ensureLongDisplay(ECell eCell) {
        // Runs the lookup only when either long value is missing. The filled values are stored
        // back on the cell, so later refreshes can skip the cache.
        if (eCell != null && (eCell.getUserObject("longname") == null
                || eCell.getUserObject("longnumber") == null)) {
            String dimNumber = (String) eCell.getUserObject("dimnumber");
            String memNumber = (String) eCell.getUserObject("memnumber");
            IModelCacheHelper modelCacheHelper = formPlugin.getModelCacheHelper();
            Long viewId = formPlugin.getViewId(dimNumber);
            // Looks the member up in the dimension's view, and uses the plugin held by the base
            // command for both the cache and the view id.
            Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
            if (member != null) {
                eCell.setUserObject("longnumber", member.getLongNumber());
                eCell.setUserObject("longname", member.getLongName(
                        modelCacheHelper.getParentsByOrder(viewId, member, false)));
            } else {
                // If the member is not in the cache, the plain number and name are used, so the
                // long display types still have text.
                eCell.setUserObject("longnumber", memNumber);
                eCell.setUserObject("longname", eCell.getUserObject("name"));
            }
        }

    }
}
