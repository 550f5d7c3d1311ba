package kd.epm.eb.common.applybill;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 申报单（eb_bgapplybill）的单据类型 billtype：编号、名称，以及打开该类单据时加挂的插件
 */
public enum ApplyBillType {
    APPLY(new MultiLangEnumBridge("预算申报", "ApplyBillType_0", "epm-eb-common"), "1", null),
    APPLYAUDIT(new MultiLangEnumBridge("申报审核", "ApplyBillType_1", "epm-eb-common"), "2", null),
    COLLECYAUDIT(new MultiLangEnumBridge("汇总审核", "ApplyBillType_2", "epm-eb-common"), "3", null),
    SPLIT(new MultiLangEnumBridge("预算分解", "ApplyBillType_3", "epm-eb-common"), "4", null),
    APPLYREJECT(new MultiLangEnumBridge("申报驳回", "ApplyBillType_4", "epm-eb-common"), "5", ApplyBillType.REJECT_PLUGIN),
    COLLECTREJECT(new MultiLangEnumBridge("汇总驳回", "ApplyBillType_5", "epm-eb-common"), "6", ApplyBillType.REJECT_PLUGIN),
    REJECT(new MultiLangEnumBridge("申报汇总驳回", "ApplyBillType_6", "epm-eb-common"), "7", ApplyBillType.REJECT_PLUGIN);

    private static final String REJECT_PLUGIN = "kd.epm.eb.formplugin.applybill.BgRejectBillPlugin";

    private final MultiLangEnumBridge name;
    private final String number;
    private final String billPlugin;

    ApplyBillType(MultiLangEnumBridge name, String number, String billPlugin) {
        this.name = name;
        this.number = number;
        this.billPlugin = billPlugin;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    public String getBillPlugin() {
        return billPlugin;
    }

    public static ApplyBillType getBillTypeByNumber(String number) {
        for (ApplyBillType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
