package kd.epm.eb.business.dataintegration.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一个集成方案（eb_integration 的行）及其集成范围；按方案类型（源系统）有子类
 */
public class DataIntegration {

    private final DynamicObject scheme;
    private final List<DataIntegrationRange> integrationRanges;

    public DataIntegration(DynamicObject scheme, List<DataIntegrationRange> integrationRanges) {
        this.scheme = scheme;
        this.integrationRanges = integrationRanges;
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    public List<DataIntegrationRange> getIntegrationRanges() {
        return integrationRanges;
    }
}
