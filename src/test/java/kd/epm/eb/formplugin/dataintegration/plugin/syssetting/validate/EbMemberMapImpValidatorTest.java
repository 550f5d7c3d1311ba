package kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.ImportContext;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.common.cache.ModelCacheContext;

class EbMemberMapImpValidatorTest {

    @BeforeEach
    void reset() throws Exception {
        EntityStore.clear();
        ModelCacheContext.remove();
        EntityStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/integration/rpa.json")), StandardCharsets.UTF_8));
    }

    /** Rows of a member map file checked as the import handler does: a known leaf gets its name, an unknown member is refused. */
    @Test
    void unknownTargetMemberIsRefused() {
        EbSysSetting setting = new EbSysSetting();
        setting.setDim(5L);
        ImportContext context = new ImportContext(new BillColGroup("entryentity", "Member map", true));
        Map<Integer, DynamicObject> rows = new LinkedHashMap<>();
        for (String number : new String[]{"E00", "E77"}) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_membermap_entry");
            row.set("id", (long) rows.size() + 1);
            row.set("targetnumber", number);
            context.getRowIndexIdMap().put((long) rows.size() + 1, rows.size() + 4);
            rows.put(rows.size() + 4, row);
        }
        EbMemberMapImpValidator validator = new EbMemberMapImpValidator(setting, context, false, 1L);
        validator.validRow(rows);
        assertEquals("Group", rows.get(4).getString("targetname"));
        assertEquals(Collections.singleton(5), validator.getErrorRowsSeq());
        assertEquals(Collections.singletonMap(5, Collections.singletonList("E77不存在")), context.getImportLogger().getLogInfos());
    }
}
