package kd.epm.eb.olap.service;

/**
 * 规则的执行范围：只算明细成员、只算非明细成员，或都算
 */
public enum LeafFeature {
    LEAF, NOTLEAF, ALL;

    /** 按名称取，没有时为 null */
    public static LeafFeature of(String name) {
        for (LeafFeature feature : values()) {
            if (feature.name().equals(name)) {
                return feature;
            }
        }
        return null;
    }
}
