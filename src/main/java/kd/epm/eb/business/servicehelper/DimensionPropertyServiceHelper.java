package kd.epm.eb.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;

/**
 * 维度的自定义属性（eb_customproperty）与属性值（eb_custompropertyvalue）。
 */
public class DimensionPropertyServiceHelper {

    private static final DimensionPropertyServiceHelper INSTANCE = new DimensionPropertyServiceHelper();

    private DimensionPropertyServiceHelper() {
    }

    public static DimensionPropertyServiceHelper getInstance() {
        return INSTANCE;
    }

    /** 体系下维度的自定义属性，按顺序 */
    public DynamicObjectCollection queryDimensionPropertys(Long modelId, Long dimensionId, String fields) {
        return QueryServiceHelper.query("eb_customproperty", fields,
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId)}, "dseq");
    }

    /** 自定义属性的属性值，按顺序 */
    public DynamicObjectCollection queryDimensionPropertyValuie(Long propertyId, String fields) {
        return QueryServiceHelper.query("eb_custompropertyvalue", fields,
                new QFilter[]{new QFilter("property", "=", propertyId)}, "dseq");
    }

    /** 体系下维度的自定义属性的最大顺序号，没有时为 0 */
    public int getMaxSeq(Long modelId, Long dimensionId) {
        return CommonServiceHelper.getMaxDseq("eb_customproperty", new QFilter("model", "=", modelId),
                new QFilter("dimension", "=", dimensionId));
    }
}
