package kd.epm.eb.business.adjust.budgetform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 预算表取数规则：下达方案/任务的查询与保存（bgm_adjust_schematask），模板树
 */
public class BudgetFormHelper {

    private static final String SCHEMA_TASK = "bgm_adjust_schematask";

    /** 一条下达在某期间、数据类型、版本上的唯一标识 */
    public static String getUniqueId(Long sourceId, Long periodId, Long dataTypeId, Long versionId) {
        return sourceId + "_" + periodId + "_" + dataTypeId + "_" + versionId;
    }

    public static BudgetFormService getBudgetFormService(String code) {
        SchemaTaskEnum source = SchemaTaskEnum.getByCode(code);
        return req -> {
            QFilter filter = new QFilter("model", "=", req.getModelId());
            if (!req.isAll()) {
                filter.and(new QFilter("creator", "=", UserUtils.getUserId()));
            }
            String orgView = source.getOrgViewField() + ".id";
            List<AssignSchemaTaskDto> result = new ArrayList<>(16);
            for (DynamicObject row : QueryServiceHelper.query(source.getEntity(),
                    "id,name,bizmodel.id,year.id,datatype.id,version.id,assigntime," + orgView, filter.toArray())) {
                AssignSchemaTaskDto dto = new AssignSchemaTaskDto();
                dto.setId(row.getLong("id"));
                dto.setType(source.getCode());
                dto.setAssignName(row.getString("name"));
                dto.setOrgViewId(row.getLong(orgView));
                dto.setBizModelId(row.getLong("bizmodel.id"));
                dto.setPeriodId(row.getLong("year.id"));
                dto.setDataTypeId(row.getLong("datatype.id"));
                dto.setVersionId(row.getLong("version.id"));
                dto.setAssignTime(row.getDate("assigntime"));
                result.add(dto);
            }
            return result;
        };
    }

    /** 体系的下达方案/任务换成给出的这些 */
    public static void saveSchemaTask(Long modelId, List<AssignSchemaTaskDto> schemaTasks) {
        DeleteServiceHelper.delete(SCHEMA_TASK, new QFilter("model", "=", modelId).toArray());
        DynamicObject model = ref("epm_model", modelId);
        List<DynamicObject> rows = new ArrayList<>(schemaTasks.size());
        for (AssignSchemaTaskDto dto : schemaTasks) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(SCHEMA_TASK);
            row.set("model", model);
            row.set("sourceid", dto.getId());
            row.set("sourcetype", dto.getType());
            row.set("assignname", dto.getAssignName());
            row.set("orgviewid", dto.getOrgViewId());
            row.set("bizmodel", ref("eb_businessmodel", dto.getBizModelId()));
            row.set("budgetperiod", ref(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), dto.getPeriodId()));
            row.set("datatype", ref("epm_datatypemembertree", dto.getDataTypeId()));
            row.set("version", ref("epm_versionmembertree", dto.getVersionId()));
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static DynamicObject ref(String entity, Long id) {
        return id == null || id == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(id, entity);
    }

    /** 体系的报表模板树：根节点（数据中 leafCounts 为模板数）下为各模板（数据中 number、name） */
    public static TreeNode buildTemplateRootNode(Long modelId) {
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("全部模板", "BudgetFormHelper_0", "epm-eb-formplugin"));
        List<TreeNode> children = new ArrayList<>(16);
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id,number,name",
                new QFilter("model", "=", modelId).toArray(), "number")) {
            TreeNode node = new TreeNode(root.getId(), template.getString("id"), template.getString("name"));
            Map<String, String> data = new HashMap<>(2);
            data.put("number", template.getString("number"));
            data.put("name", template.getString("name"));
            node.setData(data);
            children.add(node);
        }
        root.setChildren(children);
        Map<String, String> rootData = new HashMap<>(1);
        rootData.put("leafCounts", String.valueOf(children.size()));
        root.setData(rootData);
        return root;
    }

    /** 展开或收起节点及其下级中有下级的节点 */
    public static void expandOrShrinkNodes(TreeView treeView, TreeNode node, boolean expand) {
        if (node == null || node.getChildren() == null || node.getChildren().isEmpty()) {
            return;
        }
        if (expand) {
            treeView.expand(node.getId());
        } else {
            treeView.collapse(node.getId());
        }
        node.getChildren().forEach(child -> expandOrShrinkNodes(treeView, child, expand));
    }
}
