package kd.epm.eb.formplugin.rulemanage;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;

/**
 * 关系图的数据追踪：追踪到的报表或任务流程补上模板的编码、名称及数据的各维度成员，供打开报表
 */
public class RelationGraphService {

    public static List<ReportProcessPojo> getTargetReportProcessPojoList(List<ReportProcessPojo> reportProcessPojoList, ProcessTypeEnum typeEnum,
                                                                         Long modelId, Map<String, String> dimensionAndMemberNumberMap) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Long> templateIds = reportProcessPojoList.stream().map(p -> p.getTemplatePojo().getTemplateIdLong()).collect(Collectors.toList());
        Map<Long, DynamicObject> templates = QueryServiceHelper.query("eb_templateentity", "id,number,name",
                new QFilter("id", "in", templateIds).toArray()).stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t, (a, b) -> a));
        for (ReportProcessPojo pojo : reportProcessPojoList) {
            DynamicObject template = templates.get(pojo.getTemplatePojo().getTemplateIdLong());
            if (template != null) {
                pojo.getTemplatePojo().setTemplateNumberString(template.getString("number"));
                pojo.getTemplatePojo().setTemplateNameString(template.getString("name"));
            }
            for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
                Member member = modelCache.getMember(entry.getKey(), entry.getValue());
                if (member == null) {
                    continue;
                }
                MemberPojo memberPojo = new MemberPojo();
                DimensionPojo dimensionPojo = new DimensionPojo();
                dimensionPojo.setDimensionNumberString(entry.getKey());
                memberPojo.setDimensionPojo(dimensionPojo);
                memberPojo.setMemberIdLong(member.getId());
                memberPojo.setMemberNumberString(member.getNumber());
                memberPojo.setMemberNameString(member.getName());
                pojo.getMemberPojoList().add(memberPojo);
            }
        }
        return reportProcessPojoList;
    }
}
