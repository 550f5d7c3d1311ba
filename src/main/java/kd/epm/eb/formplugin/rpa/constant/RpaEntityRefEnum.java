/*
 * Enumerates seven entity-reference kinds, each pairing a string code with a localized display
 * name, and resolves either form back to a constant. Lookup by name falls back to SINGLE, while
 * lookup by code throws on anything unknown.
 */
package kd.epm.eb.formplugin.rpa.constant;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum RpaEntityRefEnum {

	SINGLE("0", new MultiLangEnumBridge("单户表", "RpaEntityRefEnum_0", "epm-eb-formplugin")),
	QUOTA("1", new MultiLangEnumBridge("集团差额表", "RpaEntityRefEnum_1", "epm-eb-formplugin")),
	FINANCE("2", new MultiLangEnumBridge("金融子企业表", "RpaEntityRefEnum_2", "epm-eb-formplugin")),
	ABROAD("3", new MultiLangEnumBridge("境外子企业表", "RpaEntityRefEnum_3", "epm-eb-formplugin")),
	CAUSE("4", new MultiLangEnumBridge("事业并企业表", "RpaEntityRefEnum_4", "epm-eb-formplugin")),
	BASICS("5", new MultiLangEnumBridge("基建并企业表", "RpaEntityRefEnum_5", "epm-eb-formplugin")),
	MERGE("9", new MultiLangEnumBridge("集团合并表", "RpaEntityRefEnum_6", "epm-eb-formplugin"));
	
	private final String number;
	private final MultiLangEnumBridge bridge;
	
	RpaEntityRefEnum(String number,  MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return this.number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }
    
    /**
     * Compares against the name loaded in the current language, so a name in another language, or
     * null, matches nothing and yields SINGLE.
     */
    public static RpaEntityRefEnum getRpaEntityRefByName(String name) {
    	for (RpaEntityRefEnum r : RpaEntityRefEnum.values()) {
			if (r.bridge.loadKDString().equals(name)) {
				return r;
			}
		}
        return SINGLE;
    }
    
    /**
     * An unmatched or null code throws RuntimeException; the codes are not contiguous, since MERGE
     * uses 9.
     */
    public static RpaEntityRefEnum getRpaEntityRefByNumber(String number) {
		for (RpaEntityRefEnum r : RpaEntityRefEnum.values()) {
			if (r.number.equals(number)) {
				return r;
			}
		}
		throw new RuntimeException("RpaEntityRefEnum error value:" + number);
    }
}
