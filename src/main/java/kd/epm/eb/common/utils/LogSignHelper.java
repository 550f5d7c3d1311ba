package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The diagnostic log switches kept in eb_logsign: each row turns on one sign (field sign) of a group (field
 * groupnum), such as the sign logAllMapData of the group DataIntegrationHandler.
 */
public class LogSignHelper {

    private static final String ENTITY = "eb_logsign";

    public static Set<String> getLogSignByGropNum(String groupNum) {
        Set<String> signs = new LinkedHashSet<>(8);
        if (StringUtils.isEmpty(groupNum)) {
            return signs;
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "sign", new QFilter[]{new QFilter("groupnum", "=", groupNum)})) {
            String sign = row.getString("sign");
            if (StringUtils.isNotEmpty(sign)) {
                signs.add(sign);
            }
        }
        return signs;
    }

    public static boolean needLog(String groupNum, String sign) {
        return getLogSignByGropNum(groupNum).contains(sign);
    }
}
