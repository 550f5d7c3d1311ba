package kd.epm.eb.formplugin.task;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

/**
 * 任务执行页面：所选任务（页面缓存 taskIds，逗号分隔）下的报表提交（commit）、撤回（cancelcommit），审核结果面板（examine）
 */
public class BgTaskExecutePlugin extends AbstractFormPlugin implements IBgTaskExecutePlugin {

    /** 当前报表的处理插件（按报表类型） */
    protected AbstractReportPlugin abstractReportPlugin;

    /** 当前报表（页面缓存 current_template）的模板 */
    public ITemplateModel getTemplateModel() {
        return currentTemplateModel(getPageCache());
    }

    public static ITemplateModel currentTemplateModel(IPageCache pageCache) {
        ITemplateModel templateModel = new FixTemplateModel();
        templateModel.setTemplateBaseInfo(new BgTemplate(BusinessDataServiceHelper.loadSingle(
                IDUtils.toLong(pageCache.get("current_template")), "eb_templateentity")));
        return templateModel;
    }

    public AbstractReportPlugin getReportProcessPlugin() {
        return abstractReportPlugin;
    }

    /** 重新显示当前节点的报表 */
    public void fireCurrTreeNodeClick() {
        getView().updateView();
    }

    protected void showExamineReportListPanel(boolean isShowExamineReportListPanel) {
        getView().setVisible(isShowExamineReportListPanel, "examinepanel");
    }

    protected void afterCancelCommit() {
        fireCurrTreeNodeClick();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if ("commit".equals(evt.getActionId())) {
            fireCurrTreeNodeClick();
        }
    }

    protected Set<Long> getTaskIds() {
        Set<Long> ids = new HashSet<>(16);
        String taskIds = getPageCache().get("taskIds");
        if (StringUtils.isNotEmpty(taskIds)) {
            for (String id : taskIds.split(",")) {
                ids.add(IDUtils.toLong(id));
            }
        }
        return ids;
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    protected CommitCommandBGMTask getCommitPlugin(String key) {
        return new CommitCommandBGMTask(key);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "commit":
            case CommitCommandBGMTask.CANCEL_COMMIT:
                String closed = BgTaskExecuteHelper.isTaskClosed(getTaskIds());
                if (StringUtils.isNotEmpty(closed)) {
                    getView().showErrorNotification(ResManager.loadResFormat("任务【%1】已禁用，无法进行此操作。", "SaveCommand_2", "epm-eb-formplugin", closed));
                    return;
                }
                getCommitPlugin(key).execute(this);
                if (CommitCommandBGMTask.CANCEL_COMMIT.equals(key)) {
                    afterCancelCommit();
                }
                break;
            case "examine":
                showExamineReportListPanel(true);
                break;
            default:
                break;
        }
    }
}
