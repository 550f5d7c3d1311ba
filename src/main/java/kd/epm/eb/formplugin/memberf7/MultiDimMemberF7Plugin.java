/*
 * Drives a picker dialog in which the user chooses members, or property values, for up to six
 * dimension slots and gathers the allowed combinations into a grid of selected rows that is
 * returned to the calling form. Dimension numbers, filters and flags arrive as form custom
 * parameters. initDimInfo stores the dimension list in the page cache, and most other methods read
 * it back through getOrCacheDimInfo. Each slot i owns controls whose keys end in i, and its tree
 * structure and search state are cached under keys ending in i. Adding rows takes the Cartesian
 * product of the checked nodes, drops combinations that fail the permission check or already
 * exist, and caps the grid at 10000 rows; confirming packs the rows into a MultiDimMembResult.
 */
package kd.epm.eb.formplugin.memberf7;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.BooleanObj;
import kd.epm.eb.common.pojo.MultiDim.MultiDimMembResult;
import kd.epm.eb.common.pojo.MultiDim.MultiDimMemberVal;
import kd.epm.eb.common.pojo.TreeActionType;
import kd.epm.eb.common.pojo.serch.EntrySearchInfo;
import kd.epm.eb.common.pojo.serch.SearchType;
import kd.epm.eb.common.pojo.serch.TreeSearchInfo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.memberf7.entity.SimpleTreeNode;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * @Description: 维度成员多维度组合选择器
 */
public class MultiDimMemberF7Plugin extends AbstractFormPlugin implements SearchEnterListener {

    /* 预置维度数量 */
    private final static int preDimSize = 6;

    /* 树根节点key */
    private final static String T_RootNodeId = "0";
    /* 树根节点默认显示内容 */
    private final static String T_RootNodeTEXT = "root";
    /* 选择器面板标识 */
    private final static String T_flexApKey = "leftchoosemembers";
    /* 选择器标题控件前缀 */
    private final static String T_dimTitleKey = "labelleftchoose";
    /* 成员/属性切换下拉框 */
    private final static String T_memberTypeKey = "membertype";
    /* 选择器-全选 */
    private final static String T_allChooseKey = "allchoose";
    /* 选择器-清空 */
    private final static String T_allClearKey = "allclear";
    /* 选择器-全部展开 */
    private final static String T_allExpandKey = "allexpand";
    /* 选择器-全部收缩 */
    private final static String T_allShrinkKey = "allshrink";
    /* 选择器-搜索框 */
    private final static String T_searchKey = "searchapleft";
    /* 选择器-搜索向上 */
    private final static String T_searchBKey = "searchleftbefore";
    /* 选择器-搜索向下 */
    private final static String T_searchNKey = "searchleftnext";
    /* 选择器-树前缀 */
    private final static String T_memberTreeKey = "treeleft";

    /* 搜索框 */
    private final static String M_searchKey = "searchapright";
    /**
     * Buttons that step back and forward through the hits in the selected-rows grid. Unlike the
     * left-side keys they carry no slot suffix. click tests them with startsWith; the left-side
     * prefixes contain "left", so the two groups never match each other.
     */
    private final static String M_searchBKey = "searchbefore";
    private final static String M_searchNKey = "searchnext";

    /* 已选择-面板中央表体前缀 */
    private final static String M_entityKey = "selentryentity";
    /* 已选择-面板-是否成员-前缀 */
    private final static String M_membTypeKey = "ismember";
    /* 已选择-面板-成员/属性id-前缀 */
    private final static String M_membIdKey = "membid";
    /* 已选择-面板-成员/属性名称-前缀 */
    private final static String M_membTextKey = "membtext";

    /* 已选择-面板下方操作-选入 */
    private final static String BUTTONADDKEY = "buttonadd";
    /* 已选择-面板下方操作-删除 */
    private final static String BUTTONDELETE = "buttondelete";

    /* 关闭并确定 */
    private final static String BTN_SURE = "BTN_SURE";

    /* 左侧所有维度信息,重要 维度本地缓存：页面序列号=》记录值 */
    private Map<Integer, BasedataPojo> dimIndexMap;

