package kd.epm.eb.business.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.epm.eb.business.adjust.service.ExpenseAdjustBillService;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBillEnum;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustImpExpUtil;

/**
 * 预算调整的公共方法
 */
public class AdjustHelper {

    /** 业务模型用到的自定义维度，键为调整单分录字段 customdim1~6（按体系的自定义维度次序） */
    public static Map<String, Dimension> getCustomDimsByBizModel(Long modelId, Long bizModelId) {
        Map<String, Dimension> result = new LinkedHashMap<>(AdjustImpExpUtil.getCustomDimsByModel(modelId));
        result.values().retainAll(ModelCacheContext.getOrCreate(modelId).getDimensionListByBusModel(bizModelId));
        return result;
    }

    /** 调整单种类的取数服务 */
    public static IAdjustBillService getInstance(AdjustBillEnum billEnum) {
        return new ExpenseAdjustBillService();
    }

    /** 余额与比较数据的组织、科目、币种、版本、年度、期间及自定义维度成员是否相同 */
    public static boolean isDimMemberSame(IBudgetBalance balance, CompareDataPojo pojo, DynamicInfoCollection customDims) {
        if (!Objects.equals(balance.getMember(SysDimensionEnum.Entity.getNumber()), pojo.getOrgnumber())
                || !Objects.equals(balance.getMember(SysDimensionEnum.Account.getNumber()), pojo.getAccountNumber())
                || !Objects.equals(balance.getMember(SysDimensionEnum.Currency.getNumber()), pojo.getCurrencyNumber())
                || !Objects.equals(balance.getMember(SysDimensionEnum.Version.getNumber()), pojo.getVersionNumber())
                || !Objects.equals(balance.getMember(SysDimensionEnum.Year.getNumber()), pojo.getYearNumber())
                || !Objects.equals(balance.getMember(SysDimensionEnum.Period.getNumber()), pojo.getPreiod())) {
            return false;
        }
        for (Object dimNumber : customDims.getAllValOfOneProp("number")) {
            if (!Objects.equals(balance.getMember((String) dimNumber), pojo.getCustomdimMemberMap().get(dimNumber))) {
                return false;
            }
        }
        return true;
    }

    /** 查询维度中的期间类型（期间编码的字母前缀，如月 M、季 Q）放入 types；多于一种即为混合期间 */
    public static boolean isExitMixturePeriod(List<Map<String, String>> dimList, Collection<String> types) {
        for (Map<String, String> dims : dimList) {
            String type = getPeriodType(dims);
            if (!types.contains(type)) {
                types.add(type);
            }
        }
        return types.size() > 1;
    }

    /**
     * 各维度组合的预算余额：多维库中该组合各变动类型合计的预算数（表头数据类型）减去执行数（数据类型 Actual）
     */
    public static Collection<IBudgetBalance> getAllIbCollection(Long modelId, List<Map<String, String>> dimList,
            Collection<String> types, List<CompareDataPojo> compareDataPojoList, String formType) {
        List<IBudgetBalance> balances = new ArrayList<>(dimList.size());
        for (Map<String, String> dims : dimList) {
            Map<String, String> query = new HashMap<>(dims);
            query.remove(SysDimensionEnum.ChangeType.getNumber());
            BigDecimal budget = ExpenseAdjustBillService.queryValue(modelId, query);
            query.put(SysDimensionEnum.DataType.getNumber(), "Actual");
            BigDecimal balance = budget.subtract(ExpenseAdjustBillService.queryValue(modelId, query));
            balances.add(new IBudgetBalance() {
                @Override
                public String getMember(String dimNumber) {
                    return dims.get(dimNumber);
                }

                @Override
                public BigDecimal getBalance() {
                    return balance;
                }
            });
        }
        return balances;
    }

    /** 混合期间时按期间类型分批查询余额 */
    public static Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> dimList,
            Collection<String> types, List<CompareDataPojo> compareDataPojoList, String formType) {
        List<IBudgetBalance> balances = new ArrayList<>(dimList.size());
        for (String type : types) {
            List<Map<String, String>> typeDims = new ArrayList<>(dimList.size());
            for (Map<String, String> dims : dimList) {
                if (type.equals(getPeriodType(dims))) {
                    typeDims.add(dims);
                }
            }
            balances.addAll(getAllIbCollection(modelId, typeDims, types, compareDataPojoList, formType));
        }
        return balances;
    }

    private static String getPeriodType(Map<String, String> dims) {
        return String.valueOf(dims.get(SysDimensionEnum.Period.getNumber())).replaceAll("[^A-Za-z].*$", "");
    }
}
