/*
 * Builds a form whose entry grid columns and rows come from JSON cached under the pkId custom
 * parameter. The cached head list drives three steps that use the same keys. getEntityType adds
 * one property per head key to a clone of the entity type. onGetControl creates one text column
 * control per key. afterCreateNewData lays out the entry with captions taken from the head values
 * and then fills rows from the cached data list, writing each row key by key.
 */
package kd.epm.eb.formplugin.gpt;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.forecast.helper.ForecastEntryHelper;

/**
 * <p>
 * 大模型动态分录
 * </p>
 *
 */
public class GptDynamicEntryPlugin extends AbstractBasePlugin {


    private static final Log log = LogFactory.getLog(GptDynamicEntryPlugin.class);
    /**
     * 分录页签标识
     **/
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Registering entryentity as a custom control lets onGetControl supply its column controls.
     * Registration is done here and again in registerListener.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 注册自定义控件
        this.getView().addCustomControls(new String[]{ENTRY_ENTITY});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册自定义控件
        this.getView().addCustomControls(new String[]{ENTRY_ENTITY});
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // 克隆当前数据模型实体类型
            MainEntityType newEntityType = (MainEntityType)e.getOriginalEntityType().clone();
            //  注册分录字段结构
            registerDynamicProps(newEntityType);
            e.setNewEntityType(newEntityType);
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("getEntityType", ex.getMessage()),
                    new Object[0]);
        }

    }

    private void registerDynamicProps(MainEntityType mainEntityType) {
        // A null type falls back to the model's current data entity type.
        if (mainEntityType == null) {
            mainEntityType = (MainEntityType)this.getModel().getDataEntityType();
        }
        // 分录属性结构动态注册
        EntryType entryType = (EntryType)mainEntityType.getAllEntities().get(ENTRY_ENTITY);
        entryType.createPropIndexs();
        entryType.setDbIgnore(true);

        // Every key of every head object is registered as a simple property on the entry; head
        // values play no part here.
        List<JSONObject> head = getHead();
        // 按表头注册字段
        head.forEach(json -> {
            json.forEach((key, value) -> {
                ForecastEntryHelper.registerSimpleProp(entryType, key);
            });
        });
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        // Controls other than entryentity are left alone. For it, existing items are cleared and
        // rebuilt on each call, so the columns follow the current cached head.
        EntryGrid entryGrid = (EntryGrid)e.getControl();
        if (entryGrid == null) {
            return;
        }
        if (ENTRY_ENTITY.equals(ctrlKey)) {
            entryGrid.getItems().clear();
            List<JSONObject> head = getHead();
            //  按表头创建列控件
            head.forEach(json -> {
                json.forEach((key, value) -> {
                    TextEdit colEdit = ForecastEntryHelper
                            .createEntryTextCtl(key, ctrlKey, entryGrid.getModel(), this.getView());
                    entryGrid.getItems().add(colEdit);
                });
            });
        }
    }

    private void initEntry(List<JSONObject> head) {
        // Head values become column captions: a head object {"c1":"Month"} yields a left-aligned
        // text field c1 captioned Month. The entry layout is then pushed to the view.
        EntryAp entryAp = ForecastEntryHelper.createEntry(ENTRY_ENTITY);

        //首行设置属性
        head.forEach(json -> {
            json.forEach((key, value) -> {
                ForecastEntryHelper
                        .createEntryTextFieldAp(entryAp, key, String.valueOf(value), "left", "");
            });
        });
        ForecastEntryHelper.updateEntry(entryAp, this.getView());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<JSONObject> head = getHead();
        List<JSONObject> data = getData();
        // 初始化多维分录
        this.initEntry(head);
        // 刷新data
        refreshEntry(data);
    }

    private void refreshEntry(List<JSONObject> data) {
        //  更新分录
        IDataModel dataModel = this.getControl(ENTRY_ENTITY).getModel();
        // Existing rows are deleted, then exactly data.size() rows are created, so grid row i
        // holds element i of data.
        dataModel.deleteEntryData(ENTRY_ENTITY);

        int rows = data.size();
        dataModel.batchCreateNewEntryRow(ENTRY_ENTITY, rows);

        AtomicInteger row = new AtomicInteger(0);
        data.forEach(json -> {
            int i = row.getAndIncrement();
            json.forEach((key, value) -> {
                dataModel.setValue(key, value, i);
            });
        });
        this.getView().updateView(ENTRY_ENTITY);
    }

    private List<JSONObject> getHead() {
        // head and data are read from the cache under keys built from pkId, so whatever opens the
        // form has to store both strings there first.
        String pkId = (String)this.getView().getFormShowParameter().getShowParameter().getCustomParam("pkId");
        String head = (String)CacheServiceHelper.get("gptDynamicCache:head:" + pkId, String.class);
        log.info("dynamic head:{}", head);
        return JSONObject.parseArray(head, JSONObject.class);
    }

    private List<JSONObject> getData() {
        String pkId = (String)this.getView().getFormShowParameter().getShowParameter().getCustomParam("pkId");
        String data = (String)CacheServiceHelper.get("gptDynamicCache:data:" + pkId, String.class);
        log.info("dynamic data:{}", data);
        return JSONObject.parseArray(data, JSONObject.class);
    }

}
