/*
 * Pop-up that sets member ranges for every row-dimension column of an apply template at once. On
 * creation it reads the column list and row-dimension keys passed by the parent and shows one text
 * field per dimension, from line1 up to line20. It also stores a two-way map between dimension
 * numbers and field keys in the page cache. Clicking a field opens the member range picker, whose
 * close callback rewrites that column's ranges, syncs biz tables when opened from the main panel,
 * and re-caches the column list. Confirm returns the cached list as JSON to the parent.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimAreaCfgService;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.ApplyTemplateConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.ApplyDimAreaPanelEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * 填报模板 - 批量设置行维度界面
 */
public class ApplyTemplateBatchSetRowMembersPlugin extends AbstractFormPlugin implements ApplyTemplateConstant {
    /**
     * Prefix of the text field keys; click treats any key starting with it as a member-picker
     * field.
     */
    private static final String LINE = "line";
    private static final String KEY_BUTTON_CONFIRM = "btnok";

    /**
     * 所有列表字段
     */
    private static final String[] All_FIELDS = {"line1", "line2", "line3", "line4", "line5", "line6", "line7", "line8", "line9", "line10",
            "line11", "line12", "line13", "line14", "line15", "line16", "line17", "line18", "line19", "line20"};
    /**
     * 填报模板 - 表格方案行、列区域配置服务类
     */
    private static final ApplyTemplateDimAreaCfgService dimAreaCfgService = ApplyTemplateDimAreaCfgService.getInstance();

    @Override
    public void registerListener(EventObject e) {
        // The text fields need click listeners as well as the confirm button, because clicking a
        // field is what opens the picker.
        addClickListeners(All_FIELDS);
        addClickListeners(KEY_BUTTON_CONFIRM);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadPageData();
    }

    /**
     * 加载页面数据
     */
    private void loadPageData() {
        ColumnList columnList = this.getCacheColumnList();
        // 获取行维度列
        Set<String> rowDimColumnKeys = this.getRowDimColumnKeys();
        // The columns are collected into a set, so the order in which they get line1, line2 and so
        // on follows the set's iteration order, not the column list order.
        Set<BaseColumn> rowDimColumns = columnList.getColumns()
                .stream()
                .filter(e -> rowDimColumnKeys.contains(e.getKey()))
                .collect(Collectors.toSet());

        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        // 通过主表单传入的行维度
        Set<String> mainFormRowDims = this.getMainFormRowDims();
        ApplyDimAreaPanelEnum dimAreaPanel = this.getDimAreaPanel();

        // Holds both directions in one map, for example D1 to line1 and line1 to D1, so the click
        // handler and the close callback can find the dimension from a field key.
        Map<String, String> dimToControlKeyMapping = new HashMap(16);
        List<String> visibleControlKeys = new ArrayList<>(10);
        int i = 1;
        for (BaseColumn column : rowDimColumns) {
            // The counter advances for every row column, including ones that are not
            // RowDimensionColumn or whose dimension is not found, so such columns leave a gap in
            // the field keys.
            String controlKey = LINE + i++;
            if (column instanceof RowDimensionColumn) {
                RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) column;
                Dimension dimension = modelCacheHelper.getDimension(rowDimensionColumn.getDimNumber());
                // A column whose dimension is missing from the model cache gets no visible field
                // and no map entry.
                if (dimension != null) {
                    TextEdit textEdit = this.getControl(controlKey);
                    textEdit.setCaption(new LocaleString(dimension.getName()));
                    List<DimensionMemberRange> dimensionMemberRanges = rowDimensionColumn.getDimensionMemberRanges();
                    if (CollectionUtils.isNotEmpty(dimensionMemberRanges)) {
                        // List toString wraps the items in brackets; dropping the first and last
                        // character turns "[a, b]" into "a, b" for display.
                        String str = dimensionMemberRanges.toString();
                        this.getModel().setValue(controlKey, str.substring(1, str.length() - 1));
                    }
                    visibleControlKeys.add(controlKey);

                    dimToControlKeyMapping.put(dimension.getNumber(), controlKey);
                    dimToControlKeyMapping.put(controlKey, dimension.getNumber());

                    // 业务表单行维度设置只读
                    if (dimAreaPanel == ApplyDimAreaPanelEnum.BIZ && mainFormRowDims.contains(dimension.getNumber())) {
                        this.getView().setEnable(false, controlKey);
                    }
                }
            }
        }
        // 隐藏所有控件，显示需要的控件
        this.getView().setVisible(false, All_FIELDS);
        this.getView().setVisible(true, visibleControlKeys.toArray(new String[0]));

