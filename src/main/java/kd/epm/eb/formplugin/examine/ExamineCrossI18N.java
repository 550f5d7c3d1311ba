/*
 * Provides the fixed set of localized UI labels that the examine custom control receives as its
 * "i18n" data. getI18NData builds a new ordered map on each call, keyed "k1" to "k11" in the order
 * the entries are written.
 */
package kd.epm.eb.formplugin.examine;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class ExamineCrossI18N {


    /**
     * Holder class, so the single instance is created on the first call to getInstance.
     */
    private static class InnerClass{
        private static final ExamineCrossI18N instance = new ExamineCrossI18N();

    }

    public static ExamineCrossI18N getInstance(){
        return InnerClass.instance;
    }

    private ExamineCrossI18N(){

    }

    /**
     * Passed as the %1 argument of entries k5 to k8, so each of those labels starts with this
     * separator.
     */
    private static String COMMA=" ，";

    public Map<String,String> getI18NData(){

        Map<String,String> i18nMap=new LinkedHashMap<>(256);
        // Keys are positional: the post-increment makes the first entry "k1" and the last "k11",
        // so inserting a line in the middle renumbers every later key.
        int index=1;
        i18nMap.put("k"+(index++), new LocaleString(ResManager.loadKDString("取消选择","ExamineCrossI18N_1", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+(index++), new LocaleString(ResManager.loadKDString("选择全部","ExamineCrossI18N_2", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+(index++), new LocaleString(ResManager.loadKDString("检查范围：","ExamineCrossI18N_3", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+(index++), new LocaleString(ResManager.loadKDString("公式：","ExamineCrossI18N_4", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+(index++), new LocaleString(ResManager.loadResFormat("%1左式=","ExamineCrossI18N_5", "epm-eb-formplugin",COMMA)).toString());
        i18nMap.put("k"+(index++), new LocaleString(ResManager.loadResFormat("%1右式=","ExamineCrossI18N_6", "epm-eb-formplugin",COMMA)).toString());
        i18nMap.put("k"+(index++), new LocaleString(ResManager.loadResFormat("%1比较符号：" ,"ExamineCrossI18N_7", "epm-eb-formplugin",COMMA)).toString());
        i18nMap.put("k"+(index++), new LocaleString(ResManager.loadResFormat("%1差额= ","ExamineCrossI18N_8", "epm-eb-formplugin",COMMA)).toString());
        i18nMap.put("k"+(index++), new LocaleString(ResManager.loadKDString("勾稽批注","ExamineCrossI18N_9", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+(index++), new LocaleString(ResManager.loadKDString("取消批注","ExamineCrossI18N_10", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+(index++), new LocaleString(ResManager.loadKDString("批注信息：","ExamineCrossI18N_11", "epm-eb-formplugin")).toString());
        return i18nMap;
    }
}
