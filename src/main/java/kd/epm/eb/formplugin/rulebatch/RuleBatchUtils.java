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
import kd.epm.eb.common.utils.base.JsonUtils;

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
}
