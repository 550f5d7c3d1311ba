/*
 * Edits the dynamic title column areas of a fixed template in an entry grid, one row per area,
 * each with a range, dimension, split type, split count, prefix and suffix. The opener passes a
 * model id, a Base64-serialized list of column dimension numbers, the row header size, a start
 * position, the template area range, and optionally the existing settings. Those settings store
 * each title's start and end as offsets from the area's first cell; on load they are turned into
 * absolute cell ranges, and on confirm they are validated and turned back into offsets before the
 * list is returned to the parent. While the grid is edited, the current row selection and this
 * page's id are written into the parent view's page cache.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.template.TitleSplitTypeEnum;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.SpreadAreaUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitle;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class FixTemplateDynamicTitlePlugin extends AbstractFormPlugin implements CellClickListener {

    /**
     * Separates both the two ends of a cell range, as in "B3:D3", and the two parts of a stored
     * offset or start position, as in "2:0".
     */
    private static final String SPLIT_MARK = ":";

    @Override
    public void afterCreateNewData(EventObject e) {
        setDefaultData();
        // Runs after the rows are loaded and resets the parent's "selectRows" entry to an empty
        // string, so no earlier selection stays in the cache.
        clearCache();
    }
    //清除缓存信息
    private void clearCache(){
        // When there is no parent view, nothing is written to any cache.
        IFormView pFormView = getView().getParentView();
        if(pFormView!=null) {
            IPageCache iPageCache = pFormView.getService(IPageCache.class);
            iPageCache.put("pageid",getView().getPageId());
            iPageCache.put("selectRows", "");
        }
    }
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btnok");
        // Registering this plugin on the grid routes its cell clicks to cellClick and
        // cellDoubleClick.
        final EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addCellClickListener(this);
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so the row index and the old and new
        // values all come from that single entry.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity", rowIndex);
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        if ("dimension".equals(name)) {
            // Clearing the dimension skips the duplicate check.
            if (newValue == null) {
                return;
            }
            String currentTitleRange = rowEntity.getString("titlerange");
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");

            for (int i = 0; i < entryEntity.size(); i++) {
                if (rowIndex != i) {
                    DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
                    String dimension = dynamicObject.getString("dimension");
                    String titleRange = dynamicObject.getString("titlerange");
                    //针对取值列维度，如果取值列维度相同，则判断取值列范围是否相同，都为空判空字符串
                    if (Objects.equals(dimension, newValue) && StringUtils.equals(currentTitleRange, titleRange) && !StringUtils.isAllEmpty(currentTitleRange, titleRange)) {
                        this.getView().showTipNotification(ResManager.loadKDString("同一动态列区域取值列维度不能重复",
                                "FixTemplateDynamicTitlePlugin_1", "epm-eb-formplugin", new Object[0]));
                        // Puts the previous dimension back on the edited row instead of keeping
                        // the duplicate.
                        getModel().setValue("dimension", oldValue, rowIndex);
                        return;
                    }
                }
            }
        } else if ("splittype".equals(name)) {
            // When the split type is cleared or set to NONE, the split count is emptied so that no
            // stale count is kept.
            if (newValue == null || Objects.equals(TitleSplitTypeEnum.NONE.getType(), newValue)) {
                getModel().setValue("splitcount", null, rowIndex);
            }
        } else if ("titlerange".equals(name)) {
            if (newValue == null) {
                return;
            }
            String currentDimension = rowEntity.getString("dimension");
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            DynamicObject dynamicObject;
            for (int i = 0; i < entryEntity.size(); i++) {
                dynamicObject = (DynamicObject) entryEntity.get(i);
                if (rowIndex != i) {
                    String titleRange = dynamicObject.getString("titlerange");
                    String dimension = dynamicObject.getString("dimension");
                    //针对取值列范围，如果取值列范围去列相同，则判断取值列维度是否相同，都为空判空字符串
                    if (Objects.equals(titleRange, newValue) && StringUtils.equals(currentDimension, dimension) && !StringUtils.isAllEmpty(currentDimension, dimension)) {
                        this.getView().showTipNotification(ResManager.loadKDString("同一动态列区域取值列维度不能重复",
                                "FixTemplateDynamicTitlePlugin_1", "epm-eb-formplugin", new Object[0]));
                        getModel().setValue("titlerange", oldValue, rowIndex);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // Every row must have a range, a dimension and a split type; prefix, suffix and split
            // count are not required here. Each incomplete row shows the error and marks the event
            // as cancelled.
            for (DynamicObject dynamicObject : entryEntity) {
                String titleRange = dynamicObject.getString("titlerange");
                String dimension = dynamicObject.getString("dimension");
                String splitType = dynamicObject.getString("splittype");
                if (StringUtils.isAnyEmpty(titleRange, dimension, splitType)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先按要求填写好动态列设置",
                            "FixTemplateDynamicTitlePlugin_2", "epm-eb-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            // validate throws KDBizException when startPosition or areaRange is missing or
            // malformed, and returns false after showing a tip when a range is out of bounds or
            // overlapping.
            if (validate()) {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                List<FixTemplateDynTitle> fixTemplateDynTitles = new ArrayList<>(entryEntity.size());
                Object customParam = this.getView().getFormShowParameter().getCustomParam("areaRange");
                // Only the area's first cell is used as the origin that every stored offset is
                // measured from.
                String[] split = ((String) customParam).split(SPLIT_MARK);
                Point point = ExcelUtils.pos2Point(split[0]);
                for (DynamicObject dynamicObject: entryEntity) {
                    FixTemplateDynTitle fixTemplateDynTitle = new FixTemplateDynTitle();
                    String titleRange = dynamicObject.getString("titlerange");
                    String[] strings = titleRange.split(SPLIT_MARK);
                    Point startPoint = ExcelUtils.pos2Point(strings[0]);
                    Point endPoint = ExcelUtils.pos2Point(strings[1]);
                    // Each offset is stored as "dx:dy" relative to the area origin. If the origin
                    // maps to (2,3) and the range start maps to (4,3), the stored start position
                    // is "2:0".
                    fixTemplateDynTitle.setTitleStartPosition((startPoint.x - point.x) + SPLIT_MARK + (startPoint.y - point.y));
                    fixTemplateDynTitle.setTitleEndPosition((endPoint.x - point.x) + SPLIT_MARK + (endPoint.y - point.y));
                    fixTemplateDynTitle.setTitleRange(titleRange);
                    fixTemplateDynTitle.setTitlePrefix(dynamicObject.getString("prefix"));
                    fixTemplateDynTitle.setTitleDimension(dynamicObject.getString("dimension"));
                    fixTemplateDynTitle.setTitleSplitType(dynamicObject.getString("splittype"));
                    fixTemplateDynTitle.setTitleSplitCount(dynamicObject.getInt("splitcount"));
                    fixTemplateDynTitle.setTitleSuffix(dynamicObject.getString("suffix"));
                    fixTemplateDynTitles.add(fixTemplateDynTitle);
                }
                // The returned list keeps the grid's row order; setDefaultData reads it back in
                // the same order.
                this.getView().returnDataToParent(fixTemplateDynTitles);
                this.getView().close();
            }
        }
    }

    private boolean validate() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object rowHeaderSize = customParams.get("rowHeaderSize");
        Object startPosition = customParams.get("startPosition");
        Object areaRange =  customParams.get("areaRange");
        if (startPosition == null || areaRange == null) {
            throw new KDBizException(ResManager.loadKDString("参数areaRange异常",
                    "FixTemplateDynamicTitlePlugin_3",
                    "epm-eb-formplugin", new Object[0]));
        }
        String[] areaSplit = String.valueOf(areaRange).split(SPLIT_MARK);
        String[] positionSplit = String.valueOf(startPosition).split(SPLIT_MARK);
        // Both areaRange and startPosition must split into exactly two parts on ":"; anything else
        // raises the same exception.
        if (areaSplit.length != 2 || positionSplit.length != 2) {
            throw new KDBizException(ResManager.loadKDString("参数areaRange异常",
                    "FixTemplateDynamicTitlePlugin_3",
                    "epm-eb-formplugin", new Object[0]));
        }
        // The row digits of the area's first cell and the column letters of its last cell are
        // taken. For "B3:F10", this gives "3" and "F".
        String mixRowIndex = areaSplit[0].replaceAll("[a-zA-Z]", "");
        String maxColumnIndex = areaSplit[1].replaceAll("[^a-zA-Z]", "");
        String rowPosition = positionSplit[1];
        // For areaRange "B3:F10" and startPosition "1:4", the last allowed row is 3 + 4 - 1 = 6.
        int maxRowIndex = Integer.parseInt(mixRowIndex) + Integer.parseInt(rowPosition) - 1;
        Point point = ExcelUtils.pos2Point(areaSplit[0]);
        // The allowed block starts at the area origin moved by the row header size plus the first
        // part of startPosition, and ends at the last column letter joined to the computed last
        // row, for example ending at "F6".
        String validPosition = ExcelUtils.xy2Pos(point.x + Integer.parseInt(String.valueOf(rowHeaderSize)) + Integer.parseInt(positionSplit[0]), point.y) + SPLIT_MARK + maxColumnIndex + maxRowIndex;
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for (DynamicObject dynamicObject: entryEntity) {
            String titleRange = dynamicObject.getString("titlerange");
            // The first row whose range fails validateArea or lies outside the allowed block stops
            // validation, and the tip shows that block.
            if (!FixTemplateProcessHelper.validateArea(titleRange) || !SpreadAreaUtil.isInArea(titleRange, validPosition)) {
                this.getView().showTipNotification(ResManager.loadResFormat("请输入%1内的有效区域", "FixTemplateDynamicTitlePlugin_7", "epm-eb-formplugin", new Object[] {validPosition}));
                return false;
            }
        }
        // Each pair of rows is compared once (i before j). Overlapping ranges such as B3:D3 and
        // C3:E3 are rejected, but two identical ranges pass here because equality is excluded.
        for (int i = 0; i < entryEntity.size(); i++) {
            String titleRange = ((DynamicObject) entryEntity.get(i)).getString("titlerange");
            for (int j = i + 1; j < entryEntity.size(); j++) {
                String validRange = ((DynamicObject) entryEntity.get(j)).getString("titlerange");
                if (ExcelUtils.isOverlap(titleRange, validRange) && !StringUtils.equals(titleRange, validRange)) {
                    this.getView().showTipNotification(ResManager.loadResFormat("动态标题列区域%1与%2存在重叠的区域。", "FixTemplateDynamicTitlePlugin_8", "epm-eb-formplugin", new Object[] { titleRange, validRange }));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public Long getModelId() {
        // Prefers the model id that setDefaultData cached and falls back to the KEY_MODEL_ID
        // parameter when the cache is empty.
        String model = getPageCache().get("model");
        if (StringUtils.isNotEmpty(model)) {
            return IDUtils.toLong(model);
        }
        Object customParam = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        return IDUtils.toLong(customParam);
    }

    private void setDefaultData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {

            // 获取体系id
            Object modelObj = customParams.get("KEY_MODEL_ID");
            Long modelId = IDUtils.toLong(modelObj);
            // Without a model id, the content panel and confirm button are disabled and loading
            // stops, so the dimension combo and the rows are never filled.
            if (!IDUtils.isNotNull(modelId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据异常：体系为空请联系管理员。", "FixTemplateDynamicTitlePlugin_4", "epm-eb-formplugin", new Object[0]));
                this.getView().setEnable(Boolean.FALSE, "contentpanel","btnok");
                return;
            }
            // Cached before buildDimensionItem runs, so getModelId there reads this value.
            this.getPageCache().put("model", String.valueOf(modelObj));

            // 初始化动态列设置中的取值列维度
            Object coldims = customParams.get("coldims");
            if (coldims == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据异常：列维度信息为空请联系管理员。", "FixTemplateDynamicTitlePlugin_5", "epm-eb-formplugin", new Object[0]));
                this.getView().setEnable(Boolean.FALSE, "contentpanel","btnok");
                return;
            }
            // coldims is expected to be a Base64-serialized List of dimension numbers.
            List<String> dimensionNumbers = (List<String>) SerializationUtils.deSerializeFromBase64(String.valueOf(coldims));
            buildDimensionItem(dimensionNumbers);

            // 判断行头是否存在
            Object rowHeaderSize = customParams.get("rowHeaderSize");
            // This check comes after the combo is built, so a missing row header size still leaves
            // the dimension list filled but disables editing.
            if (rowHeaderSize == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据异常：行标题信息为空请联系管理员。", "FixTemplateDynamicTitlePlugin_6", "epm-eb-formplugin", new Object[0]));
                this.getView().setEnable(Boolean.FALSE, "contentpanel","btnok");
                return;
            }

            Object dynamicTitle = customParams.get("dynamicTitle");
            // A missing or empty saved setting leaves the grid without preloaded rows.
            if (dynamicTitle != null) {
                List<FixTemplateDynTitle> fixTemplateDynTitles = (List<FixTemplateDynTitle>) SerializationUtils.deSerializeFromBase64(String.valueOf(dynamicTitle));
                if (CollectionUtils.isEmpty(fixTemplateDynTitles)) {
                    return;
                }
                getModel().beginInit();
                // One row is created for each saved title; the loop below fills row i from list
                // element i.
                int[] entryentities = getModel().batchCreateNewEntryRow("entryentity", fixTemplateDynTitles.size());
                getModel().endInit();
                Object areaRange = customParams.get("areaRange");
                String[] areaSplit = String.valueOf(areaRange).split(SPLIT_MARK);
                String areaStart = areaSplit[0];
                Point point = ExcelUtils.pos2Point(areaStart);
                for (int i = 0; i < entryentities.length; i++) {
                    FixTemplateDynTitle fixTemplateDynTitle = fixTemplateDynTitles.get(i);
                    String titleStartPosition = fixTemplateDynTitle.getTitleStartPosition();
                    String titleEndPosition = fixTemplateDynTitle.getTitleEndPosition();
                    String[] startSplit = titleStartPosition.split(SPLIT_MARK);
                    String[] endSplit = titleEndPosition.split(SPLIT_MARK);
                    // This reverses the conversion in click: the offset "2:0" added to an origin
                    // at (2,3) gives the cell for (4,3).
                    String titleStart = ExcelUtils.xy2Pos(point.x + Integer.parseInt(startSplit[0]), point.y + Integer.parseInt(startSplit[1]));
                    String titleEnd = ExcelUtils.xy2Pos(point.x + Integer.parseInt(endSplit[0]), point.y + Integer.parseInt(endSplit[1]));
                    getModel().setValue("titlerange", titleStart + SPLIT_MARK + titleEnd, i);
                    getModel().setValue("prefix", fixTemplateDynTitle.getTitlePrefix(), i);
                    getModel().setValue("dimension", fixTemplateDynTitle.getTitleDimension(), i);
                    getModel().setValue("splittype", fixTemplateDynTitle.getTitleSplitType(), i);
                    getModel().setValue("splitcount", fixTemplateDynTitle.getTitleSplitCount(), i);
                    getModel().setValue("suffix", fixTemplateDynTitle.getTitleSuffix(), i);
                }
            }
        }
    }

    private void buildDimensionItem(List<String> dimensionNumbers) {
        // Each combo item shows the dimension's name from the model cache and stores its number,
        // which is the value compared in propertyChanged.
        ComboEdit comboEdit = (ComboEdit) this.getControl("dimension");
        List<ComboItem> items = new ArrayList<>(dimensionNumbers.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        for (String number : dimensionNumbers) {
            items.add(new ComboItem(new LocaleString(modelCacheHelper.getDimension(number).getName()), number));
        }
        comboEdit.setComboItems(items);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Only the first added row is read, and it becomes the single cached selection.
        int rowIndex = rowDataEntities[0].getRowIndex();
        //将选择行，存入缓存
        int[] selectRows = {rowIndex};
        IFormView pFormView = getView().getParentView();
        if(pFormView!=null) {
            IPageCache iPageCache = pFormView.getService(IPageCache.class);
            iPageCache.put("pageid",getView().getPageId());
            iPageCache.put("selectRows", SerializationUtils.serializeToBase64(selectRows));
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        //将选择行，存入缓存
        cacheSelectRow();
    }

    public void cellClick(CellClickEvent cellClickEvent) {
        //将选择行，存入缓存
        cacheSelectRow();
    }
    /**
     * Writes the grid's current selection to the parent's cache as a Base64-serialized int array,
     * together with this page id, after a row is deleted or a cell is clicked.
     */
    private void cacheSelectRow(){
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        IFormView pFormView = getView().getParentView();
        if(pFormView!=null) {
            IPageCache iPageCache = pFormView.getService(IPageCache.class);
            iPageCache.put("pageid",getView().getPageId());
            iPageCache.put("selectRows", SerializationUtils.serializeToBase64(selectRows));
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

}
