package kd.epm.eb.common.membpermlog;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 维度成员权限的操作日志 eb_membpermlog：model、bizmodel、user（被授权的用户或用户组，0 为不限）、
 * mainid（权限主记录，0 为不限）、permtype、optype、info、operator、optime。
 */
public class EbMembPermLogHelper {

    private static final Log log = LogFactory.getLog(EbMembPermLogHelper.class);

    public static void addOpLog(Long modelId, Long bizModelId, long userId, long mainId, MembPermType permType,
                                String info, MembPermOpType opType) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_membpermlog");
        row.set("model", modelId);
        row.set("bizmodel", bizModelId == null ? 0L : bizModelId);
        row.set("user", userId);
        row.set("mainid", mainId);
        row.set("permtype", permType.name());
        row.set("optype", opType.name());
        row.set("info", info);
        row.set("operator", UserUtils.getUserId());
        row.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
        log.info("membPermLog " + opType + " " + permType + " model " + modelId + ": " + info);
    }
}
