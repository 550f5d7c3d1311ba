package kd.epm.eb.common.cache;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 体系的模型缓存：体系、维度、成员树、视图、业务模型与数据集，按体系 id 缓存。
 */
public interface IModelCacheHelper {

    Long getModelId();

    Model getModelobj();

    Dimension getDimension(String number);

    Dimension getDimension(Long id);

    /** 全部维度，按维度顺序 */
    List<Dimension> getDimensionList();

    /** 数据集包含的维度，按维度顺序 */
    List<Dimension> getDimensionList(Long datasetId);

    /** 业务模型（其数据集）包含的维度，按维度顺序 */
    List<Dimension> getDimensionListByBusModel(Long bizModelId);

    /** 维度编码 -> 维度，按维度顺序 */
    Map<String, Dimension> getDimensions();

    Map<String, Dimension> getDimensionMap();

    Map<String, Dimension> getDimensionMap(Long datasetId);

    Map<String, Dimension> getDimensionMap(String... numbers);

    String[] getDimensionNums();

    String[] getDimensionNums(Long datasetId);

    Member getMember(String dimNumber, Long id);

    Member getMember(String dimNumber, String number);

    Member getMember(String dimNumber, Long viewId, String number);

    Member getMember(String dimNumber, Long viewId, Long id);

    /** 成员按范围（RangeEnum 的 index）展开的成员 */
    List<Member> getMember(String dimNumber, String number, int range);

    List<Member> getMember(String dimNumber, Long viewId, String number, int range);

    /** 成员按范围展开的成员，按成员树顺序 */
    List<Member> getMemberSort(String dimNumber, String number, int range);

    List<Member> getMemberSort(String dimNumber, Long viewId, String number, int range);

    /** 从 start 到 end（含）的成员，按成员树顺序 */
    List<Member> getMemberBetween(String dimNumber, String start, String end, boolean onlyLeaf);

    List<Member> getMembers(String dimNumber);

    List<Member> getMembers(Long viewId, String dimNumber);

    /** 视图下的成员；onlyLeaf 时只取明细成员 */
    List<Member> getMembers(Long viewId, String dimNumber, boolean onlyLeaf);

    /** 上级成员，从直接上级到根；includeSelf 时本成员在最前 */
    List<Member> getParents(Member member, boolean includeSelf);

    List<Member> getParents(Long viewId, Member member, boolean includeSelf);

    /** 上级成员，从根到直接上级；includeSelf 时本成员在最后 */
    List<Member> getParentsByOrder(Long viewId, Member member, boolean includeSelf);

    /** 直接下级；includeSelf 时本成员在最前 */
    List<Member> getChildren(Member member, boolean includeSelf);

    Long getBusModelByDataSet(Long datasetId);

    /** 业务模型上设置了视图的维度：维度编码 -> 视图 id */
    Map<String, Long> getViewsByBusModel(Long bizModelId);

    /** 同上，未设视图的维度取基准视图 */
    Map<String, Long> getViewsByBusModelIncludeBase(Long bizModelId);

    Map<String, Long> getViewsByDataSet(Long datasetId);

    Map<String, Long> getViewsByDataSetIncludeBase(Long datasetId);

    Long getViewByBusModelAndDimNumber(Long bizModelId, String dimNumber);

    Long getViewByDataSetAndDimNumber(Long datasetId, String dimNumber);

    Long getBaseViewIdOnDim(String dimNumber);
}
