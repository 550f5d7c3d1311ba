package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;

/**
 * 退回记录页上一个模板的分录列：退回单号、状态，审批单上可录入的列（维度列、数值列、文本列），
 * 以及每个数值列退回调整后的值（列标识加 _reject_adj 与分录序号）
 */
public class EntryColumn {

    private final List<BaseColumn> cols;
    private final String templateName;
    private final String entityName;
    private String tabKey;
    private EntryTemplateConfig entryTemplateConfig;

    public EntryColumn(List<BaseColumn> cols, String templateName, String entityName) {
        this.cols = cols;
        this.templateName = templateName;
        this.entityName = entityName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }

    public EntryTemplateConfig getEntryTemplateConfig() {
        return entryTemplateConfig;
    }

    public void setEntryTemplateConfig(EntryTemplateConfig entryTemplateConfig) {
        this.entryTemplateConfig = entryTemplateConfig;
    }

    private String index() {
        return entityName.replace("entryentity", "");
    }

    /** 维度列：取值为基础资料（成员）的列 */
    public List<BaseColumn> getRowDimCols() {
        return cols.stream().filter(c -> c.getBaseEntityId() != null).collect(Collectors.toList());
    }

    /** 文本列：标识以 _text 结尾 */
    public List<BaseColumn> getOtherCols() {
        return cols.stream().filter(c -> c.getBaseEntityId() == null && c.getKey().endsWith("_text"))
                .collect(Collectors.toList());
    }

    /** 数值列 */
    public List<BaseColumn> getMeasureCols() {
        return cols.stream().filter(c -> c.getBaseEntityId() == null && !c.getKey().endsWith("_text"))
                .collect(Collectors.toList());
    }

    /** 各数值列退回调整后的值 */
    public List<BaseColumn> getEndFixCols() {
        String suffix = ResManager.loadKDString("（调整后）", "EntryColumn_0", "epm-eb-formplugin");
        return getMeasureCols().stream().map(c -> new BaseColumn(c.getKey() + "_reject_adj" + index(), c.getTitle() + suffix))
                .collect(Collectors.toList());
    }

    /** 页面上的全部列：退回单号、状态、可录入的列、调整后的值 */
    public List<BaseColumn> getAllCols() {
        List<BaseColumn> all = new ArrayList<>(cols.size() * 2 + 2);
        all.add(new BaseColumn("h_bhnumber" + index(), ResManager.loadKDString("退回单号", "EntryColumn_1", "epm-eb-formplugin")));
        all.add(new BaseColumn("h_status" + index(), ResManager.loadKDString("状态", "EntryColumn_2", "epm-eb-formplugin")));
        all.addAll(cols);
        all.addAll(getEndFixCols());
        return all;
    }
}
