package kd.epm.eb.formplugin.analyze;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.analyze.command.DataUnitChangeCommand;
import kd.epm.eb.formplugin.analyze.command.DrillColDimCommand;
import kd.epm.eb.formplugin.analyze.command.HideShowEmptyRowsCommand;
import kd.epm.eb.formplugin.analyze.command.RefreshCellDataCommand;
import kd.epm.eb.formplugin.analyze.command.RefreshMemberDisplayCommand;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * A difference-analysis screen as the product's would be: a spread of model 1's dataset 5 with Entity on the rows,
 * Account on the columns and the scheme's Budget and Actual columns; the spread's events and the toolbar run the
 * commands of analyze/.
 */
public class DiffAnalyzeTestPlugin extends AbstractFormPlugin implements DiffAnalyzeMenuActions {

    private IDiffAnalyzeSpreadManager spreadManager;
    private IModelCacheHelper modelCache;

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        kd.epm.eb.common.model.Dimension account = new kd.epm.eb.common.model.Dimension(11L, "Account", "Account");
        account.add(Member.loadFormCache(getModelCacheHelper().getMember("Account", "A00")));
        spreadManager = new DiffAnalyzeSpreadManager(1L, 5L, account, getSchemeConfig());
        DiffAnalyzeHelper.insertMemberRows(spreadManager, getspreadContainer(), 1,
                Collections.singletonList(getModelCacheHelper().getMember("Entity", "E00")), getModelCacheHelper());
        cacheSpreadManager();
        refreshCellData();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        Map<String, Object> args = JSON.parseObject(e.getEventArgs());
        if ("groupNodeChange".equals(e.getEventName())) {
            groupNodeChange(args);
        } else if ("cellClick".equals(e.getEventName())) {
            setCache(SPREAD_SELECTOR_CACHE_KEY, e.getEventArgs());
            handleCellClick(getSpreadSelector());
        } else if ("drillCol".equals(e.getEventName())) {
            new DrillColDimCommand("Account", (String) args.get("member"), (Integer) args.get("c"),
                    RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), getSpreadManager()).execute(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        String key = e.getItemKey();
        if (key.startsWith("btn_dataunit")) {
            new DataUnitChangeCommand(key).execute(this);
        } else if (key.endsWith("emptyrows")) {
            new HideShowEmptyRowsCommand(key).execute(this);
        } else if (key.startsWith("btn_display")) {
            new RefreshMemberDisplayCommand(Integer.parseInt(key.substring(11))).execute(this);
        } else if ("drillDimensionAccount".equals(key)) {
            drillDimensionAccount(null);
        }
    }

    @Override
    public IDiffAnalyzeSpreadManager getSpreadManager() {
        if (spreadManager == null) {
            spreadManager = (IDiffAnalyzeSpreadManager) ObjectSerialUtil.deSerializedBytes(getBigCache(SPREAD_MANANGER_CACHE_KEY));
        }
        return spreadManager;
    }

    @Override
    public void cacheSpreadManager() {
        setBigCache(SPREAD_MANANGER_CACHE_KEY, ObjectSerialUtil.toByteSerialized(spreadManager));
    }

    @Override
    public SpreadSelector getSpreadSelector() {
        Map<String, Integer> cell = JSON.parseObject(getCache(SPREAD_SELECTOR_CACHE_KEY), Map.class);
        return cell == null ? null : new SpreadSelector(cell.get("r"), cell.get("c"));
    }

    @Override
    public SpreadContainer getspreadContainer() {
        return new SpreadContainer(getView(), getSpreadKey());
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        if (modelCache == null) {
            modelCache = ModelCacheContext.getOrCreate(1L);
        }
        return modelCache;
    }

    @Override
    public IMemberPermCache getMemberPerm() {
        return MemberPermCacheServiceHelper.build(null, 1L, 0L, null);
    }

    @Override
    public DiffAnalyzeScheme getSchemeConfig() {
        return new DiffAnalyzeScheme(new HashMap<>(), Arrays.asList(
                new DiffAnalyzeScheme.DiffAnalyzeColumn("Budget", Collections.singletonMap("Scenario", "Budget")),
                new DiffAnalyzeScheme.DiffAnalyzeColumn("Actual", Collections.singletonMap("Scenario", "Actual"))));
    }

    @Override
    public List<Dimension> getAllDimension() {
        return getModelCacheHelper().getDimensionList();
    }

    @Override
    public Map<String, String> getF7KeyDimMap() {
        Map<String, String> keys = new HashMap<>(2);
        keys.put("Entity", "ebf7_entity");
        keys.put("Account", "ebf7_account");
        return keys;
    }

    @Override
    public Map<String, String> getF7KeyDimMapMul() {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, String> getF7KeyDimMapPage() {
        return Collections.emptyMap();
    }

    @Override
    public Long getF7Value(String ctrlKey, String entryRow, String dimNumber) {
        return null;
    }

    @Override
    public void setMultiSelectMembers(String ctrlKey, List<Member> members) {
    }

    @Override
    public Long getModelId() {
        return 1L;
    }

    @Override
    public Long getSchemeId() {
        return 0L;
    }

    @Override
    public String getSpreadKey() {
        return "spreadap";
    }

    @Override
    public long getDatasetId() {
        return 5L;
    }

    @Override
    public long getBusModelId() {
        return 0L;
    }

    @Override
    public String getCurrentRowDimension() {
        return "Entity";
    }

    @Override
    public String getCachedRowDimension() {
        return "Entity";
    }

    @Override
    public Set<String> getSchemeDims() {
        return Collections.singleton("Scenario");
    }

    @Override
    public Map<String, String> getDimCtrlKeyMap() {
        return getF7KeyDimMap();
    }

    @Override
    public Map<String, Long> getDimensionViews() {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Long> getEntryDimensionViews() {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, String> getColIndexNameMap() {
        return Collections.emptyMap();
    }

    @Override
    public DiffAnalyzeScheme refreshMetas(DiffAnalyzeScheme schemeConfig) {
        return schemeConfig;
    }

    @Override
    public boolean isClickRowDimCell(SpreadSelector spreadSelector) {
        return spreadSelector != null && spreadSelector.getStartCol() == 0
                && spreadSelector.getStartRow() >= getSpreadManager().getValueRowStart();
    }

    @Override
    public boolean isClickColDimCell(SpreadSelector spreadSelector) {
        return spreadSelector != null && spreadSelector.getStartRow() == 0 && spreadSelector.getStartCol() > 0;
    }

    @Override
    public boolean canRefreshCellData(DiffAnalyzeScheme schemeConfig) {
        return !schemeConfig.getAnalyzeColumns().isEmpty();
    }

    @Override
    public void displayDimInfoOnStatusBar(SpreadSelector spreadSelector) {
    }

    @Override
    public boolean isEditSchemeMode() {
        return false;
    }

    @Override
    public void refreshCellData() {
        IDiffAnalyzeSpreadManager manager = getSpreadManager();
        new RefreshCellDataCommand(this).removeRefreshRows();
        new RefreshCellDataCommand(0, manager.getValueRowEnd(), getSchemeConfig(), manager).execute(this);
    }
}
