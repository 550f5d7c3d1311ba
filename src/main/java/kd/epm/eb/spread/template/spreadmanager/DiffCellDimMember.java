package kd.epm.eb.spread.template.spreadmanager;

/**
 * 差异分析表格行（列）上的维度成员：是否叶子、钻取类型、缩进；同维度的上级行成员（parent）与钻取来源维度的成员（upperDimParent）
 */
public class DiffCellDimMember extends CellDimMember {

    private static final long serialVersionUID = 1L;

    private final boolean isleaf;
    private final int drill;
    private final int ti;
    private final DiffCellDimMember parent;
    private final DiffCellDimMember upperDimParent;

    public DiffCellDimMember(String dimNumber, String memNumber, boolean isleaf, int drill, int ti,
                             DiffCellDimMember parent, DiffCellDimMember upperDimParent) {
        super(dimNumber, memNumber, null);
        this.isleaf = isleaf;
        this.drill = drill;
        this.ti = ti;
        this.parent = parent;
        this.upperDimParent = upperDimParent;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public int getDrill() {
        return drill;
    }

    public int getTi() {
        return ti;
    }

    public DiffCellDimMember getParent() {
        return parent;
    }

    public DiffCellDimMember getUpperDimParent() {
        return upperDimParent;
    }
}
