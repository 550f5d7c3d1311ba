/*
 * Lets the user upload template files to an attachment panel and, when the import button is
 * clicked, runs an import on them. Upload and removal events keep a JSON list of file URLs in the
 * page cache under "file_url". The click handler reads that list back through getCurrentUrls,
 * rejects an empty list or, unless supportMultiFile allows it, a list with more than one file, and
 * then calls doImport. Subclasses change the behaviour by overriding doImport, selFileTypeNames
 * and supportMultiFile.
 */
package kd.epm.eb.formplugin.billimpexp;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class AbstractImportTempPlugin extends AbstractFormPlugin implements UploadListener {

    protected static Log log = LogFactory.getLog(AbstractImportTempPlugin.class);

    /**
     * Registered for clicks here but handled only by subclasses such as BillImportTempPlugin.
     */
    protected static final String downTempKey = "btndownload";
    protected static final String importKey = "import";



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{downTempKey,importKey});
        // Listening on this panel is what makes upload and afterRemove fire for it.
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control)evt.getSource()).getKey();
        if(importKey.equals(clickKey)){
            List<String> currentUrls = getCurrentUrls();
            // The list is empty when nothing was uploaded, and also after every file was removed,
            // because afterRemove then caches an empty list.
            if(currentUrls.isEmpty()){
                getView().showTipNotification(ResManager.loadKDString("请先上传文件","BillImportStart_11","epm-eb-formplugin"));
            }else if(!supportMultiFile() && currentUrls.size()>1){
                getView().showTipNotification(ResManager.loadKDString("仅支持处理单个文件","BillImportStart_12","epm-eb-formplugin"));
            }else{
                boolean doImportRet = doImport(currentUrls);

                // A false result leaves the form open and returns nothing to the parent.
                if(!doImportRet) return;

                // The parent gets "IMPORTSUSS" only when the page cache has no "hasReturnData"
                // entry. The view closes in both cases.
                if(isEmpty(getPageCache().get("hasReturnData"))){
                    getView().returnDataToParent("IMPORTSUSS");
                }
                getView().close();
            }
        }
    }


    protected List<String> getCurrentUrls(){
        List<String> resultUrls;
        // The "file_url" key is shared with upload and afterRemove, which write it.
        String cacheStr = (String) this.getPageCache().get("file_url");
        if( StringUtils.isNotEmpty( cacheStr )){
            resultUrls =  SerializationUtils.fromJsonString(cacheStr,LinkedList.class);
        }else{
            resultUrls = new LinkedList<String>();
        }
        return resultUrls;
    }

    protected boolean doImport(List<String> currentUrls) {

        return true;

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String file_url = (String) this.getPageCache().get("file_url");
        List urls = null;
        // The first upload starts a new list. Later uploads append to the deserialized list, so
        // URLs build up across uploads.
        if(file_url==null){
            urls = new ArrayList(16);
        }else{
            urls = SerializationUtils.fromJsonString(file_url,List.class);
        }
        Set<String> typeNames = selFileTypeNames();
        for(Object url : evt.getUrls()){
            // Each uploaded entry is a Map that carries "name" and "url".
            String fileName = (String) ((Map) url).get("name");
            // a file name without extension is treated as an unsupported type
            int dotIndex = fileName.lastIndexOf(".");
            // The extension keeps its dot, e.g. "plan.xls" gives ".xls", which is accepted, while
            // "plan.csv" gives ".csv", which is rejected.
            String fileType = dotIndex < 0 ? "" : fileName.substring(dotIndex);
            if(!typeNames.contains(fileType)){
                // One unsupported file cancels the whole event and returns before the cache is
                // written, so files from the same batch that were accepted earlier are not stored
                // either.
                evt.setCancel(true);
                evt.setCancelMsg(ResManager.loadKDString("请上传%s格式的模板文件","BillImportTempPlugin_2","epm-eb-formplugin", SerializationUtils.toJsonString(typeNames)));
                return;
            }
            urls.add(((Map) url).get("url"));
        }
        // The cache is written only when at least one URL exists.
        if(urls.size()>0){
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = (String) this.getPageCache().get("file_url");
        if(file_url==null){
            return;
        }
        List urls = SerializationUtils.fromJsonString(file_url,List.class);
        Object[] objects = evt.getUrls();
        for(Object object : objects){
            String url = (String) ((Map)object).get("url");
            // Removes the entry by URL string equality, one occurrence per removed file.
            urls.remove(url);
        }
        this.getPageCache().put("file_url",SerializationUtils.toJsonString(urls));
    }

    /**
     * Entries must include the leading dot and are matched exactly against the extension taken
     * from the file name.
     */
    protected Set<String> selFileTypeNames(){
        return Sets.newHashSet(".xls",".xlsx");
    }

    /**
     * Return true to let click pass several URLs to doImport.
     */
    protected boolean supportMultiFile(){
        return false;
    }
}
