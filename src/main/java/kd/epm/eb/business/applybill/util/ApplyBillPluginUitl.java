package kd.epm.eb.business.applybill.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.centralapproval.AppAdjustRecord;

/**
 * 申报单插件的公共处理
 */
public class ApplyBillPluginUitl {

    /** 一行的维度成员串：按维度列的次序取成员 id，以 ! 相连 */
    public static String selectDimMembIdStr(StringBuilder sb, DynamicObject row, List<String> dimKeys) {
        sb.setLength(0);
        for (String dimKey : dimKeys) {
            DynamicObject member = row.getDynamicObject(dimKey);
            sb.append(member == null ? 0L : member.getLong("id")).append('!');
        }
        return sb.toString();
    }

    /** 调整记录中调过的列：分录标识 -> (行的维度成员串 -> 列标识) */
    public static Map<String, Map<String, Set<String>>> selectAdjustColumn(List<AppAdjustRecord> records,
            Map<Long, EntryTemplateConfig> tempConfigs, Map<Long, String> tempEntryKeys) {
        Map<String, Map<String, Set<String>>> result = new HashMap<>(8);
        StringBuilder sb = new StringBuilder(16);
        for (AppAdjustRecord record : records) {
            EntryTemplateConfig config = tempConfigs.get(record.getTemplateId());
            if (config == null) {
                continue;
            }
            sb.setLength(0);
            for (String dimKey : config.getDimKeysList()) {
                sb.append(record.getRowDimMembs().getOrDefault(dimKey, 0L)).append('!');
            }
            result.computeIfAbsent(tempEntryKeys.get(record.getTemplateId()), k -> new HashMap<>(16))
                    .computeIfAbsent(sb.toString(), k -> new HashSet<>(4)).add(record.getColumnKey());
        }
        return result;
    }
}
