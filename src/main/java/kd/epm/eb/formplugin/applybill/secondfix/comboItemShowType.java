/*
 * Lists five member display modes. Each pairs a localized caption, resolved through a
 * MultiLangEnumBridge resource key, with an index value string and a property spec such as
 * "wdnumber#name". The display-setting form takes the first three captions in declaration order,
 * so their combo positions equal their values "0" to "2".
 */
package kd.epm.eb.formplugin.applybill.secondfix;

import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum comboItemShowType {

	WDNAME(new MultiLangEnumBridge("显示维度成员名称","comboItemShowType_0","epm-eb-formplugin"),"0","wdname"),
	WDNUMBER(new MultiLangEnumBridge("显示维度成员编码","comboItemShowType_1","epm-eb-formplugin"),"1","wdnumber"),
	WDNAME_NUMBER(new MultiLangEnumBridge("显示维度成员名称和编码","comboItemShowType_2","epm-eb-formplugin"),"2","wdnumber#name"),
	WDSIMPNAME(new MultiLangEnumBridge("显示维度成员简称","comboItemShowType_3","epm-eb-formplugin"),"3","wdsimpname"),
	WDSIMPNAME_NUMBER(new MultiLangEnumBridge("显示维度成员简称和编码","comboItemShowType_4","epm-eb-formplugin"),"4","wdsimpname#number");

	private final MultiLangEnumBridge bridge;
	
	private final String value;

	private final String prop;

	private comboItemShowType(MultiLangEnumBridge bridge, String value,String prop) {
		this.bridge = bridge;
		this.value = value;
		this.prop = prop;
	}

	/**
	 * The caption is resolved through the bridge on each call rather than stored.
	 */
	public String getDesc() {
		return this.bridge.loadKDString();
	}

	public String getValue() {
		return value;
	}

	public String getProp() {
		return prop;
	}

	/**
	 * Searches MemberShowType, not this enum, comparing each constant's value with the argument.
	 * It returns null when none matches.
	 */
	public static MemberShowType getEnumByValue(String value) {
		for(MemberShowType memberShowType:MemberShowType.values()) {
			if(memberShowType.getValue().equals(value)) {
				return memberShowType;
			}
		}
		return null;
	}
	

}
