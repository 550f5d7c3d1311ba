package kd.epm.eb.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;

class ApplyTemplateBatchSetRowMembersPluginTest {

    private static final String ROW = "kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn";
    private static final String COLUMNS = "{\"columns\":["
            + "{\"@class\":\"" + ROW + "\",\"key\":\"e1\",\"dimNumber\":\"Entity\",\"category\":\"h\","
            + "\"dimensionMemberRanges\":[{\"id\":\"101\",\"number\":\"E00\",\"name\":\"Group\",\"scope\":\"10\"}]},"
            + "{\"@class\":\"" + ROW + "\",\"key\":\"a1\",\"dimNumber\":\"Account\",\"category\":\"h\"},"
            + "{\"@class\":\"" + ROW + "\",\"key\":\"e2\",\"dimNumber\":\"Entity\",\"category\":\"e\",\"bizPlanTabKey\":\"k2\"}],"
            + "\"bizTableConfigList\":[{\"tabKey\":\"k2\"}]}";

    /** Both row dimensions of the main table are shown; the entity's members are set, and the biz table's follow. */
    @Test
    void rowMembersSetForSeveralRowsAndSyncedToTheBizTable() {
        assertEquals(0, TemplateHost.run("eb_applytemplate_batchrow", ApplyTemplateBatchSetRowMembersPlugin.class,
                "control:line1=TextEdit", "control:line2=TextEdit", "param:columnList=" + JSON.toJSONString(COLUMNS),
                "param:rowDimColumnKeys=" + JSON.toJSONString("[\"e1\",\"a1\"]"), "param:dimAreaPanel=main",
                "param:modelId=1", "param:dataSetId=70"));
        String entityLine = HostLog.lines().contains("[value] line1 = Group") ? "line1" : "line2";
        FormView view = (FormView) Host.lastView();
        view.getControl(entityLine).fireClick();
        assertTrue(TemplateHost.printed("[form] eb_memberrangef7"), "the member range F7 is shown");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(member("101", "E00", "Group", "50"));
        rows.add(member("102", "E01", "Head office", "10"));
        view.fireClosedCallBack(entityLine, rows);
        assertTrue(HostLog.lines().contains("[value] " + entityLine + " = Group, Head office"));
        view.getControl("btnok").fireClick();
        ColumnList returned = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(
                (String) view.getReturnData(), ColumnList.class);
        assertEquals("E01", ((RowDimensionColumn) returned.getColumns().get(2)).getDimensionMemberRanges().get(1).getNumber());
    }

    /** On a biz table, the row dimensions that the main form gives are read-only. */
    @Test
    void mainFormRowDimensionsAreLockedOnABizTable() {
        assertEquals(0, TemplateHost.run("eb_applytemplate_batchrow", ApplyTemplateBatchSetRowMembersPlugin.class,
                "control:line1=TextEdit", "control:line2=TextEdit", "param:columnList=" + JSON.toJSONString(COLUMNS),
                "param:rowDimColumnKeys=" + JSON.toJSONString("[\"e1\",\"a1\"]"), "param:dimAreaPanel=biz",
                "param:mainFormRowDims=" + JSON.toJSONString("[\"Entity\"]"), "param:modelId=1", "param:dataSetId=70"));
        String entityLine = HostLog.lines().contains("[value] line1 = Group") ? "line1" : "line2";
        assertTrue(HostLog.lines().contains("[enable] " + entityLine + " = false"));
    }

    private static DynamicObject member(String id, String number, String name, String scope) {
        DynamicObject row = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("member"));
        row.set("memberid", id);
        row.set("number", number);
        row.set("name", name);
        row.set("scope", scope);
        return row;
    }
}
