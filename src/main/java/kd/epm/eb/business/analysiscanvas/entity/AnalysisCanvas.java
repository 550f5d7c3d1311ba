package kd.epm.eb.business.analysiscanvas.entity;

import java.io.Serializable;

/**
 * 分析画布（沙盘模拟，eb_analysiscanvas）。
 */
public class AnalysisCanvas implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String name;

    public AnalysisCanvas(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
