package kd.epm.eb.formplugin.rulebatch;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

/**
 * 规则批量包（eb_rulebatch）的打开、删除
 */
public class RuleBatchUtils {

    public static final String FORM_ID = "eb_rulebatch";

    /** 打开规则批量包界面：新增、打开或复制 */
    public static void open(IFormView view, OpenRuleBatchPojo openRuleBatchPojo) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(FORM_ID);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam(OpenRuleBatchPojo.class.getName(), JsonUtils.getJsonString(openRuleBatchPojo));
        view.showForm(param);
    }

    /** 删除前检查：批量包都属于该体系且还在 */
    public static void deleteRuleBatchCheck(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        QFilter filter = new QFilter("model", "=", modelIdLong).and(new QFilter("id", "in", ruleBatchIdLongList));
        Set<Long> ids = new HashSet<>(ruleBatchIdLongList.size());
        for (DynamicObject row : QueryServiceHelper.query(FORM_ID, "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        if (!ids.containsAll(ruleBatchIdLongList)) {
            throw new KDBizException(ResManager.loadKDString("规则批量包不存在或已被删除，请刷新列表。", "RuleBatchUtils_0", "epm-eb-formplugin"));
        }
    }

    public static void delete(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        DeleteServiceHelper.delete(FORM_ID, new QFilter("model", "=", modelIdLong).and(new QFilter("id", "in", ruleBatchIdLongList)).toArray());
    }

    /** 批量包规则的左式科目须为有数据集的明细科目 */
    public static void checkRuleManageRowPojoLeafDataset(RuleManageRowPojo ruleManageRowPojo, IModelCacheHelper modelCacheHelper) {
        String accountNumber = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
        Member account = accountNumber == null ? null : modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountNumber);
        if (account == null || !account.isLeaf() || IDUtils.isEmptyLong(account.getDatasetId())) {
            throw new KDBizException(ResManager.loadKDString("左式科目须为属于数据集的明细科目。", "RuleBatchUtils_1", "epm-eb-formplugin"));
        }
    }

    /** 左式必有的维度：批量包数据集的维度 */
    public static Set<String> leftMustHaveDimensionNumberStringSet(RuleBatchPlanPojo ruleBatchPlanPojo, RuleManageRowPojo ruleManageRowPojo) {
        Set<String> numbers = new HashSet<>(16);
        if (ruleBatchPlanPojo != null && ruleBatchPlanPojo.getDatasetIdLong() != null) {
            for (Dimension dimension : DatasetServiceHelper.getInstance().listDimensionByDatasetId(ruleBatchPlanPojo.getDatasetIdLong())) {
                numbers.add(dimension.getNumber());
            }
        }
        return numbers;
    }
}
