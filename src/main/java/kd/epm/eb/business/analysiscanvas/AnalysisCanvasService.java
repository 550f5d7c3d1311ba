package kd.epm.eb.business.analysiscanvas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;

/**
 * 分析画布（eb_analysiscanvas）的读取。
 */
public class AnalysisCanvasService {

    private static final AnalysisCanvasService INSTANCE = new AnalysisCanvasService();

    private AnalysisCanvasService() {
    }

    public static AnalysisCanvasService getInstance() {
        return INSTANCE;
    }

    /** 画布；不存在时为 null */
    public AnalysisCanvas load(Long canvasId) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_analysiscanvas", "id,name",
                new QFilter[]{new QFilter("id", "=", canvasId)});
        return row == null ? null : new AnalysisCanvas(row.getLong("id"), row.getString("name"));
    }
}
