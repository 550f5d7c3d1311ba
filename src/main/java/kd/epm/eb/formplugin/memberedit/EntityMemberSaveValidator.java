package kd.epm.eb.formplugin.memberedit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.cube.dimension.ImportAndExport.MemberEntity;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 组织成员保存前的校验：抵销组织与往来组织类型的互斥。
 */
public class EntityMemberSaveValidator {

    private static final String ENTITY = "epm_entitymembertree";

    private final MemberEntity member;

    public EntityMemberSaveValidator(MemberEntity member) {
        this.member = member;
    }

    /** 已有抵销分录（下级中的 isoffsetentry 成员）的组织不能改为内部往来组织 */
    public Pair<Boolean, String> innerOrgOffsetRuleValidate(Long memberId, String isInnerOrg, String longNumber, Long modelId) {
        if (Boolean.parseBoolean(isInnerOrg) && QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("longnumber", "like", longNumber + "!%"), new QFilter("isoffsetentry", "=", true)})) {
            return Pair.of(false, ResManager.loadResFormat("组织%1已是抵销组织，不能修改为内部往来组织。",
                    "EntityMemberSaveValidator_0", "epm-eb-formplugin", member.getNumber()));
        }
        return Pair.of(true, "");
    }

    /** 抵销分录不能修改往来组织类型 */
    public Pair<Boolean, String> offsetEntityValidate(Long memberId, String isInnerOrg, String isOuterOrg) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "isoffsetentry", new QFilter[]{new QFilter("id", "=", memberId)});
        if (row != null && row.getBoolean("isoffsetentry") && (Boolean.parseBoolean(isInnerOrg) || Boolean.parseBoolean(isOuterOrg))) {
            return Pair.of(false, ResManager.loadKDString("抵销分录不能修改往来组织类型。", "EntityMemberSaveValidator_1", "epm-eb-formplugin"));
        }
        return Pair.of(true, "");
    }
}
