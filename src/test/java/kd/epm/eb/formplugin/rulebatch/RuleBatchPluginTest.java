package kd.epm.eb.formplugin.rulebatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.ModelCacheContext;

/** The rule batch screen: a batch made with its rules' ranges and saved; a stored batch opened and copied. */
class RuleBatchPluginTest {

    private static final String ROW = "{'idString':'9001','modelIdLongString':'1','businessModelIdLongString':'0','dimensionNumberString':'Account',"
            + "'formulaPojoList':[{'typeString':'member','numberString':'Sales'},{'typeString':'text','valueString':'='},{'typeString':'member','numberString':'Cash'}],"
            + "'ruleRangePojoList':[{'idString':'11','numberString':'Entity','nameString':'组织'}]}";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    private static String event(String name) {
        return event(name, ROW);
    }

    private static String event(String name, String rowJson) {
        JSONObject row = JSON.parseObject(rowJson);
        JSONObject args = new JSONObject();
        args.put("ruleManageRowPojo", row);
        args.put("ruleRangePojo", row.getJSONArray("ruleRangePojoList").get(0));
        args.put("modelPojo", JSON.parseObject("{'focusIdString':'9001','ruleManageRowPojoList':[" + row.toJSONString() + "]}"));
        return "custom:" + RuleBatchPlugin.CUSTOM_CONTROL + "=" + name + ":" + JSON.toJSONString(args, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static List<String> open(String type, String... steps) {
        String[] head = {"--data", "src/test/resources/rules/model.json", "--data", "src/test/resources/rules/batches.json",
                "form", RuleBatchUtils.FORM_ID, RuleBatchPlugin.class.getName(), "control:" + RuleBatchPlugin.CUSTOM_CONTROL + "=CustomControl",
                "param:" + OpenRuleBatchPojo.class.getName() + "=\"{\\\"modelIdLong\\\":1,\\\"ruleBatchIdLong\\\":72,\\\"typeString\\\":\\\"" + type + "\\\"}\""};
        String[] all = new String[head.length + steps.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(steps, 0, all, head.length, steps.length);
        assertEquals(0, Host.run(all));
        return HostLog.lines();
    }

    @Test
    void newBatchWithItsRangeSaved() {
        List<String> lines = open("NEW", event("saveModelPojo"), "set:dataset=300", "set:number=RB09", "set:name=新包",
                event("showDimForRuleRow"), "closed:rangeDimForRuleRow=[12]", event("deleteRuleRangPojo"), event("saveModelPojo"));
        assertTrue(lines.contains("[tip] 请填写编码、名称和数据集。"));
        assertTrue(lines.contains("[form] bos_listf7 Modal list=epm_dimension multi filter=[model = 1, number in [Account, BudgetPeriod]] callback=rangeDimForRuleRow"));
        assertTrue(lines.stream().anyMatch(l -> l.contains("{\"idString\":\"12\",\"nameString\":\"期间\",\"numberString\":\"BudgetPeriod\"}]}]")));
        // the dataset's dimension taken out of the range becomes one of the row's own dimensions
        assertTrue(lines.stream().anyMatch(l -> l.contains("\"individualRuleRangePojoList\":[{\"idString\":\"11\",\"nameString\":\"组织\",\"numberString\":\"Entity\"}]")));
        assertTrue(lines.contains("[success] 保存成功"));
        DynamicObject saved = QueryServiceHelper.queryOne(RuleBatchUtils.FORM_ID, "name,dataset,rules", new QFilter("number", "=", "RB09").toArray());
        assertEquals("新包 300", saved.getString("name") + " " + saved.getLong("dataset"));
        assertTrue(saved.getString("rules").contains("\"idString\":\"9001\""));
    }

    @Test
    void storedBatchOpenedAndCopied() {
        List<String> lines = open("OPEN");
        assertTrue(lines.contains("[value] number = RB02"));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[control] rulebatchcustom data") && l.contains("\"idString\":\"9002\"")));
        reset();
        lines = open("COPY", "set:number=RB10", "set:name=复制", event("saveModelPojo"));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[saved] eb_rulebatch ") && !l.endsWith(" 72")));
    }

    /** A rule whose left account is not a detail account of a dataset gets no range dimensions. */
    @Test
    void leftAccountMustBeADetailOfADataset() {
        String[] args = {"--data", "src/test/resources/rules/model.json", "form", RuleBatchUtils.FORM_ID, RuleBatchPlugin.class.getName(),
                "control:" + RuleBatchPlugin.CUSTOM_CONTROL + "=CustomControl",
                "param:" + OpenRuleBatchPojo.class.getName() + "=\"{\\\"modelIdLong\\\":1,\\\"typeString\\\":\\\"NEW\\\"}\"",
                event("showDimForRuleRow", ROW.replace("'numberString':'Sales'", "'numberString':'Revenue'"))};
        assertEquals(1, Host.run(args));
        assertTrue(HostLog.lines().contains("[exception] kd.bos.exception.KDBizException: 左式科目须为属于数据集的明细科目。"));
    }
}
