/*
 * Selection dialog that lists general-ledger field candidates and returns the one the user picks
 * to the opening form. The opener passes two Base64-serialized custom parameters: the list of
 * field types to show and the set of source field numbers already chosen. loadPageData expands the
 * DIMENSION type into one row per calculation dimension from DataIntegrationQueryService and adds
 * one row for each other type. It skips any field whose number is already chosen. Clicking btnok
 * rebuilds a GLField from the first selected row, hands it back through returnDataToParent and
 * closes the dialog.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.dataintegration.GLField;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.business.dataintegration.service.DataIntegrationQueryService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class DataIntegrationFieldSelectPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.loadPageData();
    }

    /**
     * The entry is rebuilt from scratch on each call. It is cleared first, then all rows are
     * created in one batch inside beginInit/endInit, and the grid is refreshed once.
     */
    private void loadPageData() {
        List<GLField> objects = new ArrayList<>(10);
        List<GlBizFieldType> needShowFieldType = getNeedShowFieldType();
        //已选择的来源字段不再显示
        Set<String> selectedSourceFiled = this.getSelectedSourceFiled();
        // Rows follow the order of the requested types. For example, if DIMENSION and one other
        // type are requested and that other type's number is already selected, the grid shows only
        // the calculation dimensions not yet selected.
        for (GlBizFieldType fieldType : needShowFieldType) {
            //维度类型展开为核算维度
            if (GlBizFieldType.DIMENSION == fieldType) {
                objects.addAll(getCalDimensions(selectedSourceFiled));
                continue;
            }
            if (!selectedSourceFiled.contains(fieldType.getNumber())) {
                // Non-dimension rows get relid 0, the type's entity text as the name and the type
                // number as the number.
                objects.add(new GLField(0L, GlBizFieldType.getEntityTextByType(fieldType), fieldType.getNumber(), fieldType));
            }
        }
        this.getModel().deleteEntryData("entryentity");
        // When nothing is left to show, the entry stays empty and the view is not refreshed.
        if (objects.size() > 0) {
            this.getModel().beginInit();
            int[] index = this.getModel().batchCreateNewEntryRow("entryentity", objects.size());
            int i = 0;
            for (GLField object : objects) {
                // index holds the row positions returned by the batch create, matched to objects
                // by position through i.
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", index[i++]);
                rowEntity.set("relid", object.getId());
                rowEntity.set("number", object.getNumber());
                rowEntity.set("name", object.getName());
                // fieldtype stores the type number so that returnDataToParent can turn it back
                // into a GlBizFieldType.
                rowEntity.set("fieldtype", object.getFieldType().getNumber());
            }
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }

    private List<GLField> getCalDimensions(Set<String> selectedSourceFiled) {
        // Each calculation dimension keeps its own id, name and number and is typed as DIMENSION.
        // Those whose number is already selected are skipped.
        List<SimpleObject> calDimensions = DataIntegrationQueryService.getInstance().getCalDimensions();
        if (CollectionUtils.isNotEmpty(calDimensions)) {
            List<GLField> fields = new ArrayList<>(calDimensions.size());
            for (SimpleObject calDimension : calDimensions) {
                String number = calDimension.getNumber();
                if (selectedSourceFiled.contains(number)) {
                    continue;
                }
                Long id = calDimension.getId();
                String name = calDimension.getName();
                fields.add(new GLField(id, name, number, GlBizFieldType.DIMENSION));
            }
            return fields;
        }
        // An empty or missing query result gives an empty list, so a DIMENSION request then adds
        // no rows.
        return new ArrayList<>(0);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is cast to Button to read its key; only btnok triggers a return.
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            returnDataToParent();
        }
    }

    private void returnDataToParent() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // Only the first selected row is used, even when several rows are selected.
        if (selectRows != null && selectRows.length != 0) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", selectRows[0]);

            long id = rowEntity.getLong("relid");
            String number = rowEntity.getString("number");
            String name = rowEntity.getString("name");
            // getTypeByNumber reverses the number written into fieldtype by loadPageData.
            GlBizFieldType fieldType = GlBizFieldType.getTypeByNumber(rowEntity.getString("fieldtype"));

            GLField glField = new GLField(id, name, number, fieldType);
            this.getView().returnDataToParent(glField);
            this.getView().close();
        } else {
            // With no selection, the dialog stays open and shows a tip.
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "", "epm-eb-formplugin", new Object[0]));
        }
    }

    //需要显示的字段类型
    private List<GlBizFieldType> getNeedShowFieldType() {
        // A missing or empty parameter gives no types, so the grid stays empty.
        String formCustomParam = (String) this.getFormCustomParam("needShowFieldType");
        if (StringUtils.isNotEmpty(formCustomParam)) {
            return (List<GlBizFieldType>) SerializationUtils.deSerializeFromBase64(formCustomParam);
        }
        return new ArrayList<>(0);
    }

    //已选择的来源字段
    private Set<String> getSelectedSourceFiled() {
        String formCustomParam = (String) this.getFormCustomParam("selectedSourceFiled");
        // A missing or empty parameter gives an empty set, so no field is filtered out.
        if (StringUtils.isNotEmpty(formCustomParam)) {
            return (Set<String>) SerializationUtils.deSerializeFromBase64(formCustomParam);
        }
        return new HashSet<>(0);
    }

}
