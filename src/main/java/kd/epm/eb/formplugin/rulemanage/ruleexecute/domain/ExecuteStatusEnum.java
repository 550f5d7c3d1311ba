/*
 * Lists the status codes of a rule-execution log, each pairing a localizable display name with a
 * string code from "1" to "7". getEnumByIndex maps a stored code back to its constant, and getName
 * resolves the display text.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 日志执行状态
 *
 */
public enum ExecuteStatusEnum {

    /**
     * 执行中
     */
    RUNNING(getRunning(), "1"),
    /**
     * 成功
     */
    SUCCESS(getSuccess(), "2"),
    /**
     * 等待中
     */
    WAITING(getWaiting(), "3"),
    /**
     * 已取消
     */
    CANCEL(getCancel(), "4"),
    /**
     * 失败
     */
    FAILED(getFailed(), "5"),
    /**
     * 部分失败
     */
    PARTFAILED(getPartfailed(), "6"),

    /**
     * 定时任务执行中。
     */
    TASKRUNNING(getTaskRunning(), "7");

    /**
     * Holds the resource bridge rather than a resolved string, so getName loads the text in the
     * language in effect at each call.
     */
    private MultiLangEnumBridge name;
    private String index;

    /**
     * Resource keys run one below the status code: PARTFAILED has code "6" but key
     * ExecuteStatusEnum_5.
     */
    private static MultiLangEnumBridge getPartfailed() {
        return new MultiLangEnumBridge("部分失败", "ExecuteStatusEnum_5", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getTaskRunning() {
        return new MultiLangEnumBridge("定时任务执行中", "ExecuteStatusEnum_6", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getFailed() {
        return new MultiLangEnumBridge("失败", "ExecuteStatusEnum_4", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCancel() {
        return new MultiLangEnumBridge("已取消", "ExecuteStatusEnum_3", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getWaiting() {
        return new MultiLangEnumBridge("等待中", "ExecuteStatusEnum_2", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getSuccess() {
        return new MultiLangEnumBridge("成功", "ExecuteStatusEnum_1", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRunning() {
        return new MultiLangEnumBridge("执行中", "ExecuteStatusEnum_0", "epm-eb-formplugin");
    }

    ExecuteStatusEnum(MultiLangEnumBridge name, String index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    /**
     * Scans every constant in declaration order. equals is called on each constant's own code, so
     * a null argument matches nothing and returns null instead of throwing. An unknown code such
     * as "9" also returns null, so callers must check the result.
     */
    public static ExecuteStatusEnum getEnumByIndex(String index) {
        for (ExecuteStatusEnum value : values()) {
            if (value.getIndex().equals(index)) {
                return value;
            }
        }
        return null;
    }

}
