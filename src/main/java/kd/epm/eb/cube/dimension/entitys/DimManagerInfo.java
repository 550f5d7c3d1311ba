package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

/**
 * 维度管理界面当前操作的对象：体系、维度、成员与视图（可序列化后存入页面缓存，如剪切的成员）。
 */
public class DimManagerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private ModelInfo model;
    private DimensionInfo dimension;
    private MemberInfo member;
    private ViewInfo view;

    public DimManagerInfo() {
    }

    public DimManagerInfo(ModelInfo model, DimensionInfo dimension, MemberInfo member, ViewInfo view) {
        this.model = model;
        this.dimension = dimension;
        this.member = member;
        this.view = view;
    }

    public ModelInfo getModel() {
        return model;
    }

    public void setModel(ModelInfo model) {
        this.model = model;
    }

    public DimensionInfo getDimension() {
        return dimension;
    }

    public void setDimension(DimensionInfo dimension) {
        this.dimension = dimension;
    }

    public MemberInfo getMember() {
        return member;
    }

    public void setMember(MemberInfo member) {
        this.member = member;
    }

    public ViewInfo getView() {
        return view;
    }

    public void setView(ViewInfo view) {
        this.view = view;
    }

    public Long getModelId() {
        return model == null ? null : model.getId();
    }

    public Long getDimensionId() {
        return dimension == null ? null : dimension.getId();
    }

    public Long getMemberId() {
        return member == null || member.getId() == null ? 0L : member.getId();
    }

    /** 当前视图 id，没有视图时为 0 */
    public Long getViewId() {
        return view == null || view.getId() == null ? 0L : view.getId();
    }
}
