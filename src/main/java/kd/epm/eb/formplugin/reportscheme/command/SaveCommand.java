/*
 * Runs the save action of the report-by-scheme page behind two guards. It silently skips saving
 * when the cached report process already has an approval bill and the page was not opened with an
 * approveBill parameter. It shows an error and stops when the scheme is closed or disabled.
 * Otherwise it forwards a synthetic btn_save click to the form plugin.
 */
package kd.epm.eb.formplugin.reportscheme.command;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.constant.ReportBySchemeConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.spread.utils.ReportHelper;

public class SaveCommand extends ReportBySchemeCommand implements ReportBySchemeConstant{
    @Override
    public void doExecute(IReportBySchemePlugin formPlugin) {
        String rptProcessIdStr = pageCache.get("curReportProcessId");
        if (StringUtils.isNotEmpty(rptProcessIdStr)){
            // A non-zero result means an approval bill exists for this process; the check runs
            // only when a process id is cached.
            int existApproveBill = BgTaskExecuteHelper.isExistApproveBill(IDUtils.toLong(rptProcessIdStr));
            //存在审批单且未从审批单打开时不保存
            String approveBillIdStr = (String) formView.getFormShowParameter().getCustomParam("approveBill");
            if (existApproveBill!=0 && kd.epm.eb.common.utils.StringUtils.isEmpty(approveBillIdStr)){
                return;
            }
        }

        // 判断方案是否已关闭
        if (ReportHelper.isRptSchemeClosed(IDUtils.toLong(pageCache.get("current_processid")))) {
            formView.showErrorNotification(
                ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The save itself runs through the plugin's itemClick handler for the btn_save key, so
        // whatever that button does on the page applies here too.
        formPlugin.itemClick(new ItemClickEvent(this, "btn_save",""));
    }
}
