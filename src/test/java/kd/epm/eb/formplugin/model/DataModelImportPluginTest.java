package kd.epm.eb.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;

class DataModelImportPluginTest {

    @Test
    void uploadedModelImportedAndGrantedToTheUser() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
        assertEquals(0, Host.run("--data", "src/test/resources/dimensions/model.json", "--data",
            "src/test/resources/dimensions/modelperm.json", "form", "eb_datamodelimport", DataModelImportPlugin.class.getName(),
            "control:model=BasedataEdit:epm_model", "control:datasource=BasedataEdit:epm_datasource", "control:importtype=ComboEdit",
            "upload:attachment=src/test/resources/dimensions/datamodel.json", "set:datasource=@epm_datasource:5",
            "set:importtype=3", "click:btn_import"));
        assertTrue(HostLog.lines().contains("[success] 引入成功。"));
        long model = QueryServiceHelper.queryOne("epm_model", "id", new QFilter[]{new QFilter("shownumber", "=", "M09")}).getLong("id");
        assertTrue(FunPermissionHelper.getRoleModel(1L, "epm_model", ApplicationTypeEnum.EB).contains(model));
        long p1 = QueryServiceHelper.queryOne("epm_userdefinedmembertree", "id",
            new QFilter[]{new QFilter("model", "=", model), new QFilter("number", "=", "P1")}).getLong("id");
        assertEquals("Bicycles", ((ILocaleString) EntityStore.find("epm_userdefinedmembertree", p1).get("name")).getItem("en_US"));
    }
}
