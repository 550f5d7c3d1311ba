package kd.epm.eb.formplugin.analyze;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analyze.command.DataUnitChangeCommand;
import kd.epm.eb.formplugin.analyze.command.DrillColDimCommand;
import kd.epm.eb.formplugin.analyze.command.HideShowEmptyRowsCommand;
import kd.epm.eb.formplugin.analyze.command.RefreshCellDataCommand;
import kd.epm.eb.formplugin.analyze.command.RefreshMemberDisplayCommand;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * 差异分析：体系（KEY_MODEL_ID）、数据集（datasetId）、方案（analyzescheme，DiffAnalyzeScheme 的 JSON：pageMembers、
 * analyzeColumns[name, members]）取自页面参数；没有方案时按数据集的第一个自定义维度，每个成员一列。
 * 行为组织的根成员，列为科目的根成员；表格的事件、右键菜单（事件名即菜单动作）与工具栏交给命令和菜单动作。
 */
public class DiffAnalyzePlugin extends AbstractFormPlugin implements DiffAnalyzeMenuActions {

    private static final Log log = LogFactory.getLog(DiffAnalyzePlugin.class);

    private static final String ROW_DIM = SysDimensionEnum.Entity.getNumber();
    private static final String COL_DIM = SysDimensionEnum.Account.getNumber();

    private IDiffAnalyzeSpreadManager spreadManager;

