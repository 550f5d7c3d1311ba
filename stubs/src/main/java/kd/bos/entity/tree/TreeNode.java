// Stand-in for the Cosmic platform's kd.bos.entity.tree.TreeNode: only what this product's plug-ins call.
package kd.bos.entity.tree;

public class TreeNode {}
