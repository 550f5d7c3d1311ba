package kd.epm.eb.formplugin.analysereport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;

/** The template service as the analysis report list and report screens call it. */
class AnalyseRptTemplateServiceTest {

    @Test
    void templateItsAnalystsAndAReportAreRead() {
        EntityStore.clear();
        EntityStore.load("{\"epm_model\": [{\"id\": 1, \"number\": \"M01\"}],"
                + "\"eb_analysereporttemplate\": [{\"id\": 90, \"number\": \"RT00\", \"name\": \"Monthly\", \"status\": true,"
                + " \"model\": {\"$ref\": \"epm_model\", \"id\": 1}}],"
                + "\"eb_analysereport\": [{\"id\": 95, \"number\": \"R01\", \"name\": \"May\", \"dimsjson\": \"{}\", \"status\": \"A\","
                + " \"rpttemp\": {\"$ref\": \"eb_analysereporttemplate\", \"id\": 90}}],"
                + "\"t_eb_rpttemplate_user\": [{\"fpkid\": 1, \"fid\": 90, \"fbasedataid\": 7}]}");
        try {
            AnalyseReportTemplate template = AnalyseRptTemplateService.getTempData(90L);
            assertEquals("RT00", template.getNumber());
            assertEquals(Long.valueOf(1), template.getModelid());
            assertTrue(template.isEnable());
            assertNull(AnalyseRptTemplateService.getTempData(91L));
            assertEquals(Collections.singleton(7L), AnalyseRptTemplateService.queryShareUserIdsFromTemp(90L));
            Map<String, Object> report = AnalyseRptTemplateService.getReportData(95L);
            assertEquals("90", report.get("tempid"));
            assertEquals("R01", report.get("rptnumber"));
        } finally {
            DB.execute(DBRoute.of("eb"), "delete from t_eb_rpttemplate_user");
        }
    }
}
