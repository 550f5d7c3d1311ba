package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 模型缓存中的维度（epm_dimension）：基准成员树与各视图的成员树。
 */
public class Dimension extends AbstractTree {

    private static final long serialVersionUID = 1L;

    /** 成员可以启用/禁用的维度 */
    public static final Set<String> DISABLE_DIMS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Metric.getNumber(),
            SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.InternalCompany.getNumber(), SysDimensionEnum.Project.getNumber())));

    private String shortNumber;
    private int seq;
    private String memberModel;
    private boolean preset;
    private Long modelId;
    private String fieldMapped;
    private boolean customProperty;
    private final Map<Long, View> views = new LinkedHashMap<>(4);

    public Dimension() {
    }

    public Dimension(Long id, String number, String name) {
        super(id, number, name);
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /** 成员实体编码，例如 epm_entitymembertree */
    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    /** 系统预置维度 */
    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getFieldMapped() {
        return fieldMapped;
    }

    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }

    /** 维度是否定义了自定义属性 */
    public boolean hasCustomProperty() {
        return customProperty;
    }

    void setCustomProperty(boolean customProperty) {
        this.customProperty = customProperty;
    }

    /** 不区分成员的编码：维度简码 + None */
    public String getNoneNumber() {
        return (shortNumber == null ? getNumber() : shortNumber) + "None";
    }

    @Override
    void addMember(Member member) {
        member.setDimension(this);
        super.addMember(member);
    }

    void addView(View view) {
        views.put(view.getId(), view);
    }

    /** 视图下的成员：视图为空、不存在或是基准视图时取基准成员 */
    public Member getMember(Long viewId, String number) {
        View view = getNotBaseView(viewId);
        return view == null ? getMember(number) : view.getMember(number);
    }

    public Member getMember(Long viewId, Long id) {
        View view = getNotBaseView(viewId);
        return view == null ? getMember(id) : view.getMember(id);
    }

    public List<Member> getMemberByIds(Collection<Long> ids) {
        List<Member> list = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null) {
            for (Long id : ids) {
                Member member = getMember(id);
                if (member != null) {
                    list.add(member);
                }
            }
        }

        return list;
    }

    /** 某视图下的全部成员 */
    public List<Member> getAllMembers(Long viewId) {
        View view = getNotBaseView(viewId);
        return view == null ? getAllMembers() : view.getAllMembers();
    }

    /** 数据集下的成员（科目按数据集划分，未指定数据集的成员各数据集共用） */
    public List<Member> getAllMembersByDataSetId(Long datasetId) {
        List<Member> all = getAllMembers();
        List<Member> list = new ArrayList<>(all.size());
        for (Member member : all) {
            Long ds = member.getDatasetId();
            if (datasetId == null || ds == null || ds == 0L || ds.equals(datasetId)) {
                list.add(member);
            }
        }

        return list;
    }

    public View getView(Long viewId) {
        return viewId == null ? null : views.get(viewId);
    }

    public View getBaseView() {
        for (View view : views.values()) {
            if (view.isBaseView()) {
                return view;
            }
        }

        return null;
    }

    public Long getBaseViewId() {
        View view = getBaseView();
        return view == null ? 0L : view.getId();
    }

    View getNotBaseView(Long viewId) {
        if (viewId == null || viewId == 0L) {
            return null;
        }

        View view = views.get(viewId);
        return view == null || view.isBaseView() || view.isEmpty() ? null : view;
    }

    /** 视图拆出来的虚拟成员；基准视图没有虚拟成员 */
    public List<Member> getVirtualMember(Long viewId) {
        View view = getNotBaseView(viewId);
        return view == null ? new ArrayList<Member>(0) : view.getVirtualMember(viewId);
    }

    /** 全部视图拆出来的虚拟成员 */
    public List<Member> getViewMember() {
        List<Member> list = new ArrayList<>(4);
        for (View view : views.values()) {
            list.addAll(view.getVirtualMember(view.getId()));
        }

        return list;
    }
}
