/*
 * Lets the user choose which template columns are hidden or frozen, then stores that choice. When
 * the form opens, `getEditableColumn` reads the column list passed as JSON and merges in the saved
 * format from `BgUserTemplateFormatService`, and `fillEntryData` writes one grid row per column.
 * Ticking a row's freeze box also freezes every row above it, and unticking it unfreezes every row
 * below it, so frozen rows stay on top. The OK button sends all grid rows, the model id and the
 * template id to `saveFormat`, then closes the form.
 */
package kd.epm.eb.formplugin.applybill;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.applytemplatecolumn.FormatColumn;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.applybill.util.BgUserTemplateFormatService;

public class BgUserTemplateFormatPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(BgUserTemplateFormatPlugin.class);

    private static final String BTN_OK = "btn_ok";

    private static final String ENTRYENTITY = "entryentity";

    /**
     * Field key of the freeze check box; `propertyChanged` reacts only to changes of this field.
     */
    private static final String FREEZE = "freeze";

    private static final String COLUMNNAME = "columnname";

    private static final String COLUMNKEY = "columnkey";

    private static final String HIDE = "hide";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The grid is filled once, when the form's data is first created; nothing refills it
        // later.
        fillEntryData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BgUserTemplateFormatPlugin.BTN_OK});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the OK button is registered, so the source is expected to be a Button whose key is
        // `btn_ok`.
        String key = ((Button) evt.getSource()).getKey();
        switch (key) {
            case BgUserTemplateFormatPlugin.BTN_OK:
                save();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String itemName = e.getProperty().getName();
        //如果选择冻结
        if (BgUserTemplateFormatPlugin.FREEZE.equals(itemName)) {
            // Only the first entry of the change set is checked; the row it applies to is taken
            // from the grid's current row.
            ChangeData changeData = e.getChangeSet()[0];
            checkFreezeRule(changeData);
        }
    }

    /**
     * 检查冻结规则：上方的单元格也要冻结起来，下方要OK
     */
    private void checkFreezeRule(ChangeData changeData) {
        Boolean newValue = (Boolean) changeData.getNewValue();
        // The cascaded `setValue` calls run inside init mode so they do not re-enter
        // `propertyChanged`; the view is therefore refreshed by hand afterwards.
        getModel().beginInit();
        int curIdx = getModel().getEntryCurrentRowIndex(BgUserTemplateFormatPlugin.ENTRYENTITY);
        if (newValue) { //往上找
            // Ticking row 3 sets rows 2, 1 and 0 to frozen; the edited row itself is left to the
            // user's change.
            for (int i = curIdx - 1; i >= 0; i--) {
                getModel().setValue(BgUserTemplateFormatPlugin.FREEZE, newValue, i);
            }
        } else { //往下找
            // Unticking row 1 of 5 clears freeze on rows 2, 3 and 4; the row count is read again
            // on every pass.
            for (int i = curIdx + 1; i < getModel().getEntryRowCount(BgUserTemplateFormatPlugin.ENTRYENTITY); i++) {
                getModel().setValue(BgUserTemplateFormatPlugin.FREEZE, newValue, i);
            }
        }
        getModel().endInit();
        updateViewAndRecoverSelectRows();
    }

    private void fillEntryData() {
        List<FormatColumn> editableColumn = getEditableColumn();
        int size = editableColumn.size();
        getModel().beginInit();
        // The rows are created in one batch inside init mode; the returned array holds the new row
        // indices, and position i in the column list maps to `cloIndex[i]`.
        int[] cloIndex = getModel().batchCreateNewEntryRow(BgUserTemplateFormatPlugin.ENTRYENTITY, size);
        getModel().endInit();
        for (int i = 0; i < size; i++) {
            int index = cloIndex[i];
            getModel().setValue(BgUserTemplateFormatPlugin.COLUMNNAME, editableColumn.get(i).getTitle(), index);
            // The grid stores the reverse of the column's `visible` flag, so a visible column gets
            // `hide = false`.
            getModel().setValue(BgUserTemplateFormatPlugin.HIDE, !editableColumn.get(i).isVisible(), index);
            getModel().setValue(BgUserTemplateFormatPlugin.FREEZE, editableColumn.get(i).isFreeze(), index);
            getModel().setValue(BgUserTemplateFormatPlugin.COLUMNKEY, editableColumn.get(i).getKey(), index);
        }
        getView().updateView(BgUserTemplateFormatPlugin.ENTRYENTITY);
    }

    /**
     * Prefers the form's `model` field and falls back to the `modelId` custom parameter when the
     * field is empty or 0. It throws a business exception only when both are missing.
     */
    private Long getModelId() {
        Long modelId = IDUtils.toLong(getModel().getValue("model"));
        if (modelId == null || modelId == 0L) {
            modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("modelId"));
            if (modelId == null) {
                throw new KDBizException(ResManager.loadKDString("获取体系信息失败", "EbSchemeSyncPlugin_0", "epm-eb-formplugin"));
            }
        }
        return modelId;
    }

    /**
     * Parses the `editableColumn` JSON and overlays the stored template format. A stored hidden
     * flag forces the column hidden and a stored freeze flag forces it frozen, but neither ever
     * unhides or unfreezes a column. Example: passed visible=true, freeze=false with stored
     * visible=false, freeze=true gives visible=false, freeze=true. With no parameter the result is
     * empty, and the grid gets no rows.
     */
    private List<FormatColumn> getEditableColumn() {
        String editableColumn = (String) getView().getFormShowParameter().getCustomParam("editableColumn");
        if (editableColumn != null) {
            List<FormatColumn> columns = JSONObject.parseObject(editableColumn, new TypeReference<List<FormatColumn>>() {
            }, new Feature[0]);
            // Here the model id comes only from the custom parameter, unlike `getModelId`, which
            // checks the form field first.
            Long templateId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("templateId"));
            Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("modelId"));
            Map<String, FormatColumn> templateColumnsFormat =
                    BgUserTemplateFormatService.getInstance().getSingleTemplateColumnsFormat(templateId, modelId);
            for (FormatColumn column : columns) {
                if(templateColumnsFormat.get(column.getKey())!=null){
                    if (!templateColumnsFormat.get(column.getKey()).isVisible()) {
                        column.setVisible(false);
                    }
                    if (templateColumnsFormat.get(column.getKey()).isFreeze()) {
                        column.setFreeze(true);
                    }
                }
            }
            return columns;
        }
        return new ArrayList<>();
    }

    /**
     * Saves every grid row, not only the selected ones. If `getModelId` throws, the form stays
     * open and nothing is saved.
     */
    private void save() {
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(BgUserTemplateFormatPlugin.ENTRYENTITY);
        Long templateId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("templateId"));
        BgUserTemplateFormatService.getInstance().saveFormat(dynamicObjects, getModelId(), templateId);
        getView().close();
    }

    /**
     * 更新页面，并恢复勾选行
     */
    private void updateViewAndRecoverSelectRows() {
        // A full view refresh drops the grid selection, so the selected rows are read first and
        // selected again afterwards, with focus on the first of them.
        final EntryGrid grid = this.getView().getControl(BgUserTemplateFormatPlugin.ENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        getView().updateView();
        if (selectRows != null && selectRows.length > 0) {
            grid.selectRows(selectRows, selectRows[0]);
        }
    }

}
