package kd.epm.eb.business.applybill.util;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.Pair;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.IFormView;
import kd.bos.entity.report.CellStyle;
import java.util.HashSet;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预算申报的公共查询
 */
public class BgApplyBillUtils {

    private static final String ADJUSTED_COLOR = "#FB2323";

    private static final BgApplyBillUtils INSTANCE = new BgApplyBillUtils();

    public static BgApplyBillUtils getInstance() {
        return INSTANCE;
    }

    /** 申报方案（eb_applyscheme，分录 entryentity：组织 org、申报模板 template）分给组织的申报模板 */
    public Set<Long> getTemplateByOrg(Long orgId, Long schemeId, Long modelId) {
        QFilter filter = new QFilter("id", "=", schemeId).and("model", "=", modelId).and("entryentity.org", "=", orgId);
        Set<Long> templates = new LinkedHashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query("eb_applyscheme", "entryentity.template as template",
                filter.toArray())) {
            templates.add(row.getLong("template"));
        }
        return templates;
    }

    /** 业务表格（biz 开头）的分录，不是明细分录 */
    public boolean isBizEntry(String entryKey) {
        return entryKey != null && entryKey.startsWith("biz");
    }

    /** 可用成员的控制：成员已含根成员下全部下级成员（或没有根成员）时不控制（null），否则成员须在其中 */
    public Pair<Boolean, Set<Long>> getControlMembIds(Member root, Set<Long> memberIds) {
        if (root == null) {
            return null;
        }
        Deque<Member> todo = new ArrayDeque<>(root.getChildren());
        while (!todo.isEmpty()) {
            Member member = todo.pop();
            if (!memberIds.contains(member.getId())) {
                return new Pair<>(Boolean.TRUE, memberIds);
            }
            todo.addAll(member.getChildren());
        }
        return null;
    }

    /** 成员及其各级上级 */
    public Set<Long> getMembsAncestor(Set<Long> memberIds, String dimNumber, IModelCacheHelper modelCacheHelper, Long viewId) {
        Set<Long> ids = new HashSet<>(memberIds);
        for (Long id : memberIds) {
            Member member = modelCacheHelper.getMember(dimNumber, viewId, id);
            if (member != null) {
                modelCacheHelper.getParents(viewId, member, false).forEach(p -> ids.add(p.getId()));
            }
        }
        return ids;
    }

    /** 已调整的单元格的样式：前景色标红 */
    public CellStyle createCellStype(String field, Integer rowIndex) {
        CellStyle style = new CellStyle();
        style.setFieldKey(field);
        style.setRow(rowIndex);
        style.setForeColor(ADJUSTED_COLOR);
        return style;
    }

    /** 单元格调整后即标色 */
    public void setOneAdjustedColumnColor(IFormView view, String entryKey, int rowIndex, String columnKey) {
        EntryGrid grid = view.getControl(entryKey);
        grid.setCellStyle(Collections.singletonList(createCellStype(columnKey, rowIndex)));
    }
}
