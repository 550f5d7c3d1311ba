package kd.epm.eb.formplugin.memberf7.newf7;

import java.util.Collections;
import java.util.EventObject;
import java.util.Set;

import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.ListRowClickEvent;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractSelectedF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;

/**
 * 成员多选列表 F7（eb_multiplememberf7）的已选成员：列表（billlistap、视图成员 viewmembers）中单击的成员加入已选，
 * 列在右侧（rightselect），翻页、切换树节点后保留。
 */
public class MemberSelectedF7 extends AbstractSelectedF7 implements ISelectedF7Cache {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.<BillList>getControl("billlistap").addListRowClickListener(this);
    }

    @Override
    protected void initData() {
        // 打开时没有已选的成员
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow row = evt.getCurrentListSelectedRow();
        Set<Long> ids = getSelectedIds(getPageCache());
        if (row == null || !ids.add((Long) row.getPrimaryKeyValue())) {
            return;
        }
        cacheSelectedIds(getPageCache(), ids);
        this.<F7SelectedList>getControl("rightselect").addItems(Collections.singletonList(
                new ValueTextItem(String.valueOf(row.getPrimaryKeyValue()), row.getName() + "(" + row.getNumber() + ")")));
    }
}
