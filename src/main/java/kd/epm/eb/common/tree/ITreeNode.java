package kd.epm.eb.common.tree;

import java.io.Serializable;
import java.util.List;

/**
 * 树节点：id、名称、上级与下级，data 为节点携带的业务对象。
 */
public interface ITreeNode<T> extends Serializable {

    Long getId();

    String getName();

    ITreeNode<T> getParent();

    List<ITreeNode<T>> getChildren();

    T getData();
}
