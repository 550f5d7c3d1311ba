/*
 * Template import form that gets a BillImportStart from BillImpExpStarFactory, using the entity
 * key and parameters passed in by the opening view. It uses that object both to download a
 * template and to import the uploaded data. The entity key comes from the custom parameter
 * "IMPENTITYKEY" and the extra parameters from "IMPPARAMSKEY". When the key is missing at data
 * creation, both buttons are disabled.
 */
package kd.epm.eb.formplugin.billimpexp;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.epm.eb.formplugin.billimpexp.star.BillImportStart;
import kd.epm.eb.formplugin.billimpexp.util.BillImpExpStarFactory;

public class BillImportTempPlugin extends AbstractImportTempPlugin {

    @Override
    public void click(EventObject evt) {
        // The base class handles the import key. This override adds the download key, and both
        // checks run on every click.
        super.click(evt);
        String clickKey = ((Control)evt.getSource()).getKey();
        if(downTempKey.equals(clickKey)){
            String targetEntityKey = getTargetEntityKey();
            Map<String, Object> customParams = getCustomParams();
            BillImportStart importStart = BillImpExpStarFactory.getImportStart(targetEntityKey,customParams);
            // The caption of this form is passed on as the title for the downloaded template.
            String currentTitle = getView().getFormShowParameter().getCaption();
            importStart.dowmTemplate(getView(),customParams,currentTitle);
        }
    }

    @Override
    protected boolean doImport(List<String> currentUrls) {
        String targetEntityKey = getTargetEntityKey();
        Map<String, Object> customParams = getCustomParams();
        BillImportStart importStart = BillImpExpStarFactory.getImportStart(targetEntityKey,customParams);
        // The result goes back to the base click handler, which closes the form only when it is
        // true.
        return importStart.importData(getView(),customParams);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hides the "replace" control and disables "new" each time data is bound.
        this.getView().setVisible(false,"replace");
        this.getView().setEnable(false, "new");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String targetEntityKey = getTargetEntityKey();
        // Null here covers both an absent parameter and one that is not a String.
        if(targetEntityKey==null){
            getView().showTipNotification(ResManager.loadKDString("未能获取要引入的基础资料标识","BillImportTempPlugin_1","epm-eb-formplugin"));
            getView().setEnable(false,downTempKey,importKey);
        }

    }

    private String getTargetEntityKey(){
        Object targetEntityKey = this.getView().getFormShowParameter().getCustomParam("IMPENTITYKEY");
        if(targetEntityKey instanceof String){
            return (String)targetEntityKey;
        }
        return null;
    }

    private Map<String, Object> getCustomParams(){
        Object customParams = this.getView().getFormShowParameter().getCustomParam("IMPPARAMSKEY");
        if(customParams instanceof Map){
            // Returns null when "IMPPARAMSKEY" is absent or not a Map, and that null is passed on
            // to the factory.
            return (Map)customParams;
        }
        return null;
    }


}
