/*
 * Builds a base-data lookup field whose fuzzy search matches on code, name and a "reporttype"
 * column, and rewrites fuzzy-search result rows for the control keyed "model" so the fourth column
 * shows a localized label instead of its raw value. Both methods are reached through one shared
 * instance, and the class keeps no other state.
 */
package kd.epm.eb.formplugin.control;

import java.util.List;

import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;

public class ControlModelFuzzySearchCommon {

    public final static ControlModelFuzzySearchCommon common = new ControlModelFuzzySearchCommon();

    public static ControlModelFuzzySearchCommon getInstance() {
        return common;
    }

    /**
     * The label is loaded on each call rather than cached, so it follows the language in effect at
     * that moment.
     */
    private static String getEb() {
        return ResManager.loadKDString("费用预算", "ControlVersionEditPlugin_11", "epm-eb-formplugin");
    }
    private static String getBgmd() {
        return ResManager.loadKDString("预算体系", "DataModelTransEnum_0", "epm-eb-formplugin");
    }

    /**
     * 重新构建BasedataEdit（模型模糊搜索）
     */
    public BasedataEdit reBuildBasedataEdit(String key) {
        // The anonymous subclass replaces the default search setting so that the report type also
        // becomes a searchable column.
        BasedataEdit basedataEdit = new BasedataEdit() {
            @Override
            protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
                FuzzySearch setting = new FuzzySearch();
                String number = refBDType.getNumberProperty();
                String name = refBDType.getNameProperty();
                // 增加 应用类型
                String reportType = "reporttype";
                // A blank number or name property is skipped, but "reporttype" is always added, so
                // the setting holds one to three items.
                if (StringUtils.isNotBlank(number)) {
                    ParameterHelper.addItem(setting, number, ResManager.loadKDString("编码",
                            "ControlModelFuzzySearchCommon_2", "epm-eb-formplugin"),
                            100);
                }
                if (StringUtils.isNotBlank(name)) {
                    ParameterHelper.addItem(setting, name, ResManager.loadKDString("名称",
                            "ControlModelFuzzySearchCommon_3", "epm-eb-formplugin"),
                            100);
                }
                ParameterHelper.addItem(setting, reportType, ResManager.loadKDString("应用类型",
                        "ControlModelFuzzySearchCommon_4", "epm-eb-formplugin"),
                        100);
                return setting;
            }
        };
        // The same key is used for both the field key and the control key, and the lookup shows
        // the "name" property.
        basedataEdit.setFieldKey(key);
        basedataEdit.setKey(key);
        basedataEdit.setDisplayProp("name");
        return basedataEdit;
    }

    /**
     * 改写数据（模型模糊搜索）
     * 应用类型的值改为中文
     */
    public void reWriteData(BasedataFuzzySearchEvent searchEvent) {
        Control source = (Control) searchEvent.getSource();
        // Events from any other control return with their rows untouched.
        if (!"model".equals(source.getKey())) {
            return;
        }

        List<Object> queryData = searchEvent.getQueryData();

        // A null or empty result list needs no rewriting.
        if (queryData != null && queryData.size() > 0) {
            for (Object item : queryData) {
                if (item instanceof List) {
                    List<String> list = (List<String>) item;
                    // Rows with fewer than four entries are left as they are; for example, a row
                    // whose fourth entry is "4" gets the expense-budget label, and any other value
                    // gets the budget-system label.
                    if (list.size() >= 4) {
                        if ("4".equals(list.get(3))) {//应用类型为 4 的时候表示是费用预算模型
                            list.set(3, getEb());
                        }else {
                            list.set(3, getBgmd());
                        }
                    }
                } else if (item instanceof Object[]) {
                    Object[] query = (Object[]) item;

                    if (query.length >= 4) {
                        // The value is compared through toString, so a numeric 4 in an array row
                        // matches like the string "4".
                        if("4".equals(query[3].toString())){
                            query[3] = getEb();
                        }else {
                            query[3] = getBgmd();
                        }

                    }

                }

            }
        }
    }
}
