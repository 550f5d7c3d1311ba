package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;

/**
 * 引入后的成员引用关系（t_eb_memberquote）：引入覆盖了目标体系的成员，已不存在的成员的引用记录删除
 */
public class DMSpecialFeildQuote {

    private static final DMSpecialFeildQuote INSTANCE = new DMSpecialFeildQuote();

    private DMSpecialFeildQuote() {
    }

    public static DMSpecialFeildQuote getInstance() {
        return INSTANCE;
    }

    public void doQuoteAfterModelImport(DataModelImportResult result, DataModelImportParam param) {
        Long modelId = param.getToModelID();
        Set<Long> memberIds = new HashSet<>();
        for (String entity : DataModelCommon.getInstance().getMemberEntities(modelId)) {
            for (DynamicObject member : QueryServiceHelper.query(entity, "id",
                    new QFilter[]{new QFilter("model", "=", modelId)})) {
                memberIds.add(member.getLong("id"));
            }
        }
        List<Object[]> stale = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("memberQuoteAfterImport", BgBaseConstant.epm,
                "select fid, fmemberid from t_eb_memberquote where fmodelid = ? and fmembertype = ?",
                new Object[]{modelId, MemberTypeEnum.MEMBER.getType()})) {
            for (Row row : ds) {
                if (!memberIds.contains(row.getLong("fmemberid"))) {
                    stale.add(new Object[]{row.getLong("fid")});
                }
            }
        }
        if (!stale.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, "delete from t_eb_memberquote where fid = ?", stale);
        }
    }
}
