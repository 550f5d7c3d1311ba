package kd.epm.eb.formplugin.analysiscanvas.helper;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 分析画布、预测界面共用的取数。
 */
public class AnalysisCanvasPluginHelper {

    private AnalysisCanvasPluginHelper() {
    }

    /** 维度视图中编码为 number 的成员；视图为空时取维度本身的成员（Dimension.getMember 已如此），找不到时为 null */
    public static Member getMember(IModelCacheHelper modelCache, String dimNumber, Long viewId, String number) {
        return modelCache.getMember(dimNumber, viewId, number);
    }
}
