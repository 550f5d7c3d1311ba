package kd.epm.eb.common.tree.templatecatalog;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.tree.ITreeNode;

/**
 * 模板目录树的节点：目录（eb_templatecatalog）及其下级目录，data 为目录编码
 */
public class TemplateCataLogTree implements ITreeNode<String> {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String name;
    private final String number;
    private final TemplateCataLogTree parent;
    private final List<ITreeNode<String>> children = new ArrayList<>(8);

    protected TemplateCataLogTree(Long id, String name, String number, TemplateCataLogTree parent) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ITreeNode<String> getParent() {
        return parent;
    }

    @Override
    public List<ITreeNode<String>> getChildren() {
        return children;
    }

    @Override
    public String getData() {
        return number;
    }
}
