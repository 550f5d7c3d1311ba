package kd.epm.eb.business.dataintegration.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 源系统为合并报表（BCM）的集成方案：执行时期间、科目等维度的范围必选
 */
public class BcmDataIntegration extends DataIntegration {

    public BcmDataIntegration(DynamicObject scheme, List<DataIntegrationRange> integrationRanges) {
        super(scheme, integrationRanges);
    }
}
