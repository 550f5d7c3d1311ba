package kd.epm.eb.formplugin.rulemanage.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

/** The rule screen's range actions: the front end sends the rule row and the model, the actions send back the changed model. */
class RuleRangeJsActionTest {

    /** Rule "Sales = Cash" on the account dimension, its range: Entity North; Cash may name an Entity member on the right. */
    private static final String ROW = "{'idString':'9001','modelIdLongString':'1','businessModelIdLongString':'0','dimensionNumberString':'Account',"
            + "'formulaPojoList':[{'typeString':'member','numberString':'Sales'},{'typeString':'text','valueString':'='},"
            + "{'typeString':'member','numberString':'Cash','valueString':'回款'%s}],"
            + "'ruleRangePojoList':[{'idString':'11','numberString':'Entity','nameString':'组织','ruleRangMemberPojoList':"
            + "[{'idString':'2002','numberString':'North','nameString':'北区','scopeString':'10'}]}]}";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    private static String event(String name, String right, boolean range) {
        JSONObject row = JSON.parseObject(String.format(ROW, right));
        JSONObject args = new JSONObject();
        args.put("ruleManageRowPojo", row);
        args.put("modelPojo", JSON.parseObject("{'ruleManageRowPojoList':[" + row.toJSONString() + "]}"));
        if (range) {
            args.put("ruleRangePojo", row.getJSONArray("ruleRangePojoList").get(0));
            args.put("ruleRangMemberPojo", row.getJSONArray("ruleRangePojoList").getJSONObject(0).getJSONArray("ruleRangMemberPojoList").get(0));
        }
        return "custom:" + RuleManagePlugin3.CUSTOM_CONTROL + "=" + name + ":" + JSON.toJSONString(args, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static List<String> run(int exit, String... steps) {
        String[] head = {"--data", "src/test/resources/rules/model.json", "form", "eb_rulemanage", RuleManagePlugin3.class.getName(), "param:model=1"};
        String[] all = new String[head.length + steps.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(steps, 0, all, head.length, steps.length);
        assertEquals(exit, Host.run(all));
        return HostLog.lines();
    }

    private static String model(List<String> lines, int nth) {
        return lines.stream().filter(l -> l.startsWith("[control] rulemanagecustom data")).skip(nth).findFirst().orElse("");
    }

    /** A range dimension picked from the account's dataset dimensions is added; a range member removed. */
    @Test
    void rangeDimensionAddedAndMemberRemoved() {
        List<String> lines = run(0, event("showDimForRuleRow", "", false), "closed:rangeDimForRuleRow=[12]",
                event("deleteRuleRangMember", "", true));
        assertTrue(lines.contains("[form] bos_listf7 Modal list=epm_dimension multi filter=[model = 1, number in [Account, BudgetPeriod]] callback=rangeDimForRuleRow"));
        assertTrue(model(lines, 0).contains("{\"idString\":\"12\",\"nameString\":\"期间\",\"numberString\":\"BudgetPeriod\"}"));
        assertTrue(model(lines, 0).contains("\"frontMethodNameString\":\"updateModelPojo\""));
        assertTrue(model(lines, 1).contains("\"numberString\":\"Entity\",\"ruleRangMemberPojoList\":[]"));
    }

    /** A range dimension whose member the right side names cannot be removed; without such a member it goes. */
    @Test
    void rangeDimensionUsedOnTheRightStays() {
        String right = ",'notMainMemberList':[{'dimNumber':'Entity','numberString':'North'}]";
        List<String> lines = run(1, event("deleteRuleRangPojo", right, true));
        assertTrue(lines.contains("[exception] kd.bos.exception.KDBizException: "
                + "第1行规则适用范围中“组织“维度不可被删除,因为右等式“回款“选择了维度成员"));
        reset();
        lines = run(0, event("deleteRuleRangPojo", "", true), event("showDimForRuleRow", "", false));
        assertTrue(model(lines, 0).contains("\"ruleRangePojoList\":[]"));
    }

    /** Entity members picked on the member range F7 (its rows: Group and all below) replace the range's members. */
    @Test
    void membersPickedOnTheRangeF7ReplaceTheRange() {
        List<String> lines = run(0, event("showRangeDimMembForm", "", true),
                "closed:backRangeDimMember=[{\"number\":\"Group\",\"name\":\"集团\",\"scope\":\"40\",\"exclude\":\"0\",\"mid\":2001}]");
        assertTrue(model(lines, 0).contains("\"ruleRangMemberPojoList\":[{\"idString\":\"2001\",\"nameString\":\"集团\",\"numberString\":\"Group\""), lines.toString());
    }

    /** Save: the rule row is kept as a business rule of its business model, its formula the row. */
    @Test
    void ruleSavedWithItsRange() {
        List<String> lines = run(0, event("saveModelPojo", "", false));
        assertTrue(lines.contains("[saved] eb_bizruleset 9001"));
        assertTrue(lines.contains("[success] 保存成功"));
        assertTrue(EntityStore.find("eb_bizruleset", 9001L).getString("formula").contains("\"numberString\":\"North\""));
    }
}
