package kd.epm.eb.formplugin.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.fix.FloatAreaSetting;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

class ExcelApiTest {

    private static final String DATA = "src/test/resources/excel/excel.json";

    @BeforeEach
    void reset() throws Exception {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
        EntityStore.load(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
    }

    /** As ExcelApi hands a call on: ExcelApiService's method of that name with the param. */
    private static Object call(String method, Object param) throws Exception {
        for (Method m : ExcelApiService.class.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == 1) {
                return m.invoke(new ExcelApiService(), param);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    void apiAnswersWithTheLicenceRefusal() {
        assertEquals(0, Host.run("--data", DATA, "api", ExcelApi.class.getName(), "{\"method\":\"getModelList\",\"param\":{}}"));
        assertTrue(HostLog.lines().get(HostLog.lines().size() - 1).contains("{\"Error\":\"No licence"), HostLog.lines().toString());
    }

    @Test
    void dimensionsOfTheModel() throws Exception {
        List<?> dims = (List<?>) call("getDimensionByModelId", map("modelId", 1L));
        assertEquals("[Entity, Account, ChangeType]", JSON.parseArray(JSON.toJSONString(dims)).stream()
                .map(d -> ((Map<?, ?>) d).get("number")).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    void membersCarryTheirViewAndViewsAreListed() throws Exception {
        String members = JSON.toJSONString(call("getMemberByModelId", map("modelId", 1L, "dimensionId", 10L)));
        assertTrue(members.contains("\"number\":\"E01\"") && members.contains("\"schemeId\":90"), members);
        assertTrue(JSON.toJSONString(call("getCslSchemeByModelId", map("modelId", 1L))).contains("\"number\":\"V1\""));
    }

    @Test
    void formulaWithoutFormulasOrWithAnUnknownMemberIsAnError() throws Exception {
        assertTrue(String.valueOf(((Map<?, ?>) call("getV", map("DimensionMembers", map("Entity", "E01")))).values()).contains("Formulas"));
        Map<String, Object> unknown = map("DimensionMembers", map("ChangeType", "CurrentPeriod"), "Formulas",
                Collections.singletonList(map("ModelId", 1, "QueryKey", "k3", "FormulaDimMembers", "e@E09,a@A01")));
        assertTrue(String.valueOf(((Map<?, ?>) call("getV", unknown)).get("k3")).startsWith("Err!"));
    }

    @Test
    void formulaWritesACellAndReadsItBackAndRefusesOccupation() throws Exception {
        Map<String, Object> set = map("DimensionMembers", map("ChangeType", "CurrentPeriod"), "Formulas",
                Collections.singletonList(map("ModelId", 1, "QueryKey", "k1", "FormulaDimMembers", "e@E02,a@A01", "Value", "750")));
        assertEquals("750", ((Map<?, ?>) call("setV", set)).get("k1"));
        Map<String, Object> get = map("DimensionMembers", map("ChangeType", "CurrentPeriod"), "Formulas",
                Collections.singletonList(map("ModelId", 1, "QueryKey", "k1", "FormulaDimMembers", "e@E02,a@A01")));
        assertEquals("750", String.valueOf(((Map<?, ?>) call("getV", get)).get("k1")));
        Map<String, Object> occupied = map("DimensionMembers", map("ChangeType", "Occupation"), "Formulas",
                Collections.singletonList(map("ModelId", 1, "QueryKey", "k2", "FormulaDimMembers", "e@E02,a@A01", "Value", "1")));
        assertTrue(String.valueOf(((Map<?, ?>) call("setV", occupied)).get("k2")).startsWith("Err!"));
    }

    @Test
    void schemeAssignOfTheModelGivesSchemeAndDimensions() throws Exception {
        Map<?, ?> record = JSON.parseObject(JSON.toJSONString(call("getSchemeAssignRecord", map("modelId", 1L))));
        assertEquals("RS01", ((Map<?, ?>) record.get("RptScheme")).get("number"));
        assertEquals(7, record.get("BudgetPeriod"));
        assertEquals(9, record.get("Version"));
    }

    @Test
    void reportOpensWithTemplateAndCubeDataInThousands() throws Exception {
        String params = "{\"baseInfo\":{\"modelId\":1,\"templateId\":60},\"dataUnit\":3,\"dimMember\":{\"Entity\":\"E01\",\"Account\":\"A01\"}}";
        Map<?, ?> ops = (Map<?, ?>) call("excelFirstRefreshData", params);
        assertEquals("T01", ((Map<?, ?>) ops.get("template")).get("number"));
        assertEquals("[{Entity=E01, Account=A01, value=1.00}]", ops.get(ExcelApiCommon.KEY_JSON).toString());
    }

    @Test
    void reportIsSubmittedAndItsProcessIsUnderway() throws Exception {
        String info = "{\"submitDims\":{\"modelId\":1,\"viewId\":0,\"orgId\":102,\"yearPeriodId\":0,\"dataTypeId\":0,\"versionId\":0,\"tempIds\":[60]}}";
        Map<?, ?> ops = (Map<?, ?>) call("doSubMit", info);
        assertTrue(ops.containsKey(ExcelApiCommon.KEY_SUC), ops.toString());
        DynamicObject process = BusinessDataServiceHelper.loadSingle(70L, "eb_reportprocess");
        assertEquals("5", process.getString("status"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(process.getLong("approvebill"), "eb_approvebill");
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(60L, bill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("tempid").getLong("id"));
    }

    @Test
    void solutionIsSavedListedAndDeleted() throws Exception {
        Map<?, ?> saved = JSON.parseObject(JSON.toJSONString(call("saveSolution", map("modelId", 1, "number", "S1", "name", "Mine",
                "dimMembers", Arrays.asList(map("type", 1, "dimensionId", 10, "member", "102"))))));
        assertEquals(true, saved.get("success"));
        assertEquals("102", ((List<?>) call("getSolutionDimMembers", map("modelId", 1))).stream()
                .map(m -> JSON.parseObject(JSON.toJSONString(m)).getString("member")).findFirst().orElse(null));
        assertEquals(true, JSON.parseObject(JSON.toJSONString(call("deleteSolution", map("solutionId", saved.get("id"))))).get("success"));
        assertEquals(0, ((List<?>) call("getSolutionList", map("modelId", 1))).size());
    }

    private static final String OPEN = "{\"pageCacheId\":\"p1\",\"baseInfo\":{\"modelId\":1,\"templateId\":60,\"orgId\":102,\"processType\":\"%s\",\"reportType\":\"1\"}}";
    private static final String SUBMIT = "{\"btnName\":\"%s\",\"excelReportLists\":[{\"baseInfo\":{\"modelId\":1,\"processId\":70}}]}";

    @Test
    void reportListCommitGivesTheSubmitInfoThenTheBillIsMade() throws Exception {
        Map<?, ?> ops = (Map<?, ?>) call("doOperate", map("paramSubMit", String.format(SUBMIT, "commit"), "paramOpenReport", String.format(OPEN, "REPORT")));
        String rptinfo = JSON.toJSONString(ops.get("rptinfo"));
        assertTrue(rptinfo.contains("\"tempIds\":[60]"), ops.toString());
        call("doSubMit", rptinfo);
        assertEquals("5", BusinessDataServiceHelper.loadSingle(70L, "eb_reportprocess").getString("status"));
    }

    @Test
    void taskOrgCommitNamesTheCommitterAndCancelWithdrawsTheBill() throws Exception {
        Map<?, ?> ops = (Map<?, ?>) call("doOperate", map("paramSubMit", String.format(SUBMIT, "orgcommit"), "paramOpenReport", String.format(OPEN, "TASK")));
        assertEquals("Alice", ((Map<?, ?>) ops.get("orgCommit")).get("auditName"));
        call("doSubMit", JSON.toJSONString(ops.get("rptinfo")));
        ops = (Map<?, ?>) call("doOperate", map("paramSubMit", String.format(SUBMIT, "cancelcommit"), "paramOpenReport", String.format(OPEN, "TASK")));
        assertTrue(ops.containsKey(ExcelApiCommon.KEY_SUC), ops.toString());
        assertEquals("2", BusinessDataServiceHelper.loadSingle(70L, "eb_reportprocess").getString("status"));
    }

    @Test
    void commitWithoutReportsIsRefusedOnTheSheet() throws Exception {
        Map<?, ?> ops = (Map<?, ?>) call("doOperate", map("paramSubMit", "{\"btnName\":\"commit\",\"excelReportLists\":[]}",
                "paramOpenReport", String.format(OPEN, "REPORT")));
        assertEquals("请选择报表。", ops.get(ExcelApiCommon.KEY_ERROR));
    }

    @Test
    void cellWriteIsCheckedThenStoredInTheCube() throws Exception {
        String cell = "{\"baseInfo\":{\"modelId\":1,\"templateId\":60},\"dataUnit\":3,\"value\":\"2\",\"dimMember\":{\"Entity\":\"%s\",\"Account\":\"A01\",\"ChangeType\":\"CurrentPeriod\"}}";
        assertTrue(String.valueOf(((Map<?, ?>) call("cellValueUpdate", String.format(cell, "E00"))).get(ExcelApiCommon.KEY_ERROR)).startsWith("Err!"));
        assertTrue(((Map<?, ?>) call("cellValueUpdate", String.format(cell, "E01"))).containsKey(ExcelApiCommon.KEY_SUC));
        assertEquals("[{Entity=E01, Account=A01, ChangeType=CurrentPeriod, value=2.00}]",
                ((Map<?, ?>) call("excelRefresh", String.format(cell, "E01"))).get(ExcelApiCommon.KEY_JSON).toString());
    }

    /** Template 60 with its model stored: Entity in view 90, B3:E10 a float area on Account. */
    private static void storeTemplateModel() {
        FixTemplateModel model = new FixTemplateModel();
        model.getDimemsionViews().put("Entity", 90L);
        model.getAreaRanges().add(new FloatAreaSetting("B3:E10", "Account"));
        DynamicObject template = BusinessDataServiceHelper.loadSingle(60L, "eb_templateentity");
        template.set("data", ObjectSerialUtil.toByteSerialized(model));
        SaveServiceHelper.save(new DynamicObject[] {template});
    }

    @Test
    void pageRelationGivesTheReportsDimensionsWithTheTemplatesViews() throws Exception {
        storeTemplateModel();
        String page = "{\"baseInfo\":{\"modelId\":1,\"templateId\":%d},\"dimMember\":{\"Entity\":\"%s\"}}";
        assertEquals("[{\"number\":\"Entity\",\"viewId\":90},{\"number\":\"Account\",\"viewId\":0},{\"number\":\"ChangeType\",\"viewId\":0}]",
                JSON.toJSONString(((Map<?, ?>) call("getPageRelation", String.format(page, 60, "E01"))).get(ExcelApiCommon.KEY_DIMENSTIONVIEWINFOS)));
        assertEquals("维度Entity没有成员E09。", ((Map<?, ?>) call("getPageRelation", String.format(page, 60, "E09"))).get(ExcelApiCommon.KEY_ERROR));
        assertEquals("报表模板不存在。", ((Map<?, ?>) call("getPageRelation", String.format(page, 99, "E01"))).get(ExcelApiCommon.KEY_ERROR));
    }

    @Test
    void floatRowsAreInsertedOnlyInTheTemplatesFloatArea() throws Exception {
        storeTemplateModel();
        String rows = "{\"baseInfo\":{\"modelId\":1,\"templateId\":60},\"startrow\":%d,\"endrow\":%d,\"startcol\":1,\"endcol\":4,"
                + "\"dimMember\":{\"Entity\":\"E01\",\"Account\":\"A01\"}}";
        assertEquals("{area=B3:E10, floatDim=Account, startrow=3, rows=2, members={Entity=E01}}",
                ((Map<?, ?>) call("insertFloatRows", String.format(rows, 3, 4))).get(ExcelApiCommon.KEY_FLOATAREAINFOS).toString());
        assertEquals("所选行不在报表的浮动区域内。", ((Map<?, ?>) call("insertFloatRows", String.format(rows, 9, 10))).get(ExcelApiCommon.KEY_ERROR));
        assertEquals("所选行不在报表的浮动区域内。", ((Map<?, ?>) call("insertFloatRows", String.format(rows, 4, 3))).get(ExcelApiCommon.KEY_ERROR));
    }

    @Test
    void clearedCellIsRemovedFromTheCube() throws Exception {
        String cell = "{\"baseInfo\":{\"modelId\":1,\"templateId\":60},\"dataUnit\":3,\"value\":%s,\"dimMember\":{\"Entity\":\"E01\",\"Account\":\"A01\",\"ChangeType\":\"CurrentPeriod\"}}";
        assertTrue(((Map<?, ?>) call("cellValueUpdate", String.format(cell, "\"2\""))).containsKey(ExcelApiCommon.KEY_SUC));
        assertTrue(((Map<?, ?>) call("cellValueUpdate", String.format(cell, "\"\""))).containsKey(ExcelApiCommon.KEY_SUC));
        assertEquals("[]", ((Map<?, ?>) call("excelRefresh", String.format(cell, "null"))).get(ExcelApiCommon.KEY_JSON).toString());
    }

    @Test
    void formulaWithAPercentSignInAnUnknownMemberIsAnError() throws Exception {
        Map<String, Object> unknown = map("DimensionMembers", map("ChangeType", "CurrentPeriod"), "Formulas",
                Collections.singletonList(map("ModelId", 1, "QueryKey", "k4", "FormulaDimMembers", "e@E9%,a@A01")));
        assertEquals("Err!参数[Entity]的成员[E9%]不存在。", String.valueOf(((Map<?, ?>) call("getV", unknown)).get("k4")));
    }
}
