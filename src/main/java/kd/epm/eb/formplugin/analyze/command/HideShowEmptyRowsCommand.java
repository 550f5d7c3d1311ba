/*
 * Switches between hiding and showing empty rows. Only the key "btn_hideemptyrows" hides them, and
 * any other key, including null, shows them. The choice is stored on the spread manager, applied
 * through the style controller and kept in the page cache as "true" or "false" under
 * "isHideEmptyRows".
 */
package kd.epm.eb.formplugin.analyze.command;

import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.command.stylecontroller.DiffAnalyzeStyleController;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * 隐藏空行与显示命令
 */
public class HideShowEmptyRowsCommand extends DiffAnalyzeCommand {

    private String key;

    public HideShowEmptyRowsCommand(String key) {
        super();
        this.key = key;
    }

    @Override
    public void doExecute(IDiffAnalyzePlugin formPlugin) {
        boolean isHideEmptyRows = "btn_hideemptyrows".equals(this.key);
        IDiffAnalyzeSpreadManager spreadManager = formPlugin.getSpreadManager();
        spreadManager.setHideEmptyRows(isHideEmptyRows);
        if (isHideEmptyRows) {
            DiffAnalyzeStyleController.hideEmptyRows(spreadManager, formPlugin.getspreadContainer());
        } else {
            DiffAnalyzeStyleController.showEmptyRows(spreadManager, formPlugin.getspreadContainer());
        }
        formView.getPageCache().put("isHideEmptyRows", String.valueOf(isHideEmptyRows));

    }

}
