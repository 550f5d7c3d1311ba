package kd.epm.eb.formplugin.excel.submit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;

/**
 * excel企业提交：所选报表的组织在同一期间、数据类型、版本下的全部报表一起提交
 */
public class ExcelCommitCommandBGMTaskOrg extends ExcelCommitCommandBGMTask {

    public ExcelCommitCommandBGMTaskOrg(ExcelReportSubMitParams reportSubmitParams) {
        super(reportSubmitParams);
    }

    @Override
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView view) {
        Collection<ApproveBillRptTemp> selected = super.getBGMSelectedTempRPTFromViewBatch(view);
        Set<Long> ids = new HashSet<>(16);
        selected.forEach(t -> ids.add(t.getRptId()));
        List<Long> orgReports = new ArrayList<>(16);
        for (ReportProcess p : ReportProcessServiceImpl.getInstance().getReportProcess(ids)) {
            Set<Long> org = new HashSet<>(1);
            org.add(p.getEntityId());
            ReportProcessServiceImpl.getInstance().getReportProcessList(p.getModelId(), p.getPeriodId(), p.getDataTypeId(),
                    p.getVersionId(), org, null).forEach(r -> orgReports.add(r.getId()));
        }
        return CommitCommandBGMTask.toRptTemps(orgReports);
    }
}
