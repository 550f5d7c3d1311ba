package kd.epm.eb.olap.utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Lists;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 执行范围（维度编码 -> 成员编码）分页：期间维不拆分
 */
public class PageUtil {

    /**
     * entityPageSize 大于 0 时组织按此数拆页；再把笛卡尔积超过 maxCart 的页按成员最多的维度（期间除外）对半拆分
     */
    public static Iterator<Map<String, Set<String>>> getPageMapExcludeBpIterator(Map<String, Set<String>> range, int entityPageSize, int maxCart) {
        List<Map<String, Set<String>>> pages = new ArrayList<>(4);
        String entityDim = SysDimensionEnum.Entity.getNumber();
        Set<String> entities = range.get(entityDim);
        if (entityPageSize > 0 && entities != null && !entities.isEmpty()) {
            for (List<String> part : Lists.partition(new ArrayList<>(entities), entityPageSize)) {
                Map<String, Set<String>> page = new HashMap<>(range);
                page.put(entityDim, new HashSet<>(part));
                splitByCart(page, maxCart, pages);
            }
        } else {
            splitByCart(range, maxCart, pages);
        }
        return pages.iterator();
    }

    private static void splitByCart(Map<String, Set<String>> page, int maxCart, List<Map<String, Set<String>>> pages) {
        BigInteger cart = BigInteger.ONE;
        String largest = null;
        for (Map.Entry<String, Set<String>> entry : page.entrySet()) {
            cart = cart.multiply(BigInteger.valueOf(entry.getValue().size()));
            if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(entry.getKey()) && entry.getValue().size() > 1
                    && (largest == null || entry.getValue().size() > page.get(largest).size())) {
                largest = entry.getKey();
            }
        }
        if (largest == null || cart.compareTo(BigInteger.valueOf(maxCart)) <= 0) {
            pages.add(page);
            return;
        }
        List<String> members = new ArrayList<>(page.get(largest));
        for (List<String> half : Lists.partition(members, (members.size() + 1) / 2)) {
            Map<String, Set<String>> sub = new HashMap<>(page);
            sub.put(largest, new HashSet<>(half));
            splitByCart(sub, maxCart, pages);
        }
    }
}
