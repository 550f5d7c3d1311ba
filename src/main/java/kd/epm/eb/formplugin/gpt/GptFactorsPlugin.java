/*
 * Fills an entry grid from a fixed JSON table of quarterly records and switches between a short
 * view and a full view. When new data is created it hides the "retract" button and shows the 12
 * newest rows. Clicking "buttonap" swaps the two buttons and reloads 36 rows, and "retract" swaps
 * them back and reloads 12. Each load parses the whole JSON again, clears the entry and writes
 * every key of a record straight into the field of the same name on its row.
 */
package kd.epm.eb.formplugin.gpt;

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class GptFactorsPlugin extends AbstractBasePlugin {

    private static final Log log = LogFactory.getLog(GptFactorsPlugin.class);
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Thirty-six records, ordered from the newest quarter (2021Q4) to the oldest (2013Q1). Every
     * key must name a field of the entry rows, because loadData passes the keys to setValue
     * unchanged, and all values stay strings.
     */
    private static final String json = "[{\"time\":\"2021Q4\",\"index\":\"119.8\",\"grow\":\"8.1%\",\"marry\":\"175.00\"}," +
            "{\"time\":\"2021Q3\",\"index\":\"121.20\",\"grow\":\"9.8%\",\"marry\":\"172.00\"}," +
            "{\"time\":\"2021Q2\",\"index\":\"122.80\",\"grow\":\"12.7%\",\"marry\":\"203.40\"}," +
            "{\"time\":\"2021Q1\",\"index\":\"122.20\",\"grow\":\"18.3%\",\"marry\":\"155.70\"}," +
            "{\"time\":\"2020Q4\",\"index\":\"122.10\",\"grow\":\"2.3%\",\"marry\":\"224.88\"}," +
            "{\"time\":\"2020Q3\",\"index\":\"120.50\",\"grow\":\"0.7%\",\"marry\":\"201.52\"}," +
            "{\"time\":\"2020Q2\",\"index\":\"112.60\",\"grow\":\"-1.6%\",\"marry\":\"232.20\"}," +
            "{\"time\":\"2020Q1\",\"index\":\"122.20\",\"grow\":\"-6.8%\",\"marry\":\"281.50\"}," +
            "{\"time\":\"2019Q4\",\"index\":\"126.60\",\"grow\":\"6.1%\",\"marry\":\"214.22\"}," +
            "{\"time\":\"2019Q3\",\"index\":\"124.10\",\"grow\":\"6.2%\",\"marry\":\"215.08\"}," +
            "{\"time\":\"2019Q2\",\"index\":\"125.90\",\"grow\":\"6.3%\",\"marry\":\"216.50\"}," +
            "{\"time\":\"2019Q1\",\"index\":\"124.10\",\"grow\":\"6.4%\",\"marry\":\"301.70\"}," +
            "{\"time\":\"2018Q4\",\"index\":\"123.00\",\"grow\":\"6.6%\",\"marry\":\"249.00\"}," +
            "{\"time\":\"2018Q3\",\"index\":\"118.50\",\"grow\":\"6.7%\",\"marry\":\"225.20\"}," +
            "{\"time\":\"2018Q2\",\"index\":\"118.20\",\"grow\":\"6.8%\",\"marry\":\"238.00\"}," +
            "{\"time\":\"2018Q1\",\"index\":\"122.30\",\"grow\":\"6.8%\",\"marry\":\"319.80\"}," +
            "{\"time\":\"2017Q4\",\"index\":\"125.90\",\"grow\":\"6.9%\",\"marry\":\"273.80\"}," +
            "{\"time\":\"2017Q3\",\"index\":\"121.90\",\"grow\":\"6.9%\",\"marry\":\"230.80\"}," +
            "{\"time\":\"2017Q2\",\"index\":\"113.30\",\"grow\":\"6.9%\",\"marry\":\"238.70\"}," +
            "{\"time\":\"2017Q1\",\"index\":\"111.00\",\"grow\":\"6.9%\",\"marry\":\"345.00\"}," +

            "{\"time\":\"2016Q4\",\"index\":\"108.40\",\"grow\":\"6.7%\",\"marry\":\"295.30\"}," +
            "{\"time\":\"2016Q3\",\"index\":\"104.60\",\"grow\":\"6.7%\",\"marry\":\"243.20\"}," +
            "{\"time\":\"2016Q2\",\"index\":\"102.90\",\"grow\":\"6.7%\",\"marry\":\"259.30\"}," +
            "{\"time\":\"2016Q1\",\"index\":\"100.00\",\"grow\":\"6.7%\",\"marry\":\"360.00\"}," +

            "{\"time\":\"2015Q4\",\"index\":\"103.70\",\"grow\":\"6.9%\",\"marry\":\"341.80\"}," +
            "{\"time\":\"2015Q3\",\"index\":\"105.60\",\"grow\":\"6.9%\",\"marry\":\"262.20\"}," +
            "{\"time\":\"2015Q2\",\"index\":\"105.54\",\"grow\":\"7.0%\",\"marry\":\"260.70\"}," +
            "{\"time\":\"2015Q1\",\"index\":\"107.10\",\"grow\":\"7.0%\",\"marry\":\"412.80\"}," +

            "{\"time\":\"2014Q4\",\"index\":\"105.80\",\"grow\":\"7.3%\",\"marry\":\"344.10\"}," +
            "{\"time\":\"2014Q3\",\"index\":\"105.40\",\"grow\":\"7.3%\",\"marry\":\"268.60\"}," +
            "{\"time\":\"2014Q2\",\"index\":\"104.70\",\"grow\":\"7.4%\",\"marry\":\"281.20\"}," +
            "{\"time\":\"2014Q1\",\"index\":\"107.90\",\"grow\":\"7.4%\",\"marry\":\"428.80\"}," +

            "{\"time\":\"2013Q4\",\"index\":\"102.30\",\"grow\":\"7.8%\",\"marry\":\"370.00\"}," +
            "{\"time\":\"2013Q3\",\"index\":\"99.80\",\"grow\":\"7.8%\",\"marry\":\"268.80\"}," +
            "{\"time\":\"2013Q2\",\"index\":\"97.00\",\"grow\":\"7.7%\",\"marry\":\"279.80\"}," +
            "{\"time\":\"2013Q1\",\"index\":\"102.60\",\"grow\":\"7.9%\",\"marry\":\"347.00\"}]";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons must be registered here, or click never receives their events.
        this.addClickListeners("buttonap", "retract");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Starts in the collapsed state, so only "buttonap" is offered until it is clicked.
        getView().setVisible(Boolean.FALSE, "retract");
        loadData(12);
    }

    /**
     * top caps the number of rows written, and values above the record count are clamped, so
     * loadData(36) shows the full table.
     */
    private void loadData(int top) {
        List<JSONObject> datas = JSONObject.parseArray(json, JSONObject.class);
        // For example, top 12 with 36 parsed records gives size 12.
        int size = Math.min(top, datas.size());
        IDataModel model = getModel();
        // Clearing first makes each load replace the rows instead of appending to them, so
        // repeated toggling does not pile up duplicates.
        model.deleteEntryData(ENTRY_ENTITY);
        // A top of 0, or an empty array, leaves the entry cleared and skips row creation.
        if (size == 0) {
            return;
        }

        // All rows are created in one batch before any value is set, so every index from 0 to
        // size-1 already exists when setValue targets it.
        model.batchCreateNewEntryRow(ENTRY_ENTITY, size);
        // A lambda cannot change a local int, so an AtomicInteger carries the row index from one
        // forEach iteration to the next.
        AtomicInteger row = new AtomicInteger(0);
        datas.forEach(e -> {
            int i = row.getAndIncrement();
            // forEach cannot break, so records past size are skipped by returning early. With size
            // 12, for example, records 13 to 36 are read but never written.
            if (i >= size) {
                return;
            }
            e.forEach((k, v) -> {
                model.setValue(k, v, i);
            });
        });

        // Pushes the model changes to the grid on the page; without this the view keeps showing
        // the old rows.
        getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        if (clickKey.equals("buttonap")) {
            getView().setVisible(Boolean.TRUE, "retract");
            getView().setVisible(Boolean.FALSE, "buttonap");
            // The expanded state shows "retract" only and loads every record.
            loadData(36);
        }

        if (clickKey.equals("retract")) {
            getView().setVisible(Boolean.TRUE, "buttonap");
            getView().setVisible(Boolean.FALSE, "retract");
            // Returns to the initial collapsed state set in afterCreateNewData.
            loadData(12);
        }
    }
}
