package kd.epm.eb.formplugin.memberf7;

import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.formplugin.memberf7.entity.SimpleTreeNode;

/**
 * 树控件的树（TreeNode）与只有 id 的树（SimpleTreeNode）互转：后者按维度成员或属性（值）及显示方式还原节点文字。
 */
public class SimpleTreeNodeUtil {

    private SimpleTreeNodeUtil() {
    }

    /** 多维度选择器各树的根（id 0，不显示内容） */
    public static TreeNode getRootNode() {
        TreeNode root = new TreeNode("", "0", "root");
        root.setDisabled(true);
        return root;
    }

    public static SimpleTreeNode buildTree(TreeNode node) {
        SimpleTreeNode simple = new SimpleTreeNode(node.getId());
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                simple.addChild(buildTree(child));
            }
        }
        return simple;
    }

    /**
     * source 为维度（Dimension，节点为成员）或属性缓存（MemberPropCache，节点为属性及属性值）；datasetMap 为动态科目树中
     * 按数据集分组的节点（id 为数据集 id）
     */
    public static TreeNode buildTree(SimpleTreeNode simple, Object source, Map<String, Dataset> datasetMap,
                                     ShowTypeEnum showType) {
        TreeNode node = "0".equals(simple.getId()) ? getRootNode() : toNode(simple.getId(), source, datasetMap, showType);
        if (simple.getChild() != null) {
            for (SimpleTreeNode child : simple.getChild()) {
                TreeNode childNode = buildTree(child, source, datasetMap, showType);
                childNode.setParentid(node.getId());
                node.addChild(childNode);
            }
        }
        return node;
    }

    private static TreeNode toNode(String id, Object source, Map<String, Dataset> datasetMap, ShowTypeEnum showType) {
        TreeNode node = new TreeNode("", id, id);
        if (datasetMap != null && datasetMap.containsKey(id)) {
            node.setText(datasetMap.get(id).getName());
            node.setDisabled(true);
        } else if (source instanceof Dimension) {
            Member member = ((Dimension) source).getMember(Long.valueOf(id));
            if (member != null) {
                node.setText(CommonServiceHelper.buildShowText(member.getNumber(), member.getName(), showType));
            }
        } else if (source instanceof MemberPropCache) {
            MemberPropCache cache = (MemberPropCache) source;
            CustomProperty prop = cache.getProperty(Long.valueOf(id));
            CustomPropertyValue value = cache.getPropertyValue(Long.valueOf(id));
            if (prop != null) {
                node.setText(CommonServiceHelper.buildShowText(prop.getNumber(), prop.getName(), showType));
                node.setDisabled(true);
            } else if (value != null) {
                node.setText(CommonServiceHelper.buildShowText(value.getNumber(), value.getName(), showType));
            }
        }
        return node;
    }
}
