package kd.epm.eb.formplugin.memberf7.newf7;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractRangeF7;

/**
 * 成员范围 F7（eb_memberrangef7）的已选范围：分录 entryentity（成员 memberid、number、name、上级 pid、范围 scope、
 * 是否剔除 exclude），打开时为参数 rangeF7Param 中已选的范围，成员树（MemberTreeF7）勾选的成员加入其中；可查找
 * （searchlist，listup/listdown 上一个、下一个）、上移、下移、删除、清空，确定时返回全部分录行。
 */
public class MemberRangeF7 extends AbstractRangeF7 {

    private static final String ENTRY = "entryentity";

    private RangeF7Param getRangeF7Param() {
        String param = getView().getFormShowParameter().getCustomParam("rangeF7Param");
        return param == null ? new RangeF7Param() : SerializationUtils.deSerializeFromBase64(param);
    }

    @Override
    protected void initUI(EventObject e) {
    }

    @Override
    protected void showUI() {
    }

    @Override
    protected void initData() {
        for (MemberCondition con : getRangeF7Param().getCon_list()) {
            addRange(getModel(), con.getId() == null ? null : Long.valueOf(con.getId()), con.getNumber(), con.getName(),
                    null, con.getRange(), Boolean.TRUE.equals(con.getRemoveBoolean()));
        }
    }

    /** 加入一个成员范围，成员已在分录中时不加 */
    static void addRange(IDataModel model, Long memberId, String number, String name, Long pid, String scope, boolean exclude) {
        for (DynamicObject row : model.getEntryEntity(ENTRY)) {
            if (StringUtils.equals(number, row.getString("number"))) {
                return;
            }
        }
        int row = model.createNewEntryRow(ENTRY);
        model.setValue("memberid", memberId, row);
        model.setValue("number", number, row);
        model.setValue("name", name, row);
        model.setValue("pid", pid, row);
        model.setValue("scope", scope, row);
        model.setValue("exclude", exclude, row);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 分录行即已选的范围，绑定时不另行处理
    }

    @Override
    public void search(SearchEnterEvent evt) {
        locate(-1, true);
    }

    @Override
    protected void click_searchUp(EventObject evt) {
        locate(getModel().getEntryCurrentRowIndex(ENTRY), false);
    }

    @Override
    protected void click_searchDown(EventObject evt) {
        locate(getModel().getEntryCurrentRowIndex(ENTRY), true);
    }

    /** 从 from 行起向下（或向上）选中下一个编码或名称含查找文本的行，到头时从另一头接着找 */
    private void locate(int from, boolean down) {
        String text = this.<Search>getControl("searchlist").getSearchKey();
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        for (int i = 1; StringUtils.isNotEmpty(text) && i <= rows.size(); i++) {
            int row = Math.floorMod(from + (down ? i : -i), rows.size());
            if ((rows.get(row).getString("number") + " " + rows.get(row).getString("name")).contains(text)) {
                this.<EntryGrid>getControl(ENTRY).selectRows(row);
                return;
            }
        }
        getView().showTipNotification(ResManager.loadKDString("未找到匹配项", "MemberRangeF7_0", "epm-eb-formplugin"));
    }

    @Override
    protected void click_moveUp(EventObject evt) {
        int row = getModel().getEntryCurrentRowIndex(ENTRY);
        if (row > 0) {
            getModel().moveEntryRowUp(ENTRY, row);
        }
    }

    @Override
    protected void click_moveDown(EventObject evt) {
        int row = getModel().getEntryCurrentRowIndex(ENTRY);
        if (row >= 0 && row < getModel().getEntryRowCount(ENTRY) - 1) {
            getModel().moveEntryRowDown(ENTRY, row);
        }
    }

    @Override
    protected void click_remove(EventObject evt) {
        getModel().deleteEntryRows(ENTRY, this.<EntryGrid>getControl(ENTRY).getSelectRows());
    }

    @Override
    protected void click_clearSelected(EventObject evt) {
        getModel().deleteEntryData(ENTRY);
    }

    @Override
    protected void click_submit(EventObject evt) {
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        if (rows.isEmpty() && getRangeF7Param().isMustSelected()) {
            getView().showTipNotification(ResManager.loadKDString("请选择成员。", "MemberRangeF7_1", "epm-eb-formplugin"));
            return;
        }
        getView().returnDataToParent(rows);
        getView().close();
    }

    @Override
    protected void click_cancel(EventObject evt) {
        getView().close();
    }
}