    private IMemberPermCache memberPerm;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        kd.epm.eb.common.model.Dimension colDim = new kd.epm.eb.common.model.Dimension(0L, COL_DIM, COL_DIM);
        roots(COL_DIM).forEach(root -> colDim.add(Member.loadFormCache(root)));
        spreadManager = new DiffAnalyzeSpreadManager(getModelId(), getDatasetId(), colDim, getSchemeConfig());
        spreadManager.getDimemsionViews().putAll(getDimensionViews());
        SpreadContainer container = getspreadContainer();
        DiffAnalyzeHelper.insertMemberRows(spreadManager, container, spreadManager.getValueRowStart() - 1, roots(ROW_DIM),
                getModelCacheHelper());
        try {
            String json = spreadManager.getEbook().toJsonWithRealRowCol();
            container.rebuildSpread("base64" + new String(Base64.getEncoder().encode(GZIPUtils.compress(json))));
        } catch (IOException ex) {
            throw new KDBizException(ex.getMessage());
        }
        DiffAnalyzeHelper.refreshGroupNodeType(container, spreadManager);
        setF7Members();
        setContextMenus();
        cacheSpreadManager();
        refreshCellData();
    }

    /** 各维度的 F7（ebf7_维度）：方案的页面成员，否则维度默认成员，否则根成员 */
    private void setF7Members() {
        Map<String, String> pageMembers = getSchemeConfig().getPageMembers();
        for (Dimension dim : getAllDimension()) {
            String number = pageMembers.get(dim.getNumber());
            kd.epm.eb.common.cache.impl.Member member = number == null ? getDefaultDimMember(dim)
                    : getModelCacheHelper().getMember(dim.getNumber(), number);
            if (member == null) {
                member = roots(dim.getNumber()).stream().findFirst().orElse(null);
            }
            if (member != null) {
                getModel().setValue(F7_PREFIX + dim.getNumber().toLowerCase(),
                        BusinessDataServiceHelper.loadSingle(member.getId(), dim.getMemberModel()));
            }
        }
    }

    /** 维度有权限的根成员 */
    private List<kd.epm.eb.common.cache.impl.Member> roots(String dimNumber) {
        return getModelCacheHelper().getDimension(dimNumber).getRoots().stream()
                .filter(m -> !getMemberPerm().isNoperm(dimNumber, m.getNumber())).collect(Collectors.toList());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (!getSpreadKey().equals(e.getKey())) {
            return;
        }
        Object args = e.getEventArgs() == null ? null : JSON.parse(e.getEventArgs());
        if ("cellClick".equals(e.getEventName())) {
            setCache(SPREAD_SELECTOR_CACHE_KEY, e.getEventArgs());
            handleCellClick(getSpreadSelector());
        } else if ("drillDown".equals(e.getEventName())) {
            drillDown();
        } else {
            try {
                DiffAnalyzeMenuActions.class.getMethod(e.getEventName(), Object.class).invoke(this, args);
            } catch (NoSuchMethodException ex) {
                log.info("DiffAnalyzePlugin: no action " + e.getEventName());
            } catch (InvocationTargetException ex) {
                throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new IllegalStateException(ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** 右键菜单“钻取下级”：所选表头列成员换为其下级 */
    private void drillDown() {
        SpreadSelector selector = getSpreadSelector();
        DiffCellDimMember member = isClickColDimCell(selector) ? getCellDimMember(0, selector.getStartCol()) : null;
        if (member != null) {
            new DrillColDimCommand(member.getDimNumber(), member.getMemNumber(), selector.getStartCol(),
                    RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), getSpreadManager()).execute(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        if (key.startsWith("btn_dataunit")) {
            new DataUnitChangeCommand(key).execute(this);
        } else if ("btn_hideemptyrows".equals(key) || "btn_showemptyrows".equals(key)) {
            new HideShowEmptyRowsCommand(key).execute(this);
        } else if (key.startsWith("btn_display")) {
            new RefreshMemberDisplayCommand(Integer.parseInt(key.substring("btn_display".length()))).execute(this);
        } else if ("btn_refresh".equals(key)) {
            refreshCellData();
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
        JSONObject cell = JSON.parseObject(getCache(SPREAD_SELECTOR_CACHE_KEY));
        return cell == null ? null : new SpreadSelector(cell.getIntValue("r"), cell.getIntValue("c"));
    }

    @Override
    public SpreadContainer getspreadContainer() {
        return new SpreadContainer(getView(), getSpreadKey());
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    @Override
    public IMemberPermCache getMemberPerm() {
        if (memberPerm == null) {
            memberPerm = MemberPermCacheServiceHelper.build(null, getModelId(), getBusModelId(), null);
        }
        return memberPerm;
    }

    /** 页面参数的方案，或数据集第一个自定义维度的成员各为一列；其他维度取默认成员 */
    @Override
    public DiffAnalyzeScheme getSchemeConfig() {
        String cached = getBigCache(SCHEME_CONFIG_CACHE_KEY);
        if (cached != null) {
            return (DiffAnalyzeScheme) ObjectSerialUtil.deSerializedBytes(cached);
        }
        Map<String, String> pageMembers = new HashMap<>(16);
        List<DiffAnalyzeScheme.DiffAnalyzeColumn> columns = new ArrayList<>(8);
        Object param = getFormShowParameter(CONTROL_KEY_SCHEME);
        if (param != null) {
            JSONObject scheme = JSON.parseObject(param.toString());
            JSONObject pages = scheme.getJSONObject("pageMembers");
            if (pages != null) {
                pages.forEach((dim, mem) -> pageMembers.put(dim, String.valueOf(mem)));
            }
            for (Object col : scheme.getJSONArray("analyzeColumns")) {
                Map<String, String> members = new LinkedHashMap<>(4);
                ((JSONObject) col).getJSONObject("members").forEach((dim, mem) -> members.put(dim, String.valueOf(mem)));
                columns.add(new DiffAnalyzeScheme.DiffAnalyzeColumn(((JSONObject) col).getString("name"), members));
            }
        } else {
            getAllDimension().stream().filter(d -> !d.isPreset()).findFirst().ifPresent(dim ->
                    DiffAnalyzeHelper.getMembers(getDatasetId(), getModelCacheHelper(), getMemberPerm(), getViewId(dim.getNumber()),
                            dim.getNumber()).stream().filter(m -> !m.getNumber().equals(dim.getNumber())).forEach(m -> columns.add(
                            new DiffAnalyzeScheme.DiffAnalyzeColumn(m.getName(), Collections.singletonMap(dim.getNumber(), m.getNumber())))));
        }
        Set<String> used = new LinkedHashSet<>(Collections.singletonList(ROW_DIM));
        used.add(COL_DIM);
        columns.forEach(col -> used.addAll(col.getMembers().keySet()));
        for (Dimension dim : getAllDimension()) {
            kd.epm.eb.common.cache.impl.Member member = used.contains(dim.getNumber()) || pageMembers.containsKey(dim.getNumber())
                    ? null : getDefaultDimMember(dim);
            if (member != null) {
                pageMembers.put(dim.getNumber(), member.getNumber());
            }
        }
        DiffAnalyzeScheme scheme = new DiffAnalyzeScheme(pageMembers, columns);
        setBigCache(SCHEME_CONFIG_CACHE_KEY, ObjectSerialUtil.toByteSerialized(scheme));
        return scheme;
    }

    @Override
    public List<Dimension> getAllDimension() {
        return getModelCacheHelper().getDimensionList(getDatasetId());
    }

    /** 维度的 F7 控件：ebf7_ + 维度编码小写 */
    @Override
    public Map<String, String> getF7KeyDimMap() {
        return getAllDimension().stream().collect(Collectors.toMap(Dimension::getNumber, d -> F7_PREFIX + d.getNumber().toLowerCase()));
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
        Object value = getModel().getValue(ctrlKey);
        return value instanceof DynamicObject ? Long.valueOf(((DynamicObject) value).getLong("id")) : null;
    }

    /** 本页面没有多选 F7 */
    @Override
    public void setMultiSelectMembers(String ctrlKey, List<Member> members) {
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
        Long id = IDUtils.toLong(getFormShowParameter("datasetId"));
        return id == null ? 0L : id;
    }

    @Override
    public long getBusModelId() {
        Long id = getModelCacheHelper().getBusModelByDataSet(getDatasetId());
        return id == null ? 0L : id;
    }

    @Override
    public String getCurrentRowDimension() {
        return ROW_DIM;
    }

    @Override
    public String getCachedRowDimension() {
        return ROW_DIM;
    }

    @Override
    public Set<String> getSchemeDims() {
        Set<String> dims = new LinkedHashSet<>(8);
        getSchemeConfig().getAnalyzeColumns().forEach(col -> dims.addAll(col.getMembers().keySet()));
        return dims;
    }

    @Override
    public Map<String, String> getDimCtrlKeyMap() {
        return getF7KeyDimMap();
    }

    @Override
    public Map<String, Long> getDimensionViews() {
        return getModelCacheHelper().getViewsByDataSet(getDatasetId());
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

    /** 本页面没有状态栏 */
    @Override
    public void displayDimInfoOnStatusBar(SpreadSelector spreadSelector) {
    }

    @Override
    public boolean isEditSchemeMode() {
        return false;
    }

    @Override
    public void refreshCellData() {
        new RefreshCellDataCommand(this).removeRefreshRows();
        new RefreshCellDataCommand(0, getSpreadManager().getValueRowEnd(), getSchemeConfig(), getSpreadManager()).execute(this);
    }
}
