package kd.epm.eb.common.utils;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

public class NumberCheckUtils {

    private static final Pattern NUMBER_RULE = Pattern.compile("^[A-Za-z0-9_.\\-]+$");
    private static final int MAX_LENGTH = 100;

    /** The tip for a number that breaks the number rule; empty when the number is fine. */
    public static String checkNumberRule(String number) {
        if (number == null || number.trim().isEmpty()) {
            return ResManager.loadKDString("编码不能为空。", "NumberCheckUtils_0", "epm-eb-formplugin");
        }
        if (!number.equals(number.trim()) || number.contains(" ")) {
            return ResManager.loadKDString("编码不能输入空格。", "NumberCheckUtils_1", "epm-eb-formplugin");
        }
        if (number.length() > MAX_LENGTH) {
            return ResManager.loadKDString("编码长度不可超过100字符", "NumberCheckUtils_2", "epm-eb-formplugin");
        }
        if (!NUMBER_RULE.matcher(number).matches()) {
            return ResManager.loadKDString("编码只能由半角字母、数字、下划线、点和中划线组成。", "NumberCheckUtils_3", "epm-eb-formplugin");
        }
        return "";
    }
}
