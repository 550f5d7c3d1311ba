package kd.epm.eb.business.rpa.entity;

/**
 * RPA 集成方案（eb_rpa_integration）
 */
public class RpaIntegration {
    private final Long id;
    private final Long bizModelId;

    public RpaIntegration(Long id, Long bizModelId) {
        this.id = id;
        this.bizModelId = bizModelId;
    }

    public Long getId() {
        return id;
    }

    public Long getBizModelId() {
        return bizModelId;
    }
}
