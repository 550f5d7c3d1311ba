package kd.epm.eb.formplugin.forecast;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 智能预测侧边栏（自定义控件）界面文字：随数据一起发给前端，按当前语言取。
 */
public class PredictSideBarI18N {

    private static final PredictSideBarI18N INSTANCE = new PredictSideBarI18N();

    private PredictSideBarI18N() {
    }

    public static PredictSideBarI18N getInstance() {
        return INSTANCE;
    }

    public Map<String, String> getI18NData() {
        Map<String, String> texts = new LinkedHashMap<>(8);
        texts.put("target", ResManager.loadKDString("预测目标", "PredictSideBarI18N_0", "epm-eb-formplugin"));
        texts.put("factor", ResManager.loadKDString("影响因素", "PredictSideBarI18N_1", "epm-eb-formplugin"));
        texts.put("predict", ResManager.loadKDString("预测", "PredictSideBarI18N_2", "epm-eb-formplugin"));
        texts.put("result", ResManager.loadKDString("预测结果", "PredictSideBarI18N_3", "epm-eb-formplugin"));
        return texts;
    }
}
