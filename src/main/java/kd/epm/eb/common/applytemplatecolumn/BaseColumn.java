package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * 申请模板的列；子类（行维度列、计算列...）随类名一起序列化，以便从JSON还原。
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class", defaultImpl = BaseColumn.class)
public class BaseColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String key;
    protected String title;
    protected int sort;
    /** 列类别：主表格、业务表格... */
    protected String category;
    protected String grouptitle;
    protected String bizPlanTabKey;
    protected String baseEntityId;
    /** 列映射的维度成员（无映射时为 null） */
    protected List<DataMapDimension> dataMapDimensions;

    public BaseColumn() {
    }

    public BaseColumn(String key, String title) {
        this.key = key;
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    /** 列以标识区分（列的集合按标识去重） */
    @Override
    public boolean equals(Object o) {
        return o instanceof BaseColumn && Objects.equals(key, ((BaseColumn) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    public String getTitle() {
        return title;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getCategory() {
        return category;
    }

    public String getGrouptitle() {
        return grouptitle;
    }

    public String getBizPlanTabKey() {
        return bizPlanTabKey;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public List<DataMapDimension> getDataMapDimensions() {
        return dataMapDimensions;
    }
}
