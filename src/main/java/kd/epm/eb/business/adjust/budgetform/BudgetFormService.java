package kd.epm.eb.business.adjust.budgetform;

import java.util.List;

import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskReq;

/**
 * 一种来源（下达方案或下达任务）的下达记录查询
 */
public interface BudgetFormService {

    List<AssignSchemaTaskDto> getAssignSchemaTask(SchemaTaskReq req);
}