        // 设置控件与维度映射
        this.cacheDimToControlKeyMapping(dimToControlKeyMapping);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Every field key begins with the prefix, so this branch handles all twenty fields.
        if (key.startsWith(LINE)) {
            // 批量行维度成员选择
            this.rowDimMemberSelect(key);
        } else if (KEY_BUTTON_CONFIRM.equals(key)) {
            // Returns the cached list, which holds every range chosen in this session; if nothing
            // was picked, it is the list passed in by the parent.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(this.getCacheColumnList()));
            this.getView().close();
        }
    }

    /**
     * 行维度成员选择
     *
     * @param controlKey 控件标识
     */
    private void rowDimMemberSelect(String controlKey) {
        Long modelId = this.getModelId();
        Long dateSetId = this.getDataSetId();
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(dateSetId);

        // The field key maps back to its dimension number through the cached two-way map.
        String dimNumber = this.getDimToControlKeyMapping().get(controlKey);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimNumber);
        Collection<BaseColumn> columns = this.getCacheColumnList().getColumns();
        Set<String> rowDimColumnKeys = this.getRowDimColumnKeys();
        // The row-key filter runs first so the cast to RowDimensionColumn only sees row columns;
        // the first column with the matching dimension is taken.
        Optional<BaseColumn> first = columns.stream()
                .filter(t -> rowDimColumnKeys.contains(t.getKey()))
                .filter(t -> ((RowDimensionColumn) t).getDimNumber().equals(dimNumber))
                .findFirst();
        if (first.isPresent()) {
            RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) first.get();
            List<DimensionMemberRange> dimensionMemberRanges = rowDimensionColumn.getDimensionMemberRanges();
            // The field key becomes the callback action id, which is how the close callback later
            // finds the field and its dimension.
            CloseCallBack closeCallBack = new CloseCallBack(this, controlKey);

            RangeF7Param param = new RangeF7Param();
            param.setCloseCallBack(closeCallBack);
            // 业务模型
            param.setBizModelId(bizModelId);
            // 数据集
            param.setDatasetId(dateSetId);
            param.setSign(controlKey);
            param.setEnableView(true);
            param.setIsNeedVar("isNeedVar");
            param.setSingleVariable(true);
            // The column's current ranges are passed to the picker as its condition list.
            param.setCon_list(this.changeToMemberCondition(dimensionMemberRanges));
            CustomF7utils.openCustomF7Range(modelId, dimNumber, viewId, this.getView(), param);
        }
    }

    /**
     * 维度成员范围 转换 为 成员条件
     *
     * @param dimensionMemberRanges 维度成员范围
     * @return 成员条件
     */
    private List<MemberCondition> changeToMemberCondition(List<DimensionMemberRange> dimensionMemberRanges) {
        // Each range id is copied into the condition's id, number and name, while scope and the
        // variable flag carry over. Null or empty input yields an empty list, not null.
        if (CollectionUtils.isNotEmpty(dimensionMemberRanges)) {
            List<MemberCondition> memberConditions = new ArrayList<>(dimensionMemberRanges.size());
            for (DimensionMemberRange dimensionMemberRange : dimensionMemberRanges) {
                MemberCondition memberCondition = new MemberCondition();
                memberCondition.setId(dimensionMemberRange.getId());
                memberCondition.setNumber(dimensionMemberRange.getId());
                memberCondition.setName(dimensionMemberRange.getId());
                memberCondition.setVariable(dimensionMemberRange.isVar());
                memberCondition.setRange(dimensionMemberRange.getScope());
                memberConditions.add(memberCondition);
            }

            return memberConditions;
        }

        return new ArrayList<>(0);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // 行维度成员选择 - 关闭回调
        this.rowDimMemberSelectCloseCallBack(event);
    }

    /**
     * 行维度成员选择 - 关闭回调
     *
     * @param event 关闭回调事件
     */
    private void rowDimMemberSelectCloseCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // The action id is the field key set when the picker was opened, so it maps straight to
        // the dimension number.
        String dimNumber = this.getDimToControlKeyMapping().get(actionId);
        ColumnList columnList = this.getCacheColumnList();
        Collection<BaseColumn> columns = columnList.getColumns();
        Set<String> rowDimColumnKeys = this.getRowDimColumnKeys();
        ApplyDimAreaPanelEnum dimAreaPanel = this.getDimAreaPanel();

        Optional<BaseColumn> first = columns.stream()
                .filter(t -> rowDimColumnKeys.contains(t.getKey()))
                .filter(t -> ((RowDimensionColumn) t).getDimNumber().equals(dimNumber))
                .findFirst();
        if (first.isPresent()) {
            List<DimensionMemberRange> dimensionMemberRanges = new ArrayList<>();
            DynamicObjectCollection rows = (DynamicObjectCollection) event.getReturnData();
            // Null return data means nothing was chosen; the method then returns before touching
            // the field, the column or the cache.
            if (rows == null) {
                return;
            }
            for (DynamicObject row : rows) {
                DimensionMemberRange model = new DimensionMemberRange();
                model.setId(row.getString("memberid"));
                model.setScope(row.getString("scope"));
                model.setNumber(row.getString("number"));
                model.setName(row.getString("name"));
                model.setPid(row.getString("pid"));
                // The variable flag is derived from the member number and the dimension rather
                // than read from the picker rows.
                model.setVar(TemplateVarCommonUtil.checkIsVar(model.getNumber(), dimNumber));

                dimensionMemberRanges.add(model);
            }

            // Uses the same bracket stripping as on load, so the field text matches the new
            // ranges.
            String str = dimensionMemberRanges.toString();
            this.getModel().setValue(actionId, str.substring(1, str.length() - 1));


            RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) first.get();
            // The column is changed in place inside columnList, so the biz sync and the cache
            // write below both see the new ranges.
            rowDimensionColumn.setDimensionMemberRanges(dimensionMemberRanges);
            // 表格方案表单
            if (dimAreaPanel == ApplyDimAreaPanelEnum.MAIN) {
                // 同步修改业务行维度
                dimAreaCfgService.synModifyBizRowDimColumnMemberRange(columns, rowDimensionColumn, columnList.getBizTableConfigList());
            }
            // Without this write the change would be lost, since each handler rebuilds the column
            // list from the page cache.
            this.cacheColumnList(columnList);
        }
    }

    /**
     * 缓存 维度与控件映射
     *
     * @param dimToControlKeyMapping 维度与控件双向映射
     *                               key：维度或控件标识，value：对应的控件标识或维度
     */
    private void cacheDimToControlKeyMapping(Map<String, String> dimToControlKeyMapping) {
        this.getPageCache().put("dimToControlKeyMap", SerializationUtils.toJsonString(dimToControlKeyMapping));
    }

    /**
     * 获取 维度与控件映射
     * key：维度或控件标识
     * value：对应的控件标识或维度
     *
     * @return 维度与控件映射
     */
    private Map<String, String> getDimToControlKeyMapping() {
        // Returns the map written by loadPageData; before loadPageData runs, nothing is cached
        // under this key.
        return SerializationUtils.fromJsonString(this.getPageCache().get("dimToControlKeyMap"), Map.class);
    }

    /**
     * 获取 行维度列 Key 集合
     *
     * @return 行维度列 Key 集合
     */
    private Set<String> getRowDimColumnKeys() {
        // The keys come from the parent as a JSON set, and every step here ignores columns whose
        // key is not in it.
        return SerializationUtils.fromJsonString((String) this.getFormCustomParam("rowDimColumnKeys"), Set.class);
    }

    /**
     * 获取 列表字段信息
     *
     * @return 列表字段信息
     */
    private ColumnList getCacheColumnList() {
        // The page cache wins once a pick has been saved. Before that, the parent's columnList
        // parameter is used, and with neither an empty ColumnList is returned.
        String cacheStr = this.getPageCache().get("entryColumnInfo");
        if (cacheStr == null) {
            cacheStr = (String) this.getFormCustomParam("columnList");
        }

        if (cacheStr != null) {
            return SerializationUtils.fromJsonString(cacheStr, ColumnList.class);
        } else {
            return new ColumnList();
        }
    }

    /**
     * 将列表字段信息集合缓存到 pageCache
     *
     * @param columnList 列表字段信息集合
     */
    private void cacheColumnList(ColumnList columnList) {
        this.getPageCache().put("entryColumnInfo", SerializationUtils.toJsonString(columnList));
    }

    /**
     * 从 formCustomParam 获取  模板维度面板
     *
     * @return 模板维度面板
     */
    private ApplyDimAreaPanelEnum getDimAreaPanel() {
        return ApplyDimAreaPanelEnum.getAreaPanelEnumByNumber((String) this.getFormCustomParam("dimAreaPanel"));
    }

    /**
     * 从 formCustomParam 获取 主表单传入行维度
     *
     * @return 主表单传入行维度
     */
    private Set<String> getMainFormRowDims() {
        String mainFormRowDims = (String) this.getFormCustomParam("mainFormRowDims");
        // A missing parameter yields an empty set, so the biz-panel read-only check matches
        // nothing.
        if (mainFormRowDims == null) {
            return new HashSet<>(0);
        }

        return SerializationUtils.fromJsonString(mainFormRowDims, Set.class);
    }

    @Override
    public Long getModelId() {
        return (Long) this.getFormCustomParam("modelId");
    }

    private Long getDataSetId() {
        return (Long) this.getFormCustomParam("dataSetId");
    }
}
