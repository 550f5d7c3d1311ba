package kd.epm.eb.formplugin.examine.reportshowexamine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.member.f7.MemberParamsUtils;

class DimensionDataDetailPluginTest {

    private static final String DATA = "src/test/resources/examine/model.json";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
        MemberParamsUtils.clearLongNameNumDisplayParamsByCache(1L);
    }

    private static String shown(String displayType) {
        return shown(displayType, DATA);
    }

    private static String shown(String displayType, String moreData) {
        int code = Host.run("--data", DATA, "--data", moreData, "form", "eb_dimensiondatadetail",
                DimensionDataDetailPlugin.class.getName(), "app:eb", "param:modelId=1", "param:allDimNum={\"Entity\":\"E01\",\"Account\":\"A01\",\"Channel\":\"C01\"}",
                "param:memberDisplayType=" + displayType);
        assertEquals(0, code);
        List<DynamicObject> rows = Host.lastView().getModel().getEntryEntity("entryentity");
        return rows.stream().map(r -> r.getString("dimension") + "=" + r.getString("member")).collect(Collectors.toList()).toString();
    }

    @Test
    void eachDimensionShowsItsMemberByName() {
        assertEquals("[Entity=Head office, Account=Revenue, Channel=Online]", shown("null"));
        assertEquals(Host.lastView().getPageId(), Host.lastView().getParentView().getPageCache().get("dimChildPageId"));
    }

    @Test
    void membersFollowTheDisplayType() {
        assertEquals("[Entity=E01, Account=A01, Channel=C01]", shown("\"1\""));
        assertEquals("[Entity=HQ:E01, Account=Revenue:A01, Channel=Online:C01]", shown("\"4\""));
    }

    /** Long names (and numbers) show for the dimensions the model's member selection parameter lists; others plainly. */
    @Test
    void longNamesFollowTheModelParameter() {
        String param = "src/test/resources/examine/longname-param.json";
        assertEquals("[Entity=Group_Head office, Account=Revenue, Channel=Online]", shown("\"5\"", param));
        assertEquals("[Entity=Group_Head office:E00!E01, Account=Revenue:A01, Channel=Online:C01]", shown("\"7\"", param));
        MemberParamsUtils.clearLongNameNumDisplayParamsByCache(1L);
    }
}
