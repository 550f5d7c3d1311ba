/*
 * Form plugin for approval opinions that draws the opinion panel through
 * ApproveOpinionDynamicCreate as either a list or a menu view. The current view key is kept in the
 * page cache under "curView", with "vector_list" as the default. Clicking either view control
 * rebuilds the panel and stores the new key.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 审核意见
 */
public class ApproveOpinionPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        this.addClickListeners("vector_list","vector_menu");
        addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		setViewPanel();

		getView().setVisible(false, "vector_menu");
	}

	private void setViewPanel() {
		ApproveOpinionDynamicCreate.getInstance().setViewPanel(getView(), getCurrentView());
	}

	private String getCurrentView() {
		return this.getCache("curView", String.class, () -> {
			return "vector_list";
		});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String controlKey = control.getKey();

		switch (controlKey) {
			case "vector_list":
			case "vector_menu":
				String currentView = getCurrentView();
				// Clicking the view that is already shown does nothing, which avoids rebuilding
				// the same panel.
				if (!controlKey.equals(currentView)) {
					ApproveOpinionDynamicCreate.getInstance().setViewPanel(getView(), controlKey);
					this.putCache("curView", controlKey);
				}
				break;
		}
	}
}
