/*
 * Redirects form notifications into the operate map of a shared ExcelSpreadContainer instead of
 * displaying them, so whoever holds the container can read them. Success goes under KEY_SUC,
 * errors and tips both go under KEY_ERROR, and showMessage chooses between a titled message and a
 * plain error. Each key holds one entry, so a later message of the same kind replaces an earlier
 * one.
 */
package kd.epm.eb.formplugin.excel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mvc.form.FormView;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

public class ExcelFormView extends FormView {
    /**
     * Must be non-null before any message call, because every message is written into its operate
     * map.
     */
    protected ExcelSpreadContainer spreadContainer;


    public ExcelFormView(ExcelSpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
    }

    @Override
    public void showSuccessNotification(String msg){
        putMessage(ExcelApiCommon.KEY_SUC, msg);
    }

    @Override
    public void showErrorNotification(String msg){
        putMessage(ExcelApiCommon.KEY_ERROR, msg);
    }
    
    @Override
    public void showTipNotification(String msg){
        putMessage(ExcelApiCommon.KEY_ERROR, msg);
    }

    public void showMessage(String title, String msg, boolean needConfirm){
       if(needConfirm){
           Map<String, Object> msgMap = new HashMap<>(2);
           msgMap.put("title", title);
           msgMap.put("value", msg);
           spreadContainer.getOperateMaps().put(ExcelApiCommon.KEY_MESSAGE, msgMap); 
       }else{
           // Without confirmation the title is dropped and the text is stored as an error.
           spreadContainer.getOperateMaps().put(ExcelApiCommon.KEY_ERROR, msg);
       }
    }
    
   public void putMessage(String type, String msg){
       spreadContainer.getOperateMaps().put(type, msg);
   }

}
