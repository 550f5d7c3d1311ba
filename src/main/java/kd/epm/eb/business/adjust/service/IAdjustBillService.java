package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.model.Pair;

/**
 * 调整单的取数服务
 */
public interface IAdjustBillService {

    /**
     * 各分录行的预算数：键为“期间编码!!其余成员编码”的维度组合，值为该组合上的行号及其在多维库中的数
     */
    Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill);
}
