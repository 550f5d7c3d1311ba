package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 模型缓存的实现：首次使用时从体系（epm_model）、维度（epm_dimension）、各维度的成员实体（epm_dimension.membermodel）、
 * 维度视图（eb_dimensionview）与视图成员（eb_viewmember）、业务模型（eb_businessmodel）与数据集（eb_dataset）读出。
 */
public class ModelCacheHelper implements IModelCacheHelper {

    private static final Log log = LogFactory.getLog(ModelCacheHelper.class);

    private static final String MEMBER_FIELDS = "id,number,name,parent,longnumber,level,isleaf,dseq,disable,aggoprt";

    private final Long modelId;
    private Model model;
    private final Map<String, Dimension> dimensions = new LinkedHashMap<>(16);
    private final Map<Long, Dimension> dimensionsById = new HashMap<>(16);
    private final Map<Long, Dataset> datasets = new LinkedHashMap<>(4);
    /** 业务模型 id -> (维度 id -> 视图 id) */
    private final Map<Long, Map<Long, Long>> busModelViews = new HashMap<>(4);

    public ModelCacheHelper(Long modelId) {
        this.modelId = modelId == null ? 0L : modelId;
        load();
    }

    private QFilter[] modelFilter() {
        return new QFilter[]{new QFilter("model", "=", modelId)};
    }

