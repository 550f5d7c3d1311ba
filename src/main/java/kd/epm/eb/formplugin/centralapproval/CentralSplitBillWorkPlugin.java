/*
 * Runs as a workflow node plugin that splits a central approval bill into sub-bills when the flow
 * reaches this node. It loads the approval bill named by the process business key and requires
 * templates for the bill's report org and scheme. It then marks the bill as having sub-items with
 * a not-approved sub-status, saves it, and hands it to the central approval service to split.
 * Scheme numbers given as plugin parameters are narrowed to schemes whose org lies in the report
 * org's parent chain. Without parameters, an empty scheme set is passed.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.AppBillSubStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 集中审批需要拆单流程节点：生成分解单插件
 */
public class CentralSplitBillWorkPlugin implements IWorkflowPlugin {

    private static final Log log = LogFactory.getLog(CentralSplitBillWorkPlugin.class);

    @Override
    public void notify(AgentExecution execution) {
        centralSplitBill(execution);
    }

    private void centralSplitBill(AgentExecution execution) {
        // The business key carries the approval bill id; without it the node does nothing.
        String businessKey = execution.getBusinessKey();
        if (StringUtils.isEmpty(businessKey)) {
            return;
        }
        // The current node's number is passed to splitBillHandle together with the bill.
        String auditNode = execution.getCurrentFlowElement().getNumber();

        // 集中审批单
        ApproveBill mainApproveBill = ApproveBillUtil.getInstance().getApproveBill(new QFilter("id", QCP.equals, IDUtils.toLong(businessKey)));
        // If no bill has that id, the method returns without splitting and without raising an
        // error.
        if(mainApproveBill == null){
            return;
        }

        Set<Long> tempIds = BgApplyBillUtils.getInstance().getTemplateByOrg(mainApproveBill.getReportEntity(),
                mainApproveBill.getReportScheme(),mainApproveBill.getModel());
        String mainBillNo = mainApproveBill.getBillNo();
        Map<Object, DynamicObject> templateDataMap = BusinessDataServiceHelper.loadFromCache(tempIds.toArray(), "eb_applytemplate");
        List<DynamicObject> templateDatas = new ArrayList<>(templateDataMap.values());
        // Missing templates stop the node with an error before the bill's status is changed.
        if (templateDatas.isEmpty()) {
            log.error(this.getClass().getName() + "splitBill==>" + mainBillNo + "模板为空");
            throw new KDBizException(ResManager.loadKDString("找不到对应的模板，请检查。", "CentralSplitBillWorkPlugin_1", "epm-eb-formplugin"));
        }
        Long bizModelId = 0L;
        DynamicObject dataset = templateDatas.get(0).getDynamicObject("dataset");
        if (dataset != null) {
            bizModelId = dataset.getLong("businessmodel.id");
        }

        Map<String, Object> paramMap = execution.getCurrentWFPluginParams();
        // The main bill's new sub-status and sub-item flag are saved before the split runs.
        mainApproveBill.setSubStatusEnum(AppBillSubStatusEnum.NO_APPROVE);
        mainApproveBill.setHasSubitems(true);
        ApproveBillUtil.getInstance().save(Collections.singletonList(mainApproveBill));
        // Each plugin parameter value is read as a central scheme number, and the parameter keys
        // are ignored.
        if (CollectionUtils.isNotEmpty(paramMap)) {
            Set<String> schemaNumbers = new HashSet<>(paramMap.size());
            for (Object number : paramMap.values()) {
                schemaNumbers.add((String) number);
            }
            // Schemes are looked up by number only within the bill's own model.
            QFilter qFilter = new QFilter("centralrange.model", QCP.equals, mainApproveBill.getModel());
            qFilter.and(new QFilter("number", QCP.in, schemaNumbers));
            DynamicObject[] centralSchemaArr = BusinessDataServiceHelper.load("eb_centralrelscheme",
                    "id,entity.id", qFilter.toArray());
            Map<Long, Long> centralSchemaMap = new HashMap<>(centralSchemaArr.length);
            for (DynamicObject centralSchema : centralSchemaArr) {
                Long centralSchemaId = centralSchema.getLong("id");
                Long entityId = centralSchema.getLong("entity.id");
                centralSchemaMap.put(centralSchemaId, entityId);
            }
            // Throws when none of the configured numbers matches a scheme in this model.
            if (CollectionUtils.isEmpty(centralSchemaMap)) {
                throw new KDBizException(ResManager.loadKDString("找不到对应的归口方案，请检查归口方案编码配置是否正确。", "CentralSplitBillWorkPlugin_2", "epm-eb-formplugin"));
            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(mainApproveBill.getModel());
            Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), mainApproveBill.getReportEntity());
            //判断方案组织是否为当前组织或其上级
            List<Member> memberList = modelCacheHelper.getParents(entityMember, true);
            // These are the ids of the report org's parent chain. For example, with report org E
            // under P under root R, a scheme set on P is kept, while one set on a sibling of E is
            // dropped.
            List<Long> memberIds = memberList.stream().map(member -> member.getId()).collect(Collectors.toList());
            Set<Long> centralSchemaIds = new HashSet<>(centralSchemaMap.size());
            for (Map.Entry<Long, Long> entry : centralSchemaMap.entrySet()) {
                Long centralSchemaId = entry.getKey();
                Long budgetOrgId = entry.getValue();
                if (memberIds.contains(budgetOrgId)) {
                    centralSchemaIds.add(centralSchemaId);
                }
            }
            // If no scheme org lies in that chain, the set is empty, which gives the same call as
            // the no-parameter branch.
            CentralAppBillService.getInstance().splitBillHandle(mainApproveBill, centralSchemaIds, auditNode);
        } else {
            CentralAppBillService.getInstance().splitBillHandle(mainApproveBill, new HashSet<>(16), auditNode);
        }
    }
}