    /**
     * Maps keyed by dimension number, each holding the member ids (propFilters: property value
     * ids) allowed in that dimension's tree. A dimension with no entry is not filtered. Both maps
     * are loaded on first use and then kept in the field.
     */
    private Map<String, Set<Long>> memberFilters;
    private Map<String, Set<Long>> propFilters;

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * The order matters. initDimInfo writes the dimension list to the page cache, and
     * initTreeAndEntry reads it back from there to lay out the slots and build each tree.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initDimInfo();
        initTreeAndEntry();
    }

    /**
     * Reads the ordered dimension numbers from the "mutildimf7_dimNums" parameter and resolves
     * each one through the model cache. Each result is keyed by its position, so the first number
     * becomes slot 0. A number the model does not know aborts the dialog with a KDBizException.
     * With no parameter the cached map is empty and every slot is hidden later.
     */
    private void initDimInfo() {
        List<String> dimNums = (List<String>) this.getFormCustomParam("mutildimf7_dimNums");
        Map<Integer, BasedataPojo> dimIndexMap = new HashMap<>(16);

        if (dimNums != null && dimNums.size() > 0) {
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            for (int i = 0; i < dimNums.size(); i++) {
                String dimNum = dimNums.get(i);
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                if (dimension == null) {
                    throw new KDBizException(ResManager.loadResFormat("\u83b7\u53d6\u7ef4\u5ea6%1\u5931\u8d25", "MultiDimMemberF7Plugin_1", "epm-eb-formplugin", new Object[]{dimNum}));
                } else {
                    dimIndexMap.put(i, new BasedataPojo(dimension.getId(), dimension.getName(), dimension.getNumber()));
                }
            }

        }
        // Must run before the width logic and before initTreeAndEntry, because later code reads
        // the slots through getOrCacheDimInfo(null), not through this local map.
        getOrCacheDimInfo(dimIndexMap);

        // Panel widths change only when more than one dimension is shown. With two dimensions the
        // picker side gets 63% and the selected side 32%; with three or more they get 52.5% and
        // 42.5%. A single dimension keeps the form's designed layout.
        if (dimIndexMap.size() > 1) {
            Map<String, Object> leftCtlParams = new HashMap<>(16);
            //左侧待选面板
            leftCtlParams.put("id", "flexpanelapleftchoose");
            leftCtlParams.put("type", "flexpanel");

            //右侧已选面板
            Map<String, Object> rightCtlParams = new HashMap<>(16);
            rightCtlParams.put("id", "flexpanelaprightselect");
            rightCtlParams.put("type", "flexpanel");

            if (dimIndexMap.size() == 2) {
                //2个维度左面板大
                leftCtlParams.put("w", new LocaleString("63%"));
                rightCtlParams.put("w", new LocaleString("32%"));
            } else {
                leftCtlParams.put("w", new LocaleString("52.5%"));
                rightCtlParams.put("w", new LocaleString("42.5%"));
            }
            getView().updateControlMetadata("flexpanelapleftchoose", leftCtlParams);
            getView().updateControlMetadata("flexpanelaprightselect", rightCtlParams);
        }
    }

    /**
     * The member filter, read once and then reused for this plugin instance. buildMemberTree and
     * buildTree use it to decide which members get a selectable node.
     */
    public Map<String, Set<Long>> getMemberFilters() {
        if (memberFilters == null) {
            memberFilters = loadFilterInfo("mutildimf7_memberfilter");
        }
        return memberFilters;
    }

    /**
     * Same lazy pattern as getMemberFilters, used by buildPropTree to skip property values.
     */
    public Map<String, Set<Long>> getPropFilters() {
        if (propFilters == null) {
            propFilters = loadFilterInfo("mutildimf7_propvalfilter");
        }
        return propFilters;
    }

    /**
     * Expects a Base64 string holding a serialized map from dimension number to id set. A missing
     * or empty parameter gives an empty map, which later reads as "no filter" for every dimension.
     */
    private Map<String, Set<Long>> loadFilterInfo(String paramKey) {
        String paramStr = (String) this.getFormCustomParam(paramKey);
        if (notEmpty(paramStr)) {
            return (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(paramStr);
        } else {
            return new HashMap<>(16);
        }
    }

    /**
     * Walks all six slots. A slot with no dimension has its picker panel and its text column in
     * the grid hidden. A filled slot gets its title, its column header and a member tree. The keys
     * to hide and to show are collected first and applied in two setVisible calls at the end.
     */
    private void initTreeAndEntry() {
        Map<Integer, BasedataPojo> dimInfo = getOrCacheDimInfo(null);
        List<String> toHideKeys = new ArrayList<>(16);
        List<String> toShowKeys = new ArrayList<>(16);
        EntryGrid entryGrid = getControl(M_entityKey);
        Long modelId = this.getModelId();
        boolean isOldEb = ModelServiceHelper.isOldEbModel(modelId);

        for (int i = 0; i < preDimSize; i++) {
            BasedataPojo dimObj = dimInfo.get(i);
            if (dimObj == null) {
                //需要隐藏的元素
                toHideKeys.add(T_flexApKey + i);
                toHideKeys.add(M_membTextKey + i);
            } else {
                //树控件标题
                Label dimTitleCtrl = getControl(T_dimTitleKey + i);
                dimTitleCtrl.setText(ResManager.loadResFormat("\u5f85\u9009\u62e9%1\u6210\u5458", "MultiDimMemberF7Plugin_2", "epm-eb-formplugin", new Object[]{dimObj.getName()}));

                //已选择列表-维度列标题
                entryGrid.setColumnProperty(M_membTextKey + i, "header", new LocaleString(dimObj.getName()));

                //成员/属性切换
                SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimObj.getNumber());
                // The member/property switch is hidden in two cases: on old-style models, and for
                // system dimensions other than Entity whose member tree model differs from the
                // Project dimension's. Custom dimensions have no enum entry, so on newer models
                // they keep the switch.
                if (isOldEb || (enumByNumber != null && enumByNumber != SysDimensionEnum.Entity && !enumByNumber.getMemberTreemodel().equals(SysDimensionEnum.Project.getMemberTreemodel()))) {
                    toHideKeys.add(T_memberTypeKey + i);
                } else {
                    toShowKeys.add(T_memberTypeKey + i);
                }

                //预加载维度树数据
                initLeftTree(dimObj, i, false);
            }
        }
        getView().setVisible(false, toHideKeys.toArray(new String[]{}));
        getView().setVisible(true, toShowKeys.toArray(new String[]{}));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }


    /**
     * Listener wiring depends on the cached dimension count, so it covers only the slots in the
     * cached map at this point. With an empty map, only the fixed buttons and the right-hand
     * search box get listeners.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //按钮监听
        this.addClickListeners(BUTTONADDKEY, BUTTONDELETE, BTN_SURE, "allclearright", M_searchNKey,M_searchBKey);
        //树节点点击和搜索方法监听注册
        batAddTreeItemListener(getOrCacheDimInfo(null).size());
    }

    /**
     * Registers the right-hand search box, plus, for each slot from 0 to dimCount-1, its search
     * box and its previous, next, expand-all and collapse-all buttons. With three dimensions that
     * is four search controls and twelve click controls.
     */
    private void batAddTreeItemListener(int dimCount) {
        List<String> toSearchKeys = new LinkedList<>();
        List<String> clickKeys = new LinkedList<>();

        toSearchKeys.add(M_searchKey);

        for (int seq = 0; seq < dimCount; seq++) {
            toSearchKeys.add(T_searchKey + seq);
            clickKeys.add(T_searchBKey + seq);
            clickKeys.add(T_searchNKey + seq);
            clickKeys.add(T_allExpandKey + seq);
            clickKeys.add(T_allShrinkKey + seq);

        }
        addSearchListener(this, toSearchKeys.toArray(new String[1]));
        addClickListeners(clickKeys.toArray(new String[1]));
    }


    /**
     * Routes field changes. The two show-type fields relabel the left trees or the grid. Any field
     * starting with the member-type prefix rebuilds that slot's tree. showdisable rebuilds the
     * member trees so that disabled members appear or disappear.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("showtypeleft".equals(propName)) {
            //左侧树名称统一控制
            this.upLeftTreeShowType();
        } else if ("showtyperight".equals(propName)) {
            //右侧实体列表名称统一控制
            this.upRightEntryShowType();
        } else if (propName.startsWith(T_memberTypeKey)) {
            //成员/属性下拉框变动更新树形结构
            this.upLeftTree(propName);
        } else if ("showdisable".equals(propName)) {
            // 显示/隐藏禁用成员 更新树形结构
            Map<Integer, BasedataPojo> dimInfo = getOrCacheDimInfo(null);
            // Slots are filled from 0 upward, so the first empty slot ends the loop. Property
            // trees are left as they are, because buildPropTree does not read the disabled flag.
            for (int i = 0; i < preDimSize; i++) {
                BasedataPojo dimObj = dimInfo.get(i);
                if (dimObj == null) {
                    return;
                } else {
                    if (isMemberTree(i)) {
                        initLeftTree(dimObj, i, false);
                    }
                }
            }
        }
    }

    //成员/属性切换后重建维度树
    private void upLeftTree(String itemKey) {
        // The slot index comes from the last digit of the changed field's key. The field already
        // holds its new value, so choosing properties gives isMember false and a rebuild with
        // isProp true.
        int dimSeq = this.getDimIndexByItemKey(itemKey);
        boolean isMember = isMemberTree(dimSeq);
        BasedataPojo dimObj = this.getOrCacheDimInfo(null).get(dimSeq);
        this.initLeftTree(dimObj, dimSeq, !isMember);
    }

    //左侧树节点显示方式
    private void upLeftTreeShowType() {
        // Relabels the nodes without rebuilding the structure. Each slot's cached SimpleTreeNode
        // is turned back into TreeNodes, taking texts from the Dimension for member trees or from
        // the property cache for property trees. Slots with no cached tree, or whose dimension no
        // longer resolves, are skipped.
        ShowTypeEnum showTypeEnum = getShowType(false);
        Map<Integer, BasedataPojo> dimInfo = this.getOrCacheDimInfo(null);
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
        dimInfo.forEach((dimSeq, dimObj) -> {
            SimpleTreeNode treeInfo = getOrCacheTreeInfo(null, dimSeq);
            Dimension dimension = modelCacheHelper.getDimension(dimObj.getNumber());
            String treeType = (String) this.getValue(T_memberTypeKey + dimSeq, null);
            if (treeInfo == null || dimension == null) {
                return;
            }
            boolean isMember = RangeF7PropertyCataEnum.Member.getIndex().equals(treeType);

            Map<String, Dataset> datasetMap = null;
            // Account trees on models that are not EB or BG models group their members under
            // dataset nodes. The dataset map is passed to buildTree for those nodes, and a
            // non-empty map tells upTree2Form to also expand a lone dataset node.
            if (dimObj.getNumber().equals(SysDimensionEnum.Account.getNumber())
                    && !ModelUtil.isEbOrBgModel(this.getModelId())) {
                datasetMap = DatasetServiceHelper.getInstance().getDataSetObjByBizModelId(getBizModelId()).stream()
                        .collect(Collectors.toMap(obj -> String.valueOf(obj.getId()), obj -> obj));
            }

            TreeNode rootNode = SimpleTreeNodeUtil.buildTree(treeInfo, isMember ? dimension : memberPropCache, datasetMap, showTypeEnum);
            upTree2Form(dimSeq, rootNode, datasetMap != null && datasetMap.size() > 0);
        });
    }

    //右侧list的标题显示方式
    private void upRightEntryShowType() {
        // Rewrites the text column of each dimension in each row, using the stored id and member
        // flag and the right-hand show type. Ids and flags are not changed, so only the display
        // changes. An empty grid returns at once.
        ShowTypeEnum showTypeEnum = getShowType(true);
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(M_entityKey);
        if (entryRows.isEmpty()) {
            return;
        }
        Map<Integer, BasedataPojo> dimInfo = getOrCacheDimInfo(null);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        dimInfo.forEach((dimSeq, dimObj) -> {
            Dimension dimension = modelCacheHelper.getDimension(dimObj.getNumber());
            if (dimension != null) {
                String showText = null;
                for (DynamicObject row : entryRows) {
                    Long membId = row.getLong(M_membIdKey + dimSeq);
                    if (row.getBoolean(M_membTypeKey + dimSeq)) {
                        Member member = dimension.getMember(membId);
                        if (member != null) {
                            showText = CommonServiceHelper.buildShowText(member.getNumber(), member.getName(), showTypeEnum);
                        }
                    } else {
                        CustomPropertyValue propVal = memberPropCache.getPropertyValue(membId);
                        if (propVal != null) {
                            showText = CommonServiceHelper.buildShowText(propVal.getNumber(), propVal.getName(), showTypeEnum);
                        }
                    }
                    row.set(M_membTextKey + dimSeq, showText);
                }
            }
        });
        // Pushes the row values changed through DynamicObject.set to the grid in one refresh.
        getView().updateView(M_entityKey);
    }


    private ShowTypeEnum getShowType(boolean isEntry) {
        String typeVal = (String) this.getValue(isEntry ? "showtyperight" : "showtypeleft", null);
        ShowTypeEnum showTypeEnum = ShowTypeEnum.getShowTypeByValue(typeVal);
        return showTypeEnum;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        evt.getItemKey();
    }

    /**
     * Two modes share one cache key per slot. With a root node, it converts the built tree to a
     * SimpleTreeNode and stores it as JSON in the page cache, replacing the previous copy. With
     * null, it reads that JSON back, or returns null if the slot was never built. Searching,
     * relabeling and expand/collapse all work from this cached copy, not from the tree control.
     */
    private SimpleTreeNode getOrCacheTreeInfo(TreeNode rootNode, int treeSeq) {
        String cacheKey = "MemberTreeInfo" + treeSeq;
        SimpleTreeNode treeNodeInfo = null;
        if (rootNode == null) {
            String cacheStr = this.getPageCache().getBigObject(cacheKey);
            if (notEmpty(cacheStr)) {
                treeNodeInfo = SerializationUtils.fromJsonString(cacheStr, SimpleTreeNode.class);
            }
        } else {
            treeNodeInfo = SimpleTreeNodeUtil.buildTree(rootNode);
            this.getPageCache().putBigObject(cacheKey, SerializationUtils.toJsonString(treeNodeInfo, false));
        }
        return treeNodeInfo;

    }


    /**
     * 右侧已选列表--清空
     */
    private void delAllEntryRow() {
        // Cached grid search hits are row indexes, so they are dropped together with the rows.
        this.getModel().deleteEntryData(M_entityKey);
        this.clearAllEntrySearchInfo();
    }


    /**
     * Collects, slot by slot, the checked nodes of each tree as Member or CustomPropertyValue
     * objects and passes the per-slot lists to addSelRow2Entry. Each shown dimension needs at
     * least one checked node. The first slot with none, or a checked id that no longer resolves,
     * stops the whole move with a tip, and no row is added.
     */
    private void moveRight() {
        Map<Integer, BasedataPojo> dimInfos = getOrCacheDimInfo(null);
        List<List<Object>> selMembers = new ArrayList<>(dimInfos.size());

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
        for (int i = 0; i < preDimSize; i++) {
            BasedataPojo dimInfo = dimInfos.get(i);
            if (dimInfo == null) {
                break;
            }
            TreeView memberTree = this.getControl(T_memberTreeKey + i);
            // A member-type value of "2" selects the property branch. Any other value, including
            // an unset field on a slot whose switch is hidden, treats the checked node ids as
            // member ids.
            boolean isProp = "2".equals(this.getValue(T_memberTypeKey + i, null));

            List<String> checkedNodeIds = memberTree.getTreeState().getCheckedNodeIds();
            if (checkedNodeIds.isEmpty()) {
                //未选择成员
                this.getView().showTipNotification(ResManager.loadResFormat("\u8fd8\u672a\u9009\u62e9%1\u6210\u5458", "MultiDimMemberF7Plugin_3", "epm-eb-formplugin", new Object[]{dimInfo.getName()}));
                return;
            }
            List<Object> members = new ArrayList<Object>(16);
            if (isProp) {
                //属性成员
                for (String nodeId : checkedNodeIds) {
                    CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(Long.valueOf(nodeId));
                    if (propertyValue != null) {
                        members.add(propertyValue);
                    } else {
                        //属性值不存在
                        this.getView().showTipNotification(ResManager.loadResFormat("%1\u7ef4\u5ea6\u7684\u5c5e\u6027\u503c%2\u4e0d\u5b58\u5728", "MultiDimMemberF7Plugin_4", "epm-eb-formplugin", new Object[]{dimInfo.getName(), nodeId}));
                        return;
                    }
                }
            } else {
                //维度成员
                Dimension dimension = modelCacheHelper.getDimension(dimInfo.getNumber());
                for (String nodeId : checkedNodeIds) {
                    // Node ids are parsed with Long.valueOf, so a node id that is not numeric
                    // throws a NumberFormatException here.
                    Member member = dimension.getMember(Long.valueOf(nodeId));
                    if (member != null) {
                        members.add(member);
                    } else {
                        //成员不存在
                        this.getView().showTipNotification(ResManager.loadResFormat("%1\u7ef4\u5ea6\u7684\u6210\u5458%2\u4e0d\u5b58\u5728", "MultiDimMemberF7Plugin_5", "epm-eb-formplugin", new Object[]{dimInfo.getName(), nodeId}));
                        return;
                    }
                }
            }
            selMembers.add(members);
        }
        // Rows are added first. The trees are unchecked only after a complete move, so every early
        // return above leaves the checks in place for the user to correct.
        this.addSelRow2Entry(selMembers);

        //取消左树勾选
        for (int i = 0; i < preDimSize; i++) {
            // Unchecking the root node id "0" clears a tree's checks in one call. Slots whose tree
            // control is not found are skipped.
            TreeView treeView = this.getControl(T_memberTreeKey + i);
            if (treeView != null) {
                treeView.uncheckNode(T_RootNodeId);
            }
        }
        //清空右侧明细列表的搜索信息
        this.clearAllEntrySearchInfo();
    }

    /**
     * Builds new grid rows from the Cartesian product of the per-slot selections. Each combination
     * is checked for give permission and then against the id keys of the existing rows. Kept rows
     * are collected until the remaining room under the 10000-row cap is used up. The rows are then
     * created in one batch and filled, and tips report combinations skipped for permission,
     * duplication or the cap.
     */
    private void addSelRow2Entry(List<List<Object>> selMembers) {
        BasedataPojo[] dimInfoArray = this.getDimInfoArray();

        DynamicObjectCollection entryRow = this.getModel().getEntryEntity(M_entityKey);
        // The remaining room. For example, 10000 minus 9990 existing rows leaves 10, so at most
        // ten combinations are added; at 0 or below nothing is built and only the cap tip appears.
        final int leastSize = 10000 - entryRow.size();
        if (leastSize <= 0) {
            //最大维度组合数为%1，已跳过多余的维度组合
            this.getView().showTipNotification(ResManager.loadResFormat("\u6700\u5927\u7ef4\u5ea6\u7ec4\u5408\u6570\u4e3a%1\uff0c\u5df2\u8df3\u8fc7\u591a\u4f59\u7684\u7ef4\u5ea6\u7ec4\u5408", "MultiDimMemberF7Plugin_6", "epm-eb-formplugin", new Object[]{10000}));
            return;
        }
        int dimSize = dimInfoArray.length;
        Set<String> rowMemberIdsStr = new HashSet<String>(entryRow.size());
        List<String> membIdColKeys = new ArrayList<String>(dimSize);

        for (int i = 0; i < dimSize; i++) {
            membIdColKeys.add(M_membIdKey + i);
        }
        // Each existing row is reduced to its member ids, each followed by a comma; ids 101 and
        // 205 give "101,205,". The combination key below is built the same way, so a set lookup
        // finds an identical combination. The builder is shared and reset after each use.
        StringBuilder sb = new StringBuilder();
        entryRow.forEach(row -> {
            for (String dimColKey : membIdColKeys) {
                sb.append(row.getLong(dimColKey)).append(',');
            }
            rowMemberIdsStr.add(sb.toString());
            sb.setLength(0);
        });

        ShowTypeEnum showType = this.getShowType(true);
        BooleanObj removed = new BooleanObj(), repetitive = new BooleanObj();
        List<String> dimNums = this.getDimNums();
        DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(this.getModelId(), this.getBizModelId(), dimNums, true, this.getUserId(), DimMembPermType.GIVE);
        // This is true when the checker lacks full permission or when at least one dimension
        // exists, so with any dimension every combination goes through permChecker.check.
        // memberItemMap is reused: each combination overwrites the entry of every dimension before
        // the check.
        boolean filterGivePerm = !permChecker.hasAllPerm() || dimNums.size() > 0;
        Map<String, MemberItem> memberItemMap = new HashMap<String, MemberItem>(dimNums.size());
        List<MemberItem[]> newRows = new ArrayList<MemberItem[]>(16);
        // When newRows reaches leastSize the callback returns true, which ends the combination
        // walk. Rejected and duplicate combinations return false, so the walk goes on to the next
        // one.
        CommonServiceHelper.buildDescartes(selMembers, membreGroup -> {
            sb.setLength(0);
            for (int index = 0; index < dimNums.size(); index++) {
                final Object member = membreGroup.get(index);
                if (member instanceof Member) {
                    sb.append(((Member) member).getId()).append(',');
                    if (filterGivePerm) {
                        memberItemMap.put(dimNums.get(index), new MemberItem(true, ((Member) member).getId()));
                    }
                } else if (member instanceof CustomPropertyValue) {
                    sb.append(((CustomPropertyValue) member).getId()).append(',');
                    if (filterGivePerm) {
                        memberItemMap.put(dimNums.get(index), new MemberItem(false, ((CustomPropertyValue) member).getId()));
                    }
                }
            }
            // A combination the user may not grant is dropped as a whole and only flagged, so one
            // tip covers any number of such combinations.
            if (filterGivePerm && !permChecker.check(memberItemMap)) {
                removed.mark(true);
                return false;
            }

            // Duplicates are judged against the rows that existed before this call. Each kept row
            // stores, per dimension, the id, the member flag and a label built with the grid's
            // show type.
            if (!rowMemberIdsStr.contains(sb.toString())) {
                MemberItem[] row = new MemberItem[dimSize];
                for (int i = 0; i < dimSize; i++) {
                    Object member = membreGroup.get(i);
                    String name = null;
                    boolean isMember = true;
                    Long id = null;
                    if (member instanceof Member) {
                        final Member member1 = (Member) member;
                        name = CommonServiceHelper.buildShowText(member1.getNumber(), member1.getName(), showType);
                        id = member1.getId();
                    } else if (member instanceof CustomPropertyValue) {
                        final CustomPropertyValue propertyValue = (CustomPropertyValue) member;
                        name = CommonServiceHelper.buildShowText(propertyValue.getNumber(), propertyValue.getName(), showType);
                        isMember = false;
                        id = propertyValue.getId();
                    }
                    row[i] = new MemberItem(isMember, id, name);
                }
                newRows.add(row);
                // 达到行数限制自动跳出递归
                return newRows.size() >= leastSize;
            } else {
                repetitive.mark(true);
                return false;
            }
        });

        if (newRows.size() > 0) {
            final IDataModel dataModel = this.getModel();
            // Rows are created inside beginInit/endInit and then filled by setting values on the
            // row entities directly. One updateView at the end sends all of them to the grid.
            dataModel.beginInit();
            int[] newRowIndex = this.getModel().batchCreateNewEntryRow(M_entityKey, newRows.size());
            dataModel.endInit();
            for (int i = 0; i < newRowIndex.length && i < newRows.size(); i++) {
                DynamicObject newRow = dataModel.getEntryRowEntity(M_entityKey, newRowIndex[i]);
                MemberItem[] rowMembers = newRows.get(i);
                for (int j = 0; j < dimSize; j++) {
                    newRow.set(M_membTextKey + j, rowMembers[j].getMemberNum());
                    newRow.set(M_membTypeKey + j, rowMembers[j].isMember());
                    newRow.set(M_membIdKey + j, rowMembers[j].getMemberId());
                }
            }
            this.getView().updateView(M_entityKey);
        }
        if (removed.marked()) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5df2\u8df3\u8fc7\u65e0\u6388\u6743\u6743\u7684\u6210\u5458/\u7ec4\u5408", "MultiDimMemberF7Plugin_7", "epm-eb-formplugin"));
        }
        if (repetitive.marked()) {
            this.getView().showTipNotification(ResManager.loadKDString("\u7ef4\u5ea6\u7ec4\u5408\u5b58\u5728\u91cd\u590d\u9009\u62e9\u8bb0\u5f55\uff0c\u5df2\u7ecf\u8df3\u8fc7", "MultiDimMemberF7Plugin_10", "epm-eb-formplugin"));
        }
        if (newRows.size() >= leastSize) {
            this.getView().showTipNotification(ResManager.loadResFormat("\u6700\u5927\u7ef4\u5ea6\u7ec4\u5408\u6570\u4e3a%1\uff0c\u5df2\u8df3\u8fc7\u591a\u4f59\u7684\u7ef4\u5ea6\u7ec4\u5408", "MultiDimMemberF7Plugin_6", "epm-eb-formplugin", new Object[]{10000}));
        }
    }

    /**
     * Dispatches on the control key. The confirm button's constant is upper case, so it is
     * compared in lower case. Slot-bound buttons carry their slot index as the last digit of the
     * key, which getDimIndexByItemKey reads. The other keys are tested with startsWith so that
     * keys with a slot suffix still match their prefix.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Control) evt.getSource()).getKey();
        if (isEmpty(itemKey)) {
            return;
        }

        if (BUTTONADDKEY.equals(itemKey)) {
            //选入
            moveRight();
        } else if (BTN_SURE.toLowerCase().equals(itemKey)) {
            returnData();
        } else if ("allclearright".equals(itemKey)) {
            //清空
            delAllEntryRow();
        } else if (itemKey.startsWith(T_searchBKey)) {
            //搜索 上翻
            this.searchMemberTreeUp(getDimIndexByItemKey(itemKey));
        } else if (itemKey.startsWith(T_searchNKey)) {
            //搜索 下翻
            this.searchMemberTreeDown(getDimIndexByItemKey(itemKey));
        } else if (itemKey.startsWith(M_searchNKey)) {
            //右侧已选择列表搜索 下翻
            this.searchEntryDown();
        } else if (itemKey.startsWith(M_searchBKey)) {
            //右侧已选择列表搜索 上翻
            this.searchEntryUp();
        } else if (itemKey.startsWith(T_allShrinkKey)) {
            this.handleTreeAction(getDimIndexByItemKey(itemKey), TreeActionType.CLOSEALL);
        } else if (itemKey.startsWith(T_allExpandKey)) {
            this.handleTreeAction(getDimIndexByItemKey(itemKey), TreeActionType.EXPALL);
        }
    }

    /**
     * After a grid row delete that succeeded, or that gave no result object, the cached grid
     * search hits are cleared, because their row indexes may now point at other rows.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ("deleteentry".equals(operateKey)) {
            // 删除行
            if (operationResult == null || operationResult.isSuccess()) {
                // 删除时需要清理行搜索数据
                this.clearAllEntrySearchInfo();
            }
        }
    }

    /**
     * Converts each grid row into one MultiDimMemberVal per dimension, holding the member flag and
     * the id, in the order of getDimNums, so the caller pairs position i with dimension number i.
     * An empty grid only shows a tip. Otherwise the result goes to the parent and the dialog
     * closes.
     */
    private void returnData() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(M_entityKey);
        if (isEmpty(rows)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u884c\u6570\u636e", "MultiDimMemberF7Plugin_8", "epm-eb-formplugin"));
            return;
        }
        List<List<MultiDimMemberVal>> vals = new ArrayList<>(rows.size());
        List<String> dimNums = this.getDimNums();

        for (DynamicObject row : rows) {
            List<MultiDimMemberVal> rowVal = new ArrayList<MultiDimMemberVal>(dimNums.size());
            for (int i = 0; i < dimNums.size(); i++) {
                MultiDimMemberVal val = new MultiDimMemberVal();
                val.setMember(row.getBoolean(M_membTypeKey + i));
                val.setMemberId(row.getLong(M_membIdKey + i));
                rowVal.add(val);
            }
            vals.add(rowVal);
        }

        MultiDimMembResult result = new MultiDimMembResult();
        result.setDimNums(dimNums);
        result.setMemberRows(vals);
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * Collects dimension numbers from slot 0 upward and stops at the first empty slot, so the list
     * follows the slot order used by every column key.
     */
    private List<String> getDimNums() {
        Map<Integer, BasedataPojo> dimInfo = getOrCacheDimInfo(null);
        List<String> dimNum = new ArrayList<>(dimInfo.size());
        for (int i = 0; i < preDimSize; i++) {
            BasedataPojo pojo = dimInfo.get(i);
            if (pojo == null) {
                break;
            }
            dimNum.add(pojo.getNumber());
        }
        return dimNum;
    }


    //初始化左树
    private void initLeftTree(BasedataPojo dimInfo, int itemIndex, boolean isProp) {
        TreeNode rootNode = isProp ? buildPropTree(dimInfo) : buildMemberTree(dimInfo);

        rootNode.iterate(20, child -> {
            List<TreeNode> children = child.getChildren();
            if (children != null) {
                children.sort(Comparator.comparing(o -> (Integer) o.getData()));
                children.forEach(childNode -> childNode.setData(null));
            }
        });

        // Account trees on models that are not EB or BG models group their members under dataset
        // nodes, which upTree2Form expands one level further.
        boolean hasDatasetNode = dimInfo.getNumber().equals(SysDimensionEnum.Account.getNumber())
                && !ModelUtil.isEbOrBgModel(this.getModelId());
        this.upTree2Form(itemIndex, rootNode, hasDatasetNode);
        // Searching, relabeling and expand/collapse later read this stored structure. The empty
        // TreeSearchInfo written next replaces the hits of the previous tree, whose node ids may
        // no longer exist.
        this.getOrCacheTreeInfo(rootNode, itemIndex);
        //清空搜索内容
        this.getOrCacheTreeSearchInfo(new TreeSearchInfo(), itemIndex);
    }

    /**
     * Replaces the whole content of the tree control, then expands the root and each first-level
     * child that has children. In a member tree the root wraps the single dimension root node, so
     * that node's children become visible. When hasDatasetNode is set and such a child has exactly
     * one child, that node is expanded too, for example a lone dataset node under the account
     * root.
     */
    private void upTree2Form(int itemIndex, TreeNode treeNode, boolean hasDatasetNode) {
        if (treeNode != null) {
            TreeView treeView = getControl(T_memberTreeKey + itemIndex);
            if (treeView != null) {
                treeView.deleteAllNodes();
                treeView.addNode(treeNode);
                treeView.expand(treeNode.getId());
                if (treeNode.getChildren() != null) {
                    for (TreeNode child1 : treeNode.getChildren()) {
                        if (child1.getChildren() != null) {
                            treeView.expand(child1.getId());
                            if (child1.getChildren().size() == 1 && hasDatasetNode) {
                                treeView.expand(child1.getChildren().get(0).getId());
                            }
                        }
                    }
                }
            }
        }
    }


    //构建属性维度的树
    private TreeNode buildPropTree(BasedataPojo dimInfo) {
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
        List<CustomPropertyValue> propVals = memberPropCache.getPropertyValuesByDim(dimInfo.getId());
        Map<Long, TreeNode> propNodes = new HashMap<>();
        ShowTypeEnum showType = this.getShowType(false);

        TreeNode rootNode = SimpleTreeNodeUtil.getRootNode();
        Set<Long> propValFilters = this.getPropFilters().get(dimInfo.getNumber());

        for (CustomPropertyValue propVal : propVals) {
            if (propValFilters != null && !propValFilters.contains(propVal.getId())) {
                //属性值有过滤
                continue;
            }
            CustomProperty prop = propVal.getProp();
            TreeNode propNode = propNodes.get(prop.getId());
            if (propNode == null) {
                propNode = new TreeNode("", prop.getId().toString(), CommonServiceHelper.buildShowText(prop.getNumber(), prop.getName(), showType));
                propNodes.put(prop.getId(), propNode);
                rootNode.addChild(propNode);
                propNode.setDisabled(true);
                propNode.setData(prop.getDseq());
            }
            TreeNode propValNode = new TreeNode("", propVal.getId().toString(), CommonServiceHelper.buildShowText(propVal.getNumber(), propVal.getName(), showType));
            propValNode.setData(propVal.getDseq());
            propNode.addChild(propValNode);
        }

        return rootNode;
    }

    //构建普通维度的树
    private TreeNode buildMemberTree(BasedataPojo dimInfo) {

        Long bizModelId = this.getBizModelId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimInfo.getNumber());

        Set<Long> existMembers = this.getMemberFilters().get(dimInfo.getNumber());

        Member rootMember = modelCacheHelper.getMember(dimInfo.getNumber(), viewId, dimInfo.getNumber());
        List<Member> childMembers = rootMember.getChildren();

        ShowTypeEnum showType = this.getShowType(true);
        TreeNode rootMemberNode = buildTreeNode(rootMember, showType);
        if (existMembers != null && !existMembers.contains(rootMember.getId())) {
            //根节点不在过滤的成员内 不可选
            rootMemberNode.setDisabled(true);
        }
        buildMemberTree(showType, rootMemberNode, existMembers, childMembers, bizModelId, dimInfo.getNumber());
        //添加虚拟成员树结点
        addVrMemberNode(modelCacheHelper, dimInfo.getNumber(), viewId, rootMemberNode, existMembers, showType);
        TreeNode root = SimpleTreeNodeUtil.getRootNode();
        root.addChild(rootMemberNode);
        return root;
    }

    /**
     * Attaches the root's children in one of two ways. Usually each child is passed to buildTree
     * in order, and members promoted from hidden parents are added to the same queue, so they are
     * drained at this level. For the Account dimension of a business model on a model that is not
     * an EB or BG model, the children are grouped under disabled dataset nodes instead.
     */
    private void buildMemberTree(ShowTypeEnum showType, TreeNode rootMemberNode, Set<Long> existMembers, List<Member> childMembers, Long bizModelId, String dimNum) {
        if (childMembers != null) {
            boolean showDisable = (boolean) this.getValue("showdisable", null);

            List<Dataset> datasetObjs = null;
            if (SysDimensionEnum.Account.getNumber().equals(dimNum) && notEmpty(bizModelId) && !ModelUtil.isEbOrBgModel(this.getModelId())) {
                datasetObjs = DatasetServiceHelper.getInstance().getDataSetObjByBizModelId(bizModelId);

                Set<Long> allDimIds = getOrCacheDimInfo(null).values().stream()
                        .filter(dim -> !dim.getNumber().equals(dimNum))
                        .map(BasedataPojo::getId)
                        .collect(Collectors.toSet());
                // Only the datasets that getDatasetByDimFilter returns for the ids of the other
                // selected dimensions are kept. Account children whose dataset is dropped do not
                // appear at all.
                Set<Long> filterDataSetIds = new HashSet<>(DatasetServiceHelper.getDatasetByDimFilter(bizModelId, allDimIds));
                datasetObjs.removeIf(obj -> !filterDataSetIds.contains(obj.getId()));
            }

            if (datasetObjs == null) {
                //所有成员添加展现父子关系
                LinkedList<Member> secondLevelMembers = new LinkedList<>(childMembers);
                while (!secondLevelMembers.isEmpty()) {
                    this.buildTree(showDisable, secondLevelMembers.pollFirst(), rootMemberNode, existMembers, secondLevelMembers, showType);
                }
            } else {
                //动态科目按数据集分组加树节点
                Map<Long, LinkedList<Member>> datasetChildMap = new HashMap<>(16);
                Map<Long, Dataset> datasetMap = datasetObjs.stream().collect(Collectors.toMap(Dataset::getId, obj -> obj));
                Map<Long, Integer> datasetSeq = new HashMap<>(datasetObjs.size());
                for (int seq = 0; seq < datasetObjs.size(); seq++) {
                    datasetSeq.put(datasetObjs.get(seq).getId(), seq);
                }

                for (Member child : childMembers) {
                    if (datasetMap.containsKey(child.getDatasetId())) {
                        datasetChildMap.computeIfAbsent(child.getDatasetId(), key -> new LinkedList<>()).add(child);
                    }
                }
                datasetChildMap.forEach((datasetId, refMembers) -> {
                    Dataset dataset = datasetMap.get(datasetId);
                    // A dataset node uses its position in the filtered dataset list as its sort
                    // sequence. A dataset node whose members were all hidden is not added.
                    TreeNode datasetNode = buildTreeNode(dataset.getId(), dataset.getNumber(), dataset.getName(), datasetSeq.get(datasetId), showType);
                    datasetNode.setDisabled(true);
                    while (!refMembers.isEmpty()) {
                        this.buildTree(showDisable, refMembers.pollFirst(), datasetNode, existMembers, refMembers, showType);
                    }
                    if (datasetNode.getChildren() != null) {
                        rootMemberNode.addChild(datasetNode);
                    }
                });
            }
        }
    }


    /**
     * Adds virtual members under the dimension root node, but only when the mutildimf7_showVr
     * parameter is true. With no view id (null or 0), the model's base view for the dimension is
     * looked up and its virtual members are taken from the dimension. Otherwise they come from the
     * given view, and an unknown view adds nothing. Disabled virtual members are left out, because
     * showDisable is passed as false.
     */
    private void addVrMemberNode(IModelCacheHelper modelCacheHelper, String dimNum, Long viewId, TreeNode rootNode, Set<Long> existMembers, ShowTypeEnum showType) {
        if (!this.showVrMember()) {
            return;
        }
        Dimension dimension = modelCacheHelper.getDimension(dimNum);
        List<Member> vrMembers = null;
        if (viewId == null || viewId == 0L) {
            viewId = DimensionViewServiceHelper.getInstance().queryBaseViewIdByNumber(modelCacheHelper.getModelobj().getId(), dimNum);
            vrMembers = dimension.getVirtualMember(viewId);
        } else {
            View view = dimension.getView(viewId);
            if (view != null) {
                vrMembers = view.getVirtualMember(viewId);
            }
        }
        if (vrMembers != null) {
            LinkedList<Member> memberList = new LinkedList<>();
            for (Member member : vrMembers) {
                buildTree(false, member, rootNode, existMembers, memberList, showType);
            }
        }
    }

    /**
     * Adds one member, and recursively its subtree, under parentNode. A null member, or a disabled
     * one unless showDisable is set, is dropped together with its whole subtree. A member that
     * fails the filter or is not enabled gets no node, but its children are appended to the
     * pending list, so they appear wherever that list is drained. Example: with root, shown A,
     * hidden B and B's child C, member C ends up directly under the root member node.
     */
    private void buildTree(boolean showDisable, Member member, TreeNode parentNode, Set<Long> existMembers, LinkedList<Member> secondLevelMembers, ShowTypeEnum showType) {
        if (member == null || (!showDisable && member.isDisable())) {
            return;
        }

        if ((existMembers != null && !existMembers.contains(member.getId())) || !member.isEnable()) {
            //不展现的成员 其子成员优先
            if (member.getChildren() != null) {
                secondLevelMembers.addAll(member.getChildren());
            }
        } else {
            TreeNode childNode = buildTreeNode(member, showType);
            parentNode.addChild(childNode);
            if (member.getChildren() != null) {
                for (Member child : member.getChildren()) {
                    this.buildTree(showDisable, child, childNode, existMembers, secondLevelMembers, showType);
                }
            }
        }
    }

    /**
     * Analyze members get 1000000 added to their sequence, so the sibling sort puts them after
     * ordinary members with smaller sequences; seq 3 becomes 1000003.
     */
    private TreeNode buildTreeNode(Member member, ShowTypeEnum showType) {
        int seq = member.getSeq();
        if (member.isAnalyzeMember()) {
            seq += 1000000;
        }
        return buildTreeNode(member.getId(), member.getNumber(), member.getName(), seq, showType);
    }

    /**
     * The node id is the numeric id as a string, which moveRight and the tree search parse back
     * with Long.valueOf. The sequence stored as data serves only the sort in initLeftTree.
     */
    private TreeNode buildTreeNode(Long id, String number, String name, int seq, ShowTypeEnum showType) {
        TreeNode treeNode = new TreeNode();
        treeNode.setText(CommonServiceHelper.buildShowText(number, name, showType));
        treeNode.setId(String.valueOf(id));
        treeNode.setData(seq);
        return treeNode;
    }

    /**
     * Reads the slot index from the last character of a control or field key: "searchleftnext3"
     * gives 3 and "membertype0" gives 0. Only one digit is read, which covers slots 0 to 5. A key
     * that does not end in a digit gives 0.
     */
    private int getDimIndexByItemKey(String itemKey) {
        int index = 0;
        if (itemKey != null && itemKey.length() > 0) {
            char c = itemKey.charAt(itemKey.length() - 1);
            if (c <= '9' && c >= '0') {
                index = c - '0';
            }
        }
        return index;
    }

    /**
     * Returns null for a slot that holds no dimension.
     */
    private String getDimByIndex(int itemIndex) {
        BasedataPojo dimObj = this.getOrCacheDimInfo(null).get(itemIndex);
        return dimObj == null ? null : dimObj.getNumber();
    }

    private int getIndexByDimNum(String dimNum) {
        return 0;
    }


    /**
     * Falls back to 0L when the business model parameter is absent, so callers get a Long and
     * never null.
     */
    public Long getBizModelId() {
        Long bizModelId = (Long) this.getFormCustomParam("KEY_BUSMODEL_ID");
        if (bizModelId == null) {
            return 0L;
        }
        return bizModelId;
    }

    @Override
    public Long getModelId() {
        return (Long) this.getFormCustomParam("KEY_MODEL_ID");
    }


    /**
     * Puts each cached dimension at the array index equal to its slot. This relies on the slots
     * being numbered 0 to n-1 with no gaps, as initDimInfo produces them.
     */
    public BasedataPojo[] getDimInfoArray() {
        Map<Integer, BasedataPojo> dimInfo = getOrCacheDimInfo(null);
        BasedataPojo[] dimInfoArray = new BasedataPojo[dimInfo.size()];
        dimInfo.forEach((index, dimObj) -> {
            dimInfoArray[index] = dimObj;
        });
        return dimInfoArray;
    }

    /**
     * Called with null, it reads the field if it is set, otherwise the page cache entry decoded
     * from Base64, otherwise a new empty map. Called with a map, it replaces the field and writes
     * the map to the page cache, so later reads of the page find the same slots.
     */
    public Map<Integer, BasedataPojo> getOrCacheDimInfo(Map<Integer, BasedataPojo> dimIndexMap) {
        if (dimIndexMap == null) {
            if (this.dimIndexMap == null) {
                String cacheStr = this.getPageCache().get("dimIndexMap");
                if (isEmpty(cacheStr)) {
                    this.dimIndexMap = new HashMap<>(16);
                } else {
                    this.dimIndexMap = (Map<Integer, BasedataPojo>) SerializationUtils.deSerializeFromBase64(cacheStr);
                }
            }
        } else {
            this.dimIndexMap = dimIndexMap;
            this.getPageCache().put("dimIndexMap", SerializationUtils.serializeToBase64(dimIndexMap));
        }
        return this.dimIndexMap;
    }

    /**
     * Reads the flag from the form parameters on each call. addVrMemberNode skips virtual members
     * when it is false.
     */
    private boolean showVrMember() {
        return (boolean) this.getFormCustomParam("mutildimf7_showVr");
    }


    /**
     * Handles Enter in a search box. A left search box, whose key ends in its slot digit, searches
     * that slot's tree; the right search box searches the grid. Empty text shows a tip and leaves
     * any earlier hits in place.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        Control control = ((Control) searchEnterEvent.getSource());
        String treeKey = control.getKey();
        String text = searchEnterEvent.getText();
        if (isEmpty(text)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u8f93\u5165\u8981\u641c\u7d22\u7684\u5185\u5bb9", "MultiDimMemberF7Plugin_9", "epm-eb-formplugin"));
            return;
        }
        if (treeKey.startsWith(T_searchKey)) {
            searchMemberTree(text, getDimIndexByItemKey(treeKey));
        } else if (treeKey.startsWith(M_searchKey)) {
            searchEntry(text);
        }
    }

    //搜索左树
    private void searchMemberTree(String text, int dimSeq) {
        // Collects the ids of the cached nodes whose number, name or either (depending on the left
        // show type) contains the text. Member trees look nodes up as members of the slot's
        // dimension, and property trees look them up as property values, so nodes that do not
        // resolve are never hits. With no cached tree the hit list stays empty.
        SimpleTreeNode treeInfo = getOrCacheTreeInfo(null, dimSeq);

        TreeSearchInfo searchInfo = new TreeSearchInfo();
        if (treeInfo != null) {
            ShowTypeEnum showType = this.getShowType(false);
            Long modelId = this.getModelId();
            if (isMemberTree(dimSeq)) {
                IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                String dimNum = getDimByIndex(dimSeq);
                treeInfo.iterate(memberNode -> {
                    Member member = modelCacheHelper.getMember(dimNum, Long.valueOf(memberNode.getId()));
                    if (member != null && match(member.getNumber(), member.getName(), showType, text)) {
                        searchInfo.getNodeIds().add(memberNode.getId());
                    }
                });
            } else {
                MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
                treeInfo.iterate(prop -> {
                    CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(Long.valueOf(prop.getId()));
                    if (propertyValue != null && match(propertyValue.getNumber(), propertyValue.getName(), showType, text)) {
                        searchInfo.getNodeIds().add(prop.getId());
                    }
                });
            }
        }

        // SearchType.ENT with alwaysCache true: the new hit list replaces the cached one even when
        // it is empty. After a search with no hits, the previous and next buttons therefore do not
        // step through an older search's hits.
        this.handleSearch(searchInfo, treeInfo, SearchType.ENT, dimSeq, true);
    }

    //处理树节点搜索变动 重新搜索+上下移动都用这个方法处理
    private void handleSearch(TreeSearchInfo searchInfo, SimpleTreeNode treeInfo, SearchType searchType, int dimSeq, boolean alwaysCache) {

        // Previous and next pass null for both arguments, so the hit list and the tree structure
        // come from the page cache. When nothing was cached, the empty-result tip is shown.
        if (searchInfo == null) {
            searchInfo = getOrCacheTreeSearchInfo(null, dimSeq);
        }

        if (treeInfo == null) {
            treeInfo = getOrCacheTreeInfo(null, dimSeq);
        }

        if (searchInfo == null || searchInfo.getNodeIds().isEmpty()) {
            this.getView().showTipNotification(searchType.getEmptyTip());
            if (alwaysCache) {
                getOrCacheTreeSearchInfo(searchInfo, dimSeq);
            }
            return;
        }

        // ENT takes the current hit. PRE and NEXT ask TreeSearchInfo to move its position back or
        // forward. A null target shows the search type's error tip and does not change the cache.
        String targetNodeId = null;
        if (searchType == SearchType.ENT) {
            targetNodeId = searchInfo.getCurrentId();
        } else if (searchType == SearchType.PRE) {
            targetNodeId = searchInfo.getNodeId(true);
        } else if (searchType == SearchType.NEXT) {
            targetNodeId = searchInfo.getNodeId(false);
        }

        if (targetNodeId == null) {
            getView().showTipNotification(searchType.getErrorTip());
            return;
        }

        if (treeInfo != null) {
            TreeView treeView = ((TreeView) this.getControl(T_memberTreeKey + dimSeq));
            // Every ancestor of the target is expanded first so that the focused node is visible.
            // The search info is then cached again, so the next step starts from the new position.
            List<String> allParentNode = treeInfo.getAllAncestry(targetNodeId, false);
            for (String nodeId : allParentNode) {
                treeView.expand(nodeId);
            }
            TreeNode targetNode = new TreeNode();
            targetNode.setId(targetNodeId);
            treeView.focusNode(targetNode);
            //cache
            getOrCacheTreeSearchInfo(searchInfo, dimSeq);
        }
    }

    //处理右侧明细列表搜索变动
    private void handleEntrySearch(EntrySearchInfo entrySearchInfo, SearchType searchType, boolean alwaysCache) {
        // Works like handleSearch, but for the grid: the hit list holds row indexes, the target
        // row is selected, and the moved position is written back so the next step continues from
        // it.
        if (entrySearchInfo == null) {
            entrySearchInfo = getOrCacheEntrySearchInfo(null, false);
        }

        if (entrySearchInfo == null || entrySearchInfo.getRowsIndex().isEmpty()) {
            this.getView().showTipNotification(searchType.getEmptyTip());
            if (alwaysCache) {
                this.getOrCacheEntrySearchInfo(entrySearchInfo, false);
            }
            return;
        }

        Integer targetRow = null;
        if (searchType == SearchType.ENT) {
            targetRow = entrySearchInfo.getCurrentRow();
        } else if (searchType == SearchType.PRE) {
            targetRow = entrySearchInfo.upCurrentRowIndex(true);
        } else if (searchType == SearchType.NEXT) {
            targetRow = entrySearchInfo.upCurrentRowIndex(false);
        }

        if (targetRow == null) {
            getView().showTipNotification(searchType.getErrorTip());
            return;
        }
        EntryGrid entryGrid = getControl(M_entityKey);
        entryGrid.selectRows(targetRow.intValue());
        this.getOrCacheEntrySearchInfo(entrySearchInfo, false);
    }

    /**
     * A case-sensitive substring test chosen by show type. NUMBER checks only the number and NAME
     * only the name; any other type, including null, accepts a hit in either.
     */
    private boolean match(String number, String name, ShowTypeEnum showType, String text) {
        if (showType == ShowTypeEnum.NUMBER) {
            return number != null && number.contains(text);
        } else if (showType == ShowTypeEnum.NAME) {
            return name != null && name.contains(text);
        } else {
            return (name != null && name.contains(text)) || (number != null && number.contains(text));
        }
    }

    //处理树的展开、收缩
    private void handleTreeAction(int dimSeq, TreeActionType actionType) {
        // Expands or collapses, using the cached structure, every node with children inside the
        // subtree of one checked node. With nothing checked it does nothing. The walk returns true
        // at the first checked node that has children, so with several checked nodes only the
        // first one met is handled.
        TreeView treeView = ((TreeView) this.getControl(T_memberTreeKey + dimSeq));
        if (treeView == null) {
            return;
        }
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (checkedNodeIds.size() > 0) {
            switch (actionType) {
                case EXPALL:
                case CLOSEALL:
                    Set<String> nodeIds = new HashSet<String>(checkedNodeIds);
                    boolean close = actionType == TreeActionType.CLOSEALL;
                    SimpleTreeNode treeInfo = this.getOrCacheTreeInfo(null, dimSeq);
                    if (treeInfo != null) {
                        treeInfo.iterate(node -> {
                            if (nodeIds.contains(node.getId()) && node.getChild() != null) {
                                node.iterate(childNode -> {
                                    if (childNode.getChild() != null) {
                                        if (close) {
                                            treeView.collapse(childNode.getId());
                                        } else {
                                            treeView.expand(childNode.getId());
                                        }
                                    }
                                });
                                // 找到当前节点后，跳出循环
                                return true;
                            }
                            return false;
                        });
                    }
                    break;
                default:
            }
        }
    }


    /**
     * Row indexes are zero-based positions in the grid collection. A row is recorded once, at the
     * first dimension text that contains the search text. Only the displayed text is searched, so
     * matches follow the current right-hand show type.
     */
    private void searchEntry(String text) {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(M_entityKey);
        Map<Integer, BasedataPojo> dimInfo = getOrCacheDimInfo(null);
        int dimCount = dimInfo.size();

        EntrySearchInfo entrySearchInfo = new EntrySearchInfo();

        int rowIndex = 0;
        for (DynamicObject row : entryRows) {
            for (int dimSeq = 0; dimSeq < dimCount; dimSeq++) {
                String memberShowStr = row.getString(M_membTextKey + dimSeq);
                if (memberShowStr != null && memberShowStr.contains(text)) {
                    entrySearchInfo.getRowsIndex().add(rowIndex);
                    break;
                }
            }
            rowIndex++;
        }

        handleEntrySearch(entrySearchInfo, SearchType.ENT, true);
    }

    //树成员上一个
    private void searchMemberTreeUp(int dimSeq) {
        // Null arguments make handleSearch load the hit list and the tree from the cache. With
        // alwaysCache false, the cache is left unchanged when there are no hits.
        handleSearch(null, null, SearchType.PRE, dimSeq, false);
    }

    //树成员下一个
    private void searchMemberTreeDown(int dimSeq) {
        handleSearch(null, null, SearchType.NEXT, dimSeq, false);
    }

    //右侧列表搜索上一个
    private void searchEntryUp() {
        // The grid version of the tree stepping. It finds hits only after searchEntry has cached a
        // hit list and no later row change has removed it.
        handleEntrySearch(null, SearchType.PRE, false);
    }

    //右侧列表搜索下一个
    private void searchEntryDown() {
        handleEntrySearch(null, SearchType.NEXT, false);
    }


    /**
     * Writes when given an object and reads otherwise, with one JSON entry per slot. A read
     * returns null when the slot has no entry.
     */
    private TreeSearchInfo getOrCacheTreeSearchInfo(TreeSearchInfo treeSearchInfo, int dimSeq) {
        if (treeSearchInfo != null) {
            this.getPageCache().putBigObject("TreeSearchInfo" + dimSeq, SerializationUtils.toJsonString(treeSearchInfo));
        } else {
            String cacheStr = this.getPageCache().getBigObject("TreeSearchInfo" + dimSeq);
            if (notEmpty(cacheStr)) {
                treeSearchInfo = SerializationUtils.fromJsonString(cacheStr, TreeSearchInfo.class);
            }
        }
        return treeSearchInfo;
    }

    //清空所有明细表的缓存搜索数据
    private void clearAllEntrySearchInfo() {
        getOrCacheEntrySearchInfo(null, true);
    }

    /**
     * Three modes on one cache key: store a given object, remove the entry when clearAll is set,
     * or read the entry back and return null when it is absent. Removal is used whenever grid rows
     * are added, deleted or cleared.
     */
    private EntrySearchInfo getOrCacheEntrySearchInfo(EntrySearchInfo entrySearchInfo, boolean clearAll) {
        String cacheKey = "EntrySearchInfo";
        if (entrySearchInfo != null) {
            this.getPageCache().putBigObject(cacheKey, SerializationUtils.toJsonString(entrySearchInfo));
        } else {
            if (clearAll) {
                this.getPageCache().removeBigObject(cacheKey);
            } else {
                String cacheStr = this.getPageCache().getBigObject(cacheKey);
                if (notEmpty(cacheStr)) {
                    entrySearchInfo = SerializationUtils.fromJsonString(cacheStr, EntrySearchInfo.class);
                }
            }
        }
        return entrySearchInfo;
    }

    /**
     * True only when the slot's member-type field holds the Member index. A null or any other
     * value returns false.
     */
    private boolean isMemberTree(int dimSeq) {
        String type = (String) this.getValue(T_memberTypeKey + dimSeq, null);
        return RangeF7PropertyCataEnum.Member.getIndex().equals(type);
    }
}
