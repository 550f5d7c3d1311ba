/*
 * Serves a fixed monthly factor series to a large-model action and its display form. A static
 * block pairs each number in dataList with a month label, counting back one month per entry from a
 * fixed start month, and serialises the pairs as a JSON array string. initdata parses that string
 * into the shared static datas. The form shows the first 12 rows on creation; buttonap expands the
 * grid to 120 rows and retract collapses it to 12, each swapping which button is visible.
 * invokeAction only returns a URL that opens the eb_factordata_gpt form.
 */
package kd.epm.eb.formplugin.gpt;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class GptFactorsDataPlugin extends AbstractBasePlugin implements IGPTAction, Serializable {

    private static final Log log = LogFactory.getLog(GptFactorsDataPlugin.class);
    /**
     * 分录行数据（月份, 数值）
     **/
    private static List<List<String>> datas = new ArrayList<>();
    /**
     * 因子数值列表
     **/
    private static final List<String> dataList = Lists.newArrayList(
            "1,586.70", "1,591.00", "1,591.90", "1,592.80", "1,589.10", "1,590.50", "1,582.50", "1,576.80", "1,570.60",
            "1,567.10", "1,565.40", "1,561.90", "1,562.90", "1,560.90", "1,451.30", "1,557.50", "1,554.80", "1,547.70",
            "1,545.50", "1,543.70", "1,538.50", "1,537.80", "1,549.76", "1,552.86", "1,543.60", "1,544.40", "1,544.40",
            "1,532.85", "1,525.23", "1,508.63", "1,498.15", "1,486.26", "1,470.08", "1,461.32", "1,445.42", "1,436.80",
            "1,426.81",
            "1,429.67", "1,429.67", "1,429.67", "1,425.39", "1,397.44", "1,384.98", "1,380.84", "1,373.97", "1,359.02",
            "1,354.95", "1,352.25", "1,342.85", "1,338.83", "1,334.83", "1,332.16", "1,333.50", "1,330.83", "1,326.85",
            "1,315.02",
            "1,299.42", "1,287.83", "1,277.61", "1,275.06", "1,278.90", "1,275.30", "1,265.40", "1,248.00", "1,226.40",
            "1,209.10", "1,193.00", "1,175.10", "1,157.10", "1,139.80", "1,126.80", "1,117.10", "1,109.70", "1,105.40",
            "1,102.00", "1,098.60", "1,093.70", "1,088.70", "1,083.30", "1,080.30", "1,079.60", "1,079.70", "1,079.50",
            "1,080.50",
            "1,082.50", "1,084.40", "1,086.70", "1,090.20", "1,093.60", "1,095.80", "1,097.20", "1,097.90", "1,098.30",
            "1,098.10",
            "1,097.70", "1,093.90", "1,088.90", "1,049.10", "1,075.10", "1,066.20", "1,061.80", "1,050.50", "1,041.80",
            "1,058.74",
            "1,052.43", "1,050.32", "1,037.87", "1,037.87", "1,037.87", "1,037.87", "1,040.99", "1,043.08", "1,047.27",
            "1,053.59",
            "1,056.76", "1,073.94", "1,096.98", "1,114.82", "1,115.93", "1,129.49"
    );

    private static final String json;

    static {
        Calendar c = Calendar.getInstance();
        // 从月初开始倒推，避免大月日期滚入下月
        c.set(Calendar.DAY_OF_MONTH, 1);
        // The map step reads the current year and month, then steps back one month. The first
        // entry gets the start month and each later entry is one month earlier. Setting the month
        // to -1 in January rolls into December of the year before, and the label adds 1 because
        // Calendar months are zero-based.
        c.set(Calendar.YEAR, 2021);
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        List<String> monthList = dataList.stream().map(data -> {
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            c.set(Calendar.MONTH, month - 1);
            return ResManager.loadResFormat("%1年%2月","GptFactorsDataPlugin_1", "epm-eb-formplugin",year,month + 1);
        }).collect(Collectors.toList());
        // Each pair is written as ["label","value"], and substring cuts the trailing comma;
        // dataList is non-empty, so sb is never empty here.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dataList.size(); i++) {
            sb.append("  [" + "\"").append(monthList.get(i)).append("\",\"").append(dataList.get(i)).append("\"],");
        }
        json = "[" + sb.substring(0, sb.length() - 1) + "]";
    }

    private void initdata() {
        // Parses only while datas is empty, so later instances reuse the parsed list, whose rows
        // are two-element lists of label and value.
        if (datas == null || datas.isEmpty()) {
            datas = SerializationUtils.fromJsonString(json, ArrayList.class);
        }
    }

    /**
     * 分录页签标识
     **/
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons report to click; retract starts hidden in afterCreateNewData.
        this.addClickListeners("buttonap", "retract");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(Boolean.FALSE, "retract");
        initdata();
        loadData(12);
    }

    private void loadData(int top) {
        // top is capped by the available rows, so loadData(120) shows every row when the list
        // holds fewer than 120.
        int size = Math.min(top, datas.size());
        IDataModel model = this.getModel();

        // Rows are deleted first, so switching between 12 and 120 replaces the grid rather than
        // appending; an empty list leaves the entry empty.
        model.deleteEntryData(ENTRY_ENTITY);
        if (size == 0) {
            return;
        }
        model.batchCreateNewEntryRow(ENTRY_ENTITY, size);

        // Values are set between beginInit and endInit, then the entry is refreshed once with
        // updateView.
        model.beginInit();
        for (int i = 0; i < size; i++) {
            List<String> rowdata = datas.get(i);
            // Column 0 of a row is the month label and goes to factor0; column 1 is the value and
            // goes to factor1.
            for (int col = 0; col < 2; col++) {
                model.setValue("factor" + col, rowdata.get(col), i);
            }
        }
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control)evt.getSource()).getKey();
        // Each button hides itself and shows the other, so one of them is visible after any click.
        if (clickKey.equals("buttonap")) {
            this.getView().setVisible(Boolean.TRUE, "retract");
            this.getView().setVisible(Boolean.FALSE, "buttonap");
            loadData(120);
        }
        if (clickKey.equals("retract")) {
            this.getView().setVisible(Boolean.TRUE, "buttonap");
            this.getView().setVisible(Boolean.FALSE, "retract");
            loadData(12);
        }
    }

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        log.info("invokeAction,action:{},params:{}", action, params.toString());
        // params are only logged. The URL is the domain context URL plus formId and an iframe size
        // JSON that sets a fixed height.
        StringBuilder url = new StringBuilder(UrlService.getDomainContextUrl());
        url.append("?formId=").append("eb_factordata_gpt");
        url.append("&gaiIframeSize={\"height\":646}");
        Map<String, String> returnParams = new HashMap<>(16);
        returnParams.put("url", url.toString());
        log.info("invokeAction,returnUrl:{}", returnParams.toString());
        return returnParams;
    }

}
