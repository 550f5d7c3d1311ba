package kd.epm.eb.spread.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预算报表模板的基本信息
 */
public class BgTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final Long bizModel;
    private final Long datasetID;
    /** 是否启用维度关系："1" 启用 */
    private final String isDimRelation;
    /** 模板启用的维度关系 id */
    private final List<Long> dimRelations = new ArrayList<>(4);

    /** 由模板（eb_templateentity）的行构造 */
    public BgTemplate(DynamicObject template) {
        this.id = template.getLong("id");
        this.bizModel = template.getLong("bizmodel.id");
        this.datasetID = template.getLong("dataset.id");
        this.isDimRelation = template.getString("isdimrelation");
        Object relations = template.get("dimrelations");
        if (relations instanceof Iterable) {
            for (Object relation : (Iterable<?>) relations) {
                dimRelations.add(((DynamicObject) relation).getLong("fbasedataid.id"));
            }
        }
    }

    public Long getId() {
        return id;
    }

    public Long getBizModel() {
        return bizModel;
    }

    public Long getDatasetID() {
        return datasetID;
    }

    public String getIsDimRelation() {
        return isDimRelation;
    }

    public List<Long> getDimRelations() {
        return dimRelations;
    }
}