    private void load() {
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id,number,name,reporttype",
                new QFilter[]{new QFilter("id", "=", modelId)});
        model = Model.of(modelObj);
        if (model == null) {
            log.info("ModelCacheHelper: model not found, id=" + modelId);
            return;
        }
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension",
                "id,number,name,shortnumber,dseq,membermodel,issysdimension,fieldmapped", modelFilter(), "dseq,id");
        for (DynamicObject row : dims) {
            Dimension dim = new Dimension(row.getLong("id"), row.getString("number"), row.getString("name"));
            dim.setShortNumber(row.getString("shortnumber"));
            dim.setSeq(row.getInt("dseq"));
            String memberModel = row.getString("membermodel");
            dim.setMemberModel(memberModel == null || memberModel.isEmpty()
                    ? SysDimensionEnum.getMemberTreemodelByNumber(dim.getNumber()) : memberModel);
            dim.setPreset(row.getBoolean("issysdimension"));
            dim.setFieldMapped(row.getString("fieldmapped"));
            dim.setModelId(modelId);
            dimensions.put(dim.getNumber(), dim);
            dimensionsById.put(dim.getId(), dim);
            loadMembers(dim);
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_customproperty", "dimension", modelFilter())) {
            Dimension dim = dimensionsById.get(row.getLong("dimension"));
            if (dim != null) {
                dim.setCustomProperty(true);
            }
        }
        loadViews();
        loadBusModels();
        loadDatasets();
    }

    private void loadMembers(Dimension dim) {
        String entity = dim.getMemberModel();
        if (entity == null || entity.trim().isEmpty()) {
            return;
        }
        String fields = MEMBER_FIELDS;
        switch (entity) {
            case "epm_accountmembertree":
                fields += ",dataset";
                break;
            case "epm_metricmembertree":
                fields += ",datatype";
                break;
            case "epm_changetypemembertree":
                fields += ",view";
                break;
            case "epm_entitymembertree":
                fields += ",simplename";
                break;
            default:
                break;
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("model", "=", modelId));
        if (!dim.isPreset() || "epm_userdefinedmembertree".equals(entity)) {
            filters.add(new QFilter("dimension", "=", dim.getId()));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, fields, filters.toArray(new QFilter[0]), "dseq,id");
        Map<Long, Long> parents = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            Member member = newMember(row);
            switch (entity) {
                case "epm_accountmembertree":
                    member.setDatasetId(row.getLong("dataset"));
                    break;
                case "epm_metricmembertree":
                    member.setDatatype(row.getString("datatype"));
                    break;
                case "epm_changetypemembertree":
                    member.setViewId(row.getLong("view"));
                    break;
                case "epm_entitymembertree":
                    member.setSimpleName(row.getString("simplename"));
                    break;
                default:
                    break;
            }
            dim.addMember(member);
            parents.put(member.getId(), member.getParentId());
        }
        for (Member member : dim.getAllMembers()) {
            Member parent = dim.getMember(parents.get(member.getId()));
            link(member, parent);
            if (parent == null) {
                dim.addRoot(member);
            }
        }
        for (Member root : dim.getRoots()) {
            finish(root, null);
        }
    }

    private static Member newMember(DynamicObject row) {
        Member member = new Member(row.getLong("id"), row.getString("number"), row.getString("name"));
        member.setParentId(row.getLong("parent"));
        member.setLongNumber(row.getString("longnumber"));
        member.setLevel(row.getInt("level"));
        member.setLeaf(row.get("isleaf") == null || row.getBoolean("isleaf"));
        member.setSeq(row.getInt("dseq"));
        member.setDisable(row.getBoolean("disable"));
        member.setAggOprt(row.getString("aggoprt"));
        return member;
    }

    private static void link(Member member, Member parent) {
        if (parent != null && parent != member) {
            member.setParent(parent);
            parent.addChild(member);
        } else {
            member.setParent(null);
            member.setParentId(0L);
            member.setParentNumber(null);
        }
    }

    /** 下级按顺序排好，补齐级次、长编码与是否明细 */
    private static void finish(Member member, Member parent) {
        if (member.getLevel() <= 0) {
            member.setLevel(parent == null ? 1 : parent.getLevel() + 1);
        }
        if (member.getLongNumber() == null || member.getLongNumber().isEmpty()) {
            member.setLongNumber(parent == null ? member.getNumber() : parent.getLongNumber() + "!" + member.getNumber());
        }
        List<Member> children = member.getChildren();
        Collections.sort(children);
        member.setLeaf(children.isEmpty());
        for (Member child : children) {
            finish(child, member);
        }
    }

    private void loadViews() {
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_dimensionview",
                "id,number,name,dimension,baseview,usage,source,longnumber", modelFilter(), "id");
        Map<Long, View> views = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            Dimension dim = dimensionsById.get(row.getLong("dimension"));
            if (dim == null) {
                continue;
            }
            View view = new View(row.getLong("id"), row.getString("number"), row.getString("name"));
            view.setDimensionId(dim.getId());
            view.setBaseViewId(row.getLong("baseview"));
            view.setUsage(row.getString("usage"));
            view.setSource(row.getString("source"));
            view.setLongNumber(row.getString("longnumber"));
            dim.addView(view);
            views.put(view.getId(), view);
        }
        if (views.isEmpty()) {
            return;
        }
        DynamicObjectCollection members = QueryServiceHelper.query("eb_viewmember",
                "id,number,name,parent,longnumber,level,isleaf,dseq,memberid,view,dimension,aggoprt", modelFilter(), "dseq,id");
        Map<Long, Map<Long, Member>> byViewMemberId = new HashMap<>(views.size());
        Map<Long, Long> parents = new HashMap<>(members.size());
        for (DynamicObject row : members) {
            View view = views.get(row.getLong("view"));
            if (view == null) {
                continue;
            }
            Dimension dim = dimensionsById.get(view.getDimensionId());
            long viewMemberId = row.getLong("id");
            long baseId = row.getLong("memberid");
            Member base = baseId == 0L ? null : dim.getMember(baseId);
            Member member = new Member(base == null ? viewMemberId : baseId, row.getString("number"), row.getString("name"));
            member.setDimension(dim);
            member.setViewId(view.getId());
            member.setLongNumber(row.getString("longnumber"));
            member.setLevel(row.getInt("level"));
            member.setSeq(row.getInt("dseq"));
            member.setAggOprt(row.getString("aggoprt"));
            member.setAnalyzeMember(base == null);
            if (base != null) {
                member.setDatasetId(base.getDatasetId());
                member.setDatatype(base.getDatatype());
                member.setSimpleName(base.getSimpleName());
                member.setDisable(base.isDisable());
                if (member.getAggOprt() == null) {
                    member.setAggOprt(base.getAggOprt());
                }
            }
            view.addMember(member);
            byViewMemberId.computeIfAbsent(view.getId(), k -> new HashMap<>(64)).put(viewMemberId, member);
            parents.put(viewMemberId, row.getLong("parent"));
        }
        for (Map.Entry<Long, Map<Long, Member>> e : byViewMemberId.entrySet()) {
            View view = views.get(e.getKey());
            Map<Long, Member> map = e.getValue();
            for (Map.Entry<Long, Member> me : map.entrySet()) {
                Member parent = map.get(parents.get(me.getKey()));
                link(me.getValue(), parent);
                if (parent == null) {
                    view.addRoot(me.getValue());
                }
            }
            for (Member root : view.getRoots()) {
                finish(root, null);
            }
        }
    }

    private void loadBusModels() {
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_businessmodel",
                "id,viewentry.dimension,viewentry.view", modelFilter(), null);
        for (DynamicObject row : rows) {
            Map<Long, Long> views = busModelViews.computeIfAbsent(row.getLong("id"), k -> new LinkedHashMap<>(16));
            long dimId = row.getLong("viewentry.dimension");
            if (dimId != 0L) {
                views.put(dimId, row.getLong("viewentry.view"));
            }
        }
    }

    private void loadDatasets() {
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_dataset",
                "id,number,name,businessmodel,entryentity.datasetdim", modelFilter(), "id");
        for (DynamicObject row : rows) {
            Long id = row.getLong("id");
            Dataset dataset = datasets.get(id);
            if (dataset == null) {
                dataset = new Dataset(id, row.getString("number"), row.getString("name"));
                dataset.setModelId(modelId);
                dataset.setBusinessModelId(row.getLong("businessmodel"));
                datasets.put(id, dataset);
            }
            Dimension dim = dimensionsById.get(row.getLong("entryentity.datasetdim"));
            if (dim != null) {
                dataset.addDimension(dim);
            }
        }
        for (Dataset dataset : datasets.values()) {
            dataset.addViewIds(getViewsByBusModel(dataset.getBusinessModelId()));
        }
    }

    private Dataset getDataset(Long datasetId) {
        return datasetId == null ? null : datasets.get(datasetId);
    }

    @Override
    public Long getModelId() {
        return modelId;
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public Dimension getDimension(String number) {
        return number == null ? null : dimensions.get(number);
    }

    @Override
    public Dimension getDimension(Long id) {
        return id == null ? null : dimensionsById.get(id);
    }

    @Override
    public List<Dimension> getDimensionList() {
        return new ArrayList<>(dimensions.values());
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        Dataset dataset = getDataset(datasetId);
        if (dataset == null || dataset.getDimensions().isEmpty()) {
            return getDimensionList();
        }
        return sorted(dataset.getDimensions().values());
    }

    private List<Dimension> sorted(Collection<Dimension> dims) {
        List<Dimension> list = new ArrayList<>(dims.size());
        for (Dimension dim : dimensions.values()) {
            if (dims.contains(dim)) {
                list.add(dim);
            }
        }
        return list;
    }

    @Override
    public List<Dimension> getDimensionListByBusModel(Long bizModelId) {
        Set<Dimension> dims = new LinkedHashSet<>(16);
        for (Dataset dataset : datasets.values()) {
            if (dataset.getBusinessModelId().equals(bizModelId)) {
                dims.addAll(dataset.getDimensions().values());
            }
        }
        Map<Long, Long> views = bizModelId == null ? null : busModelViews.get(bizModelId);
        if (views != null) {
            for (Long dimId : views.keySet()) {
                Dimension dim = dimensionsById.get(dimId);
                if (dim != null) {
                    dims.add(dim);
                }
            }
        }
        return dims.isEmpty() ? getDimensionList() : sorted(dims);
    }

    @Override
    public Map<String, Dimension> getDimensions() {
        return getDimensionMap();
    }

    @Override
    public Map<String, Dimension> getDimensionMap() {
        return new LinkedHashMap<>(dimensions);
    }

    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        Map<String, Dimension> map = new LinkedHashMap<>(16);
        for (Dimension dim : getDimensionList(datasetId)) {
            map.put(dim.getNumber(), dim);
        }
        return map;
    }

    @Override
    public Map<String, Dimension> getDimensionMap(String... numbers) {
        Map<String, Dimension> map = new LinkedHashMap<>(16);
        if (numbers != null) {
            for (String number : numbers) {
                Dimension dim = getDimension(number);
                if (dim != null) {
                    map.put(number, dim);
                }
            }
        }
        return map;
    }

    @Override
    public String[] getDimensionNums() {
        return dimensions.keySet().toArray(new String[0]);
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        return getDimensionMap(datasetId).keySet().toArray(new String[0]);
    }

    @Override
    public Member getMember(String dimNumber, Long id) {
        Dimension dim = getDimension(dimNumber);
        return dim == null ? null : dim.getMember(id);
    }

    @Override
    public Member getMember(String dimNumber, String number) {
        Dimension dim = getDimension(dimNumber);
        return dim == null ? null : dim.getMember(number);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String number) {
        Dimension dim = getDimension(dimNumber);
        return dim == null ? null : dim.getMember(viewId, number);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, Long id) {
        Dimension dim = getDimension(dimNumber);
        return dim == null ? null : dim.getMember(viewId, id);
    }

    @Override
    public List<Member> getMember(String dimNumber, String number, int range) {
        return getMember(dimNumber, null, number, range);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String number, int range) {
        return range(getMember(dimNumber, viewId, number), range);
    }

    @Override
    public List<Member> getMemberSort(String dimNumber, String number, int range) {
        return getMember(dimNumber, null, number, range);
    }

    @Override
    public List<Member> getMemberSort(String dimNumber, Long viewId, String number, int range) {
        return getMember(dimNumber, viewId, number, range);
    }

    /** 成员按范围展开，按成员树顺序 */
    static List<Member> range(Member member, int range) {
        List<Member> list = new ArrayList<>(16);
        if (member == null) {
            return list;
        }
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(range);
        if (rangeEnum == null) {
            rangeEnum = RangeEnum.ONLY;
        }
        switch (rangeEnum) {
            case DIRECTSUB_EXCLUDE:
                list.addAll(member.getChildren());
                break;
            case DIRECTSUB:
                list.add(member);
                list.addAll(member.getChildren());
                break;
            case ALL_EXCLUDE:
                descendants(member, list, false);
                break;
            case ALL:
                list.add(member);
                descendants(member, list, false);
                break;
            case ALL_DETAIL:
                descendants(member, list, true);
                break;
            case ALL_DETAIL_INCLUDE:
                if (member.isLeaf()) {
                    list.add(member);
                } else {
                    descendants(member, list, true);
                }
                break;
            default:
                list.add(member);
                break;
        }
        return list;
    }

    private static void descendants(Member member, List<Member> list, boolean onlyLeaf) {
        for (Member child : member.getChildren()) {
            if (!onlyLeaf || child.isLeaf()) {
                list.add(child);
            }
            descendants(child, list, onlyLeaf);
        }
    }

    @Override
    public List<Member> getMemberBetween(String dimNumber, String start, String end, boolean onlyLeaf) {
        List<Member> list = new ArrayList<>(16);
        Dimension dim = getDimension(dimNumber);
        if (dim == null) {
            return list;
        }
        List<Member> all = new ArrayList<>(64);
        for (Member root : dim.getRoots()) {
            all.add(root);
            descendants(root, all, false);
        }
        Member startMember = dim.getMember(start);
        Member endMember = dim.getMember(end);
        int from = -1;
        int to = -1;
        for (int i = 0; i < all.size(); i++) {
            Member m = all.get(i);
            boolean inStart = m == startMember || (startMember != null && m.isChildOf(startMember));
            boolean inEnd = m == endMember || (endMember != null && m.isChildOf(endMember));
            if (from < 0 && inStart) {
                from = i;
            }
            if (inEnd) {
                to = i;
            }
        }
        if (from < 0 || to < from) {
            return list;
        }
        for (Member m : all.subList(from, to + 1)) {
            if (!onlyLeaf || m.isLeaf()) {
                list.add(m);
            }
        }
        return list;
    }

    @Override
    public List<Member> getMembers(String dimNumber) {
        Dimension dim = getDimension(dimNumber);
        return dim == null ? new ArrayList<Member>(0) : dim.getAllMembers();
    }

    @Override
    public List<Member> getMembers(Long viewId, String dimNumber) {
        Dimension dim = getDimension(dimNumber);
        return dim == null ? new ArrayList<Member>(0) : dim.getAllMembers(viewId);
    }

    @Override
    public List<Member> getMembers(Long viewId, String dimNumber, boolean onlyLeaf) {
        List<Member> list = getMembers(viewId, dimNumber);
        if (onlyLeaf) {
            list.removeIf(m -> !m.isLeaf());
        }
        return list;
    }

    @Override
    public List<Member> getParents(Member member, boolean includeSelf) {
        List<Member> list = new ArrayList<>(8);
        if (member == null) {
            return list;
        }
        if (includeSelf) {
            list.add(member);
        }
        Member parent = member.getParent();
        while (parent != null && !list.contains(parent)) {
            list.add(parent);
            parent = parent.getParent();
        }
        return list;
    }

    @Override
    public List<Member> getParents(Long viewId, Member member, boolean includeSelf) {
        if (member == null) {
            return new ArrayList<>(0);
        }
        Dimension dim = member.getDimension();
        Member inView = dim == null ? null : dim.getMember(viewId, member.getId());
        return getParents(inView == null ? member : inView, includeSelf);
    }

    @Override
    public List<Member> getParentsByOrder(Long viewId, Member member, boolean includeSelf) {
        List<Member> list = getParents(viewId, member, false);
        Collections.reverse(list);
        if (includeSelf && member != null) {
            list.add(member);
        }
        return list;
    }

    @Override
    public List<Member> getChildren(Member member, boolean includeSelf) {
        List<Member> list = new ArrayList<>(16);
        if (member == null) {
            return list;
        }
        if (includeSelf) {
            list.add(member);
        }
        list.addAll(member.getChildren());
        return list;
    }

    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        Dataset dataset = getDataset(datasetId);
        return dataset == null ? 0L : dataset.getBusinessModelId();
    }

    @Override
    public Map<String, Long> getViewsByBusModel(Long bizModelId) {
        Map<String, Long> map = new LinkedHashMap<>(16);
        Map<Long, Long> views = bizModelId == null ? null : busModelViews.get(bizModelId);
        if (views != null) {
            for (Map.Entry<Long, Long> e : views.entrySet()) {
                Dimension dim = dimensionsById.get(e.getKey());
                if (dim != null && e.getValue() != null && e.getValue() != 0L) {
                    map.put(dim.getNumber(), e.getValue());
                }
            }
        }
        return map;
    }

    @Override
    public Map<String, Long> getViewsByBusModelIncludeBase(Long bizModelId) {
        Map<String, Long> map = getViewsByBusModel(bizModelId);
        for (Dimension dim : getDimensionListByBusModel(bizModelId)) {
            if (!map.containsKey(dim.getNumber()) && dim.getBaseViewId() != 0L) {
                map.put(dim.getNumber(), dim.getBaseViewId());
            }
        }
        return map;
    }

    @Override
    public Map<String, Long> getViewsByDataSet(Long datasetId) {
        Map<String, Long> map = getViewsByBusModel(getBusModelByDataSet(datasetId));
        Dataset dataset = getDataset(datasetId);
        if (dataset != null && !dataset.getDimensions().isEmpty()) {
            map.keySet().retainAll(dataset.getDimensions().keySet());
        }
        return map;
    }

    @Override
    public Map<String, Long> getViewsByDataSetIncludeBase(Long datasetId) {
        Map<String, Long> map = getViewsByDataSet(datasetId);
        for (Dimension dim : getDimensionList(datasetId)) {
            if (!map.containsKey(dim.getNumber()) && dim.getBaseViewId() != 0L) {
                map.put(dim.getNumber(), dim.getBaseViewId());
            }
        }
        return map;
    }

    @Override
    public Long getViewByBusModelAndDimNumber(Long bizModelId, String dimNumber) {
        return getViewsByBusModel(bizModelId).get(dimNumber);
    }

    @Override
    public Long getViewByDataSetAndDimNumber(Long datasetId, String dimNumber) {
        return getViewsByDataSet(datasetId).get(dimNumber);
    }

    @Override
    public Long getBaseViewIdOnDim(String dimNumber) {
        Dimension dim = getDimension(dimNumber);
        return dim == null ? 0L : dim.getBaseViewId();
    }
}
