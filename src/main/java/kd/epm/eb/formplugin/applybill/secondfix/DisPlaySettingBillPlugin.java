/*
 * Drives a display-setting form opened from a parent view. It fills the defaultshowsetting combo
 * with three captions whose values are their positions "0" to "2", and preselects the
 * memberShowType show parameter. Each change is pushed to the parent as an updatMemberShowType
 * command. On confirm, it returns the chosen value to the parent, stores it in the parent's page
 * cache and closes. Several handlers read the parent view, so the form must be opened from one.
 */
package kd.epm.eb.formplugin.applybill.secondfix;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;

public class DisPlaySettingBillPlugin extends AbstractBillPlugIn implements SubPage {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_buttonap");

	}
	
	@Override
	public void click(EventObject evt) {
		Control source = (Control)evt.getSource();
		// Only the confirm button is handled. The choice reaches the parent twice: as return data,
		// and as a memberShowType cache entry the parent can read after this form closes.
		if(source.getKey().equals("btn_buttonap")){
			String value = (String) this.getModel().getValue("defaultshowsetting");
			this.getView().returnDataToParent(value);
			// Removes any btn_changeshow text, so both "btn_changeshow1" and a plain "1" cache
			// "1".
			String showType = value.replace(getMemberShowTypeNumber(), "");
			this.getView().getParentView().getPageCache().put("memberShowType", showType);
			this.getView().close();
		}
	}

	private String getMemberShowTypeNumber() {
		return "btn_changeshow";
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if(name.equals("defaultshowsetting")) {
			ChangeData[] changeSet = e.getChangeSet();
			// Only the first change entry's new value is forwarded. The parent's entity id and the
			// command name go with it in the message.
			CommandParam commandParam = new CommandParam("eb_displaysetting",this.getView().getParentView().getEntityId(),"updatMemberShowType",new Object[] {changeSet[0].getNewValue()});
            sendMsg(this.getView(),commandParam);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object memberShowType = formShowParameter.getCustomParam("memberShowType");
		// Without a passed-in setting, "0" is preselected, which is the first combo item added by
		// setcomlist or setcomlistother.
		if(memberShowType==null) {
			memberShowType = "0";
		}
		this.getModel().setValue("defaultshowsetting", memberShowType);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter ShowParameter = this.getView().getFormShowParameter();
		showbillfrom((String)ShowParameter.getCustomParam("bill_type"));
	}

	/**
	 * Items are numbered by position, so the first caption gets "0", the second "1" and the third
	 * "2". These match the value strings of the first three comboItemShowType constants because
	 * captions are added in that same order.
	 */
	private void showbillfrom(String bill_type) {
		ArrayList<ComboItem> arrlist = new ArrayList<>(16);
		ArrayList<String> per=new ArrayList<>(16);
		per=checkBillType(bill_type,per);	
		int numberInt=0;
		for(String caption:per) {
			ComboItem comboItem=new ComboItem();		
			comboItem.setCaption(new LocaleString(caption));
			comboItem.setValue(String.valueOf(numberInt));
			arrlist.add(comboItem);
			numberInt+=1;
		}
		
		ComboEdit comboEdit=(ComboEdit)this.getControl("defaultshowsetting");
		comboEdit.setComboItems(arrlist);
	}
	
	private ArrayList<String> checkBillType(String billType, ArrayList<String> per) {
		ApplyBillType showapptype = ApplyBillType.getBillTypeByNumber(billType);
		// APPLY and APPLYAUDIT take one branch and every other type takes the default. Both
		// branches add the same three captions, so the combo shows the same items for every bill
		// type.
		switch (showapptype) {
		case APPLY:
			per = setcomlistother(per);
			break;
		case APPLYAUDIT:
			per = setcomlistother(per);
			break;
		default:
			per = setcomlist(per);

		}
		return per;
	}

	private ArrayList<String> setcomlistother(ArrayList<String> per) {
		per.add(comboItemShowType.WDNAME.getDesc());
		per.add(comboItemShowType.WDNUMBER.getDesc());
		per.add(comboItemShowType.WDNAME_NUMBER.getDesc());
		return per;
	}

	private ArrayList<String> setcomlist(ArrayList<String> per) {
		per.add(comboItemShowType.WDNAME.getDesc());
		per.add(comboItemShowType.WDNUMBER.getDesc());
		per.add(comboItemShowType.WDNAME_NUMBER.getDesc());
		return per;
	}
	
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
	}
	
}
