package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 归口方案（eb_centralscheme，其组织、科目、审批人在 t_eb_centralscheme* 表中）的读取
 */
public class ApprovePlanUtil {

    private static final ApprovePlanUtil INSTANCE = new ApprovePlanUtil();

    public static ApprovePlanUtil getInstance() {
        return INSTANCE;
    }

    /** 归口方案及其审批的组织、科目（expand 为 true 时按各成员的范围展开）和审批人 */
    public List<CentralScheme> getCentralSchemesById(List<Long> ids, boolean expand) {
        List<CentralScheme> schemes = new ArrayList<>(ids.size());
        DBRoute epm = DBRoute.of("epm");
        for (DynamicObject row : BusinessDataServiceHelper.load("eb_centralscheme", "id,number,name,model,entitynumber,status",
                new QFilter("id", "in", ids).toArray())) {
            CentralScheme scheme = new CentralScheme();
            scheme.setNumber(row.getString("number"));
            scheme.setName(row.getString("name"));
            scheme.setCentralEntity(row.getLong("entitynumber"));
            scheme.setStatus(row.getBoolean("status"));
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(row.getLong("model"));
            Object[] param = {row.getLong("id")};
            readMembers(DB.queryDataSet("centralSchemeOrg", epm, "select fentryid, forgid as fmember, forgscope as fscope "
                    + "from t_eb_centralschemeorg where fid = ?", param), SysDimensionEnum.Entity.getNumber(),
                    modelCacheHelper, expand, scheme.getEntities());
            readMembers(DB.queryDataSet("centralSchemeAccount", epm, "select fentryid, faccountid as fmember, faccountscope "
                    + "as fscope from t_eb_centralschemeaccount where fid = ?", param), SysDimensionEnum.Account.getNumber(),
                    modelCacheHelper, expand, scheme.getAccounts());
            try (DataSet checkers = DB.queryDataSet("centralSchemeChecker", epm, "select c.fbasedataid from "
                    + "t_eb_centralschemechecker c join t_eb_centralschemeorg o on c.fentryid = o.fentryid where o.fid = ?", param)) {
                checkers.forEach(checker -> scheme.getApprovers().add(checker.getLong("fbasedataid")));
            }
            schemes.add(scheme);
        }
        return schemes;
    }

    private void readMembers(DataSet rows, String dimNumber, IModelCacheHelper modelCacheHelper, boolean expand, Set<Long> ids) {
        try (DataSet dataSet = rows) {
            for (Row row : dataSet) {
                Long id = row.getLong("fmember");
                Member member = modelCacheHelper.getMember(dimNumber, id);
                if (!expand || member == null) {
                    ids.add(id);
                    continue;
                }
                modelCacheHelper.getMember(dimNumber, member.getNumber(), row.getInteger("fscope"))
                        .forEach(m -> ids.add(m.getId()));
            }
        }
    }
}
