package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.shrek.stub.ShrekServer;

class DataModelImportMainTest {

    @BeforeEach
    void reset() throws IOException {
        EntityStore.clear();
        ModelCacheContext.remove();
        EntityStore.load(read("model.json"));
    }

    @AfterEach
    void awaitPools() throws InterruptedException {
        ThreadLifeCycleManager.awaitIdle(60_000);
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get("src/test/resources/dimensions", name)), StandardCharsets.UTF_8);
    }

    private static DataModelImportParam param(Long toModel) throws IOException {
        DataModelImportParam param = new DataModelImportParam();
        param.setJsonAllObject(JSON.parseObject(read("datamodel.json"), Feature.OrderedField));
        param.setToModelID(toModel);
        param.setDatasourceId(5L);
        param.setImportType("3");
        return param;
    }

    private static DynamicObject member(Long modelId, String number) {
        return QueryServiceHelper.queryOne("epm_userdefinedmembertree", "id,name,parent,isleaf,dimension",
            new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }

    @Test
    void modelTablesImportedAsANewModel() throws IOException {
        DataModelImportParam param = param(null);
        DataModelImportResult result = new DataModelImportMain().doSave(param);
        Long modelId = param.getToModelID();
        assertEquals("M09", QueryServiceHelper.queryOne("epm_model", "shownumber",
            new QFilter[]{new QFilter("id", "=", modelId)}).getString("shownumber"));
        DynamicObject root = member(modelId, "Product");
        assertEquals(root.getLong("id"), member(modelId, "P2").getLong("parent"));
        assertFalse(root.getBoolean("isleaf"));
        assertTrue(member(modelId, "P2").getBoolean("isleaf"));
        assertEquals(1, QueryServiceHelper.query("eb_datamodelimportlog", "info", new QFilter[0]).size());
        assertTrue(result.getTipInfos().isEmpty());
        assertTrue(ShrekServer.get().existCube("M09", "M09"));
    }

    @Test
    void modelTablesImportedIntoAnExistingModel() throws IOException {
        new DataModelImportMain().doSave(param(1L));
        assertEquals("Bicycles", member(1L, "P1").getString("name"));
        assertEquals(121L, member(1L, "P1").getLong("id"));
        assertEquals(120L, member(1L, "P2").getLong("parent"));
        assertEquals(12L, member(1L, "P2").getLong("dimension"));
        assertEquals(1, QueryServiceHelper.query("epm_dimension", "id",
            new QFilter[]{new QFilter("model", "=", 1L), new QFilter("number", "=", "Product")}).size());
    }

    @Test
    void checkImportParamsRejects() throws IOException {
        DataModelImportParam noModel = param(null);
        noModel.getJsonAllObject().remove("epm_model");
        assertEquals("json中没有体系表的数据。", assertThrows(KDBizException.class,
            () -> new DataModelImportMain().doSave(noModel)).getMessage());
        DataModelImportParam noSource = param(null);
        noSource.setDatasourceId(null);
        assertEquals("新增体系导入，但没有传入数据源信息。", assertThrows(KDBizException.class,
            () -> new DataModelImportMain().doSave(noSource)).getMessage());
        DataModelImportParam nothing = new DataModelImportParam();
        assertEquals("fileUrl和jsonObject不能全为空。", assertThrows(KDBizException.class,
            () -> new DataModelImportMain().doSave(nothing)).getMessage());
    }
}
