package kd.epm.eb.formplugin.memberf7.newf7;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractSelectedF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;

/**
 * 成员多选列表 F7（eb_multiplememberf7）的已选成员：列表（billlistap、视图成员 viewmembers）中单击的成员加入已选，
 * 列在右侧（rightselect），翻页、切换树节点后保留；列表全选时选中的行加入已选，取消选择时列表的行移出已选，右侧移除
 * 一个（或全部）时移出已选。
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
        if (row != null && ids.add((Long) row.getPrimaryKeyValue())) {
            pick(ids);
        }
    }

    @Override
    public void ListRowSelectAllEvent(ListRowSelectAllEvent event) {
        Set<Long> ids = getSelectedIds(getPageCache());
        ((BillList) event.getSource()).getSelectedRows().forEach(row -> ids.add((Long) row.getPrimaryKeyValue()));
        pick(ids);
    }

    @Override
    public void ListRowClearAllEvent(EventObject event) {
        Set<Long> ids = getSelectedIds(getPageCache());
        ((BillList) event.getSource()).getCurrentListAllRowCollection().forEach(row -> ids.remove(row.getPrimaryKeyValue()));
        pick(ids);
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        Set<Long> ids = getSelectedIds(getPageCache());
        if (evt.getParam() == null) {
            ids.clear();
        } else {
            ids.remove(IDUtils.toLong(evt.getParam()));
        }
        cacheSelectedIds(getPageCache(), ids);
    }

    /** 缓存已选的成员，右侧按选择的先后列出 */
    private void pick(Set<Long> ids) {
        cacheSelectedIds(getPageCache(), ids);
        Map<Object, Map<String, Object>> members = MemberVirtualListF7.members(getPageCache());
        List<ValueTextItem> items = new ArrayList<>();
        for (Long id : ids) {
            Map<String, Object> member = members.get(id);
            if (member != null) {
                items.add(new ValueTextItem(String.valueOf(id), member.get("name") + "(" + member.get("number") + ")"));
            }
        }
        F7SelectedList selected = getControl("rightselect");
        selected.removeAllItemsByClient();
        selected.addItems(items);
    }
}
