package kd.epm.eb.formplugin.task.process.pojo;

/**
 * 任务进度树的节点：子类保存自己的子节点
 */
public abstract class TreeNode {

    public abstract void addChildNode(TreeNode childNode);

    public abstract boolean hasChild();
}
