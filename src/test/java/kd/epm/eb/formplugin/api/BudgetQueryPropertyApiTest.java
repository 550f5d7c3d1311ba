package kd.epm.eb.formplugin.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class BudgetQueryPropertyApiTest {

    private static final String API = BudgetQueryPropertyApi.class.getName();

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    @Test
    void givesTheFieldsOfTheBillType() {
        assertEquals(0, Host.run("--data", "src/test/resources/settings/controlparams.json", "api", API,
                "{\"data\":\"{\\\"bostype\\\":\\\"eb_userselect\\\",\\\"ischeckparam\\\":true}\"}"));
        assertEquals("[api] {\"data\":\"[\\\"id\\\",\\\"modifier\\\",\\\"application\\\",\\\"model\\\",\\\"bizmodel\\\",\\\"date\\\"]\","
                + "\"errorCode\":\"0\",\"success\":true}", HostLog.lines().get(HostLog.lines().size() - 1));
    }

    @Test
    void refusesAnEmptyRequestAndAnUnknownBillTypeWhenChecked() {
        assertEquals(0, Host.run("api", API, "{}"));
        assertEquals(0, Host.run("api", API, "{\"data\":\"{\\\"bostype\\\":\\\"eb_nobill\\\",\\\"ischeckparam\\\":true}\"}"));
        assertEquals(0, Host.run("api", API, "{\"data\":\"eb_nobill\"}"));
        assertEquals("[api] {\"errorCode\":\"400\",\"message\":\"传入字段为空\",\"success\":false}", HostLog.lines().get(0));
        assertEquals("[api] {\"errorCode\":\"500\",\"message\":\"单据类型eb_nobill不存在\",\"success\":false}", HostLog.lines().get(1));
        assertEquals("[api] {\"data\":\"[]\",\"errorCode\":\"0\",\"success\":true}", HostLog.lines().get(2));
    }
}
