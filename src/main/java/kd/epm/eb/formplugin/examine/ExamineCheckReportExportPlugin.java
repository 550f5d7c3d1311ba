/*
 * Builds an Excel export of examine check reports and hands it to the browser as a download.
 * exportDataByReportIdsNew loads the export rows for the given report ids and stops with a
 * business error when none come back. exportDataNew then turns the ordered header map into two
 * parallel lists, one of field keys and one of localized column titles, and passes them with the
 * rows to ExcelUtil. writeFile stores the workbook in the temp file cache, and the returned URL is
 * pushed to the client as a "download" action.
 */
package kd.epm.eb.formplugin.examine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportExportV1;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExamineCheckReportExportPlugin {

    /**
     * Shared instance built when the class loads, so its header titles are the strings resolved at
     * that moment; the constructor stays public, so separate instances can also be made.
     */
    private static final ExamineCheckReportExportPlugin INSTANCE=new ExamineCheckReportExportPlugin();

    public static ExamineCheckReportExportPlugin getInstance(){
        return INSTANCE;
    }
    /**
     * Instance field initializers run before the constructor body whatever their textual order, so
     * headersV1 already exists when these puts run.
     */
    public ExamineCheckReportExportPlugin(){
        headersV1.put("status", ResManager.loadKDString("检查结果", "", "epm-eb-formplugin"));
        headersV1.put("influence", ResManager.loadKDString("校验影响", "", "epm-eb-formplugin"));
        headersV1.put("examineName", ResManager.loadKDString("勾稽关系", "", "epm-eb-formplugin"));
        headersV1.put("examineExplain", ResManager.loadKDString("勾稽关系说明", "", "epm-eb-formplugin"));
        headersV1.put("leftValue", ResManager.loadKDString("左式值", "", "epm-eb-formplugin"));
        headersV1.put("symbol", ResManager.loadKDString("比较符号", "", "epm-eb-formplugin"));
        headersV1.put("rightValue", ResManager.loadKDString("右式值", "", "epm-eb-formplugin"));
        headersV1.put("difference", ResManager.loadKDString("差额", "", "epm-eb-formplugin"));
        headersV1.put("entity", ResManager.loadKDString( "预算组织","", "epm-eb-formplugin"));
        headersV1.put("period", ResManager.loadKDString( "预算期间","", "epm-eb-formplugin"));
        headersV1.put("account", ResManager.loadKDString( "预算科目","", "epm-eb-formplugin"));
        headersV1.put("dimRange", ResManager.loadKDString( "维度组合信息","", "epm-eb-formplugin"));
        headersV1.put("template", ResManager.loadKDString( "关联预算模板","", "epm-eb-formplugin"));
        headersV1.put("remark", ResManager.loadKDString( "批注信息","", "epm-eb-formplugin"));
        headersV1.put("annotator", ResManager.loadKDString( "批注用户","", "epm-eb-formplugin"));
        headersV1.put("annotatetime", ResManager.loadKDString( "批注时间","", "epm-eb-formplugin"));
        headersV1.put("examinetime", ResManager.loadKDString("勾稽检查时间", "", "epm-eb-formplugin"));
    }
    /**
     * Insertion order is the column order of the sheet: each key names a field of
     * ExamineCheckReportExportV1 and its value is the column title, so a new column goes where it
     * should appear.
     */
    public final Map<String, String> headersV1 = new LinkedHashMap<>(16);

    public void exportDataByReportIdsNew(IFormView view, List<Long> ids, Long modelId){
        List<ExamineCheckReportExportV1> examineCheckReports = ExamineCheckReportServiceImpl.getInstance().queryCheckReportNew(ids);
        // A null or empty result means the reports no longer exist, so the user gets a message
        // instead of an empty workbook.
        if(CollectionUtils.isEmpty(examineCheckReports)){
            throw new KDBizException(ResManager.loadKDString("当前勾稽报告不存在，可能已被删除，请关闭页面重新打开。","ExamineCheckReportExportPlugin_0", "epm-eb-formplugin"));
        }
        exportDataNew(view,modelId, examineCheckReports );
    }

    private void exportDataNew(IFormView view, Long modelId, List<ExamineCheckReportExportV1> examineCheckReports) {
        // Both lists come from the same LinkedHashMap, so index n of the keys and index n of the
        // titles describe the same column.
        List<String> strings = headersV1.keySet().stream().collect(Collectors.toList());
        List<String> values = headersV1.values().stream().collect(Collectors.toList());
        XSSFWorkbook workbook = ExcelUtil.exportExcel(strings,values, examineCheckReports);
        try{
            String url = writeFile(workbook, ResManager.loadKDString("勾稽检查报告", "", "epm-eb-formplugin"));
            // The download action is sent only when the cache returned a non-empty URL; otherwise
            // the export ends without any client action.
            if(StringUtils.isNotEmpty(url)){
                IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
                clientViewProxy.addAction("download", url);
            }
        }catch (IOException ex) {
            // IOException from serializing or caching is rethrown unchecked as a system error.
            throw new KDException(ex, BosErrorCode.systemError);
        }

    }


    /**
     * Serializes the whole workbook into memory, wraps those bytes in an input stream and saves
     * them under fileName plus ".xlsx", returning the cache URL; both streams are closed in
     * finally even when saving throws.
     */
    public String writeFile(XSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx",inStream,10000);

        } finally {
            if (outStream != null){
                outStream.close();
            }
            if (inStream != null){
                inStream.close();
            }
        }
    }
}
