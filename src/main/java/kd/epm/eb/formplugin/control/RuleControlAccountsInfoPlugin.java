/*
 * Shows a tree of account members for the model passed in the form parameter "modelId", keeping
 * only branches that lead to an id listed in the "accountIds" parameter. getLeftRoot queries
 * epm_accountmembertree, and getMemberList groups the rows by parent id, leaving out ids in the
 * set from DimMembPermHelper.getReadPermMembIds. setEntryNode then builds the TreeNode hierarchy
 * recursively, and dealTree prunes it. The result is shown in "treeleft" and stored as JSON under
 * page-cache key "treeNodeleft". Expand-all and collapse-all read that key, and the
 * CommonServiceHelper search calls receive it too.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class RuleControlAccountsInfoPlugin extends AbstractFormPlugin {
	
	private static final String treeKey = "treeleft";
	private static final String treeNodeKey = "treeNodeleft";
	/**
	 * Filled lazily from the "accountIds" parameter on first use. While the parameter is missing
	 * or empty, the list stays empty and is looked up again on every call.
	 */
	private List<String> rightTreeCheckedNodeIds = new ArrayList<>(16);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "allexpand", "allshrink", "buttonreflesh", "searchbefore", "searchnext" });
		// Pressing Enter in the "searchapleft" box runs searchTreeNodes with the typed text.
		Search sl = (Search) (Object) this.getControl("searchapleft");
		sl.addEnterListener(new SearchEnterListener() {
			
			@Override
			public void search(SearchEnterEvent event) {
				RuleControlAccountsInfoPlugin.this.searchTreeNodes(event.getText()); 
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		this.initLeftTree();

	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		
		String actionKey = ((Control) evt.getSource()).getKey();
		
		if (actionKey.equals("allexpand")) {
			this.spreadAll();
		} else if (actionKey.equals("allshrink")) {
			this.collapseAll();
		} else if (actionKey.equals("buttonreflesh")) {
			// Refresh calls the search helper with empty text, ignoring its result, and then
			// rebuilds the whole tree from the database.
			CommonServiceHelper.searchTreeNode(this.getPageCache(), (TreeView) this.getControl("treeNodeleft"), "treeNodeleft", ""); 
			this.initLeftTree();
		} else if (actionKey.equals("searchbefore")) { 
			this.searchBefore();
		} else if (actionKey.equals("searchnext")) { 
			this.searchNext();
		}
	}

	/**
	 * Build, prune, display, cache: pruning must come before caching so expand and collapse reload
	 * the pruned tree. The JSON is written before the root and its descendants are marked opened.
	 */
	private void initLeftTree() {
		TreeView leftTree = (TreeView) this.getControl(treeKey);
		TreeNode root = getLeftRoot();
		dealTree(root);
		leftTree.deleteAllNodes();
		leftTree.addNode(root);
		this.cacheLeftRoot(root);
		
		if(root.getChildren() != null){
			root.setIsOpened(true);
			this.spreadChild(root);
		}
	}
	
	private void searchTreeNodes(String SearchInfo){
		IPageCache pageCache = this.getPageCache();
		TreeView leftTreeView = (TreeView) this.getControl("treeleft");
		
		// Result code 1 prompts the user to enter text and press Enter, and code 2 reports no
		// matching data; any other code shows nothing.
		int result = CommonServiceHelper.searchTreeNode(pageCache, leftTreeView , "treeNodeleft", SearchInfo);
		
		if (result == 1)  {
			this.getView().showTipNotification(ResManager.loadKDString("请输入内容并按回车键进行搜索","RuleControlAccountsInfoPlugin_0","epm-eb-formplugin",new Object[0]));
		} else if (result == 2) {
			this.getView().showTipNotification(ResManager.loadKDString("没有响应数据","RuleControlAccountsInfoPlugin_1","epm-eb-formplugin",new Object[0]));
		}
	}

	private Object getInfoFromFormParam(String key){
		FormShowParameter formParam = this.getView().getFormShowParameter();
		return formParam.getCustomParam(key);
	}
	
	private TreeNode getLeftRoot() {
		TreeNode membertree = new TreeNode();
		// 构建入口节点
		String modelID = String.valueOf(getInfoFromFormParam("modelId"));

		// The "modelId" parameter goes through String.valueOf, so a missing parameter becomes the
		// text "null" and Long.parseLong throws.
		QFilter qModel = new QFilter("model", "=", Long.parseLong(modelID));

		List<Map<String, Object>> accounts = null;
		DataSet ds = QueryServiceHelper.queryDataSet("getLeftRoot", "epm_accountmembertree", "id,number,name,parent", qModel.toArray(), "parent");

		try {
			accounts = CommonServiceHelper.transDataSet(ds);
		} finally {
			if (ds != null){
				ds.close();
			}
		}
		
		// The query is ordered by "parent", and the first row becomes the root; it is then removed
		// so it is not added again as a child. An empty result makes get(0) throw.
		String rootID = String.valueOf(accounts.get(0).get("id"));
		membertree.setId(rootID);
		membertree.setText(accounts.get(0).get("number") + " " + accounts.get(0).get("name"));
		accounts.remove(0);

		// 没权限的科目
		Set<Long> noPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Account.getNumber(),Long.parseLong(modelID), 0L, false);

		Map<String, List<Map<String, String>>> memberList = getMemberList(accounts, noPermMembIds, rootID);

		setEntryNode(membertree, memberList, rootID);

		return membertree;
	}

	/**
	 * Groups permitted members under their parent id. A member whose parent is in the excluded set
	 * is attached to rootId instead; for example, account 30 under excluded parent 20 ends up
	 * under the root. Node text is number, two newlines, then name.
	 */
	private Map<String, List<Map<String, String>>> getMemberList(List<Map<String, Object>> dcs, Set<Long> noPermMembId, String rootId) {
		Map<String, List<Map<String, String>>> menberList = Maps.newHashMap();
		
		if (noPermMembId == null)
			noPermMembId = new HashSet<>(16);

		if (dcs != null && dcs.size() > 0) {
			String pid = null;

			for (Map<String, Object> task : dcs) {
				String id = String.valueOf(task.get("id"));
				if(noPermMembId.contains(Long.valueOf(id))) continue;
				Map<String, String> memberMap = new HashMap<String, String>();
				memberMap.put("id", task.get("id").toString());
				memberMap.put("number", String.valueOf(task.get("number")));
				memberMap.put("name", task.get("number") + "\n\n" + task.get("name"));
				pid = String.valueOf(task.get("parent"));
				if (noPermMembId.contains(Long.valueOf(pid))){
					pid= rootId;
				}
				memberMap.put("parentid", pid);
				menberList.computeIfAbsent(pid, f -> Lists.newArrayList()).add(memberMap);
			}
		}

		return menberList;
	}

	/**
	 * For each member grouped under headId, it builds a node, marks its data map with "isNew" =
	 * "1", fills its subtree by recursing with its own id, and appends it to root's children. A
	 * headId with no group leaves root unchanged.
	 */
	private TreeNode setEntryNode(TreeNode root, Map<String, List<Map<String, String>>> rootNodeList, String headId) {
		if (rootNodeList.get(headId) == null) // 没有维度成员
			return root;

		Iterator<Map<String, String>> iter = rootNodeList.get(headId).iterator();

		while (iter.hasNext()) {
			Map<String, String> map = iter.next();
			if (map.get("parentid").equals(headId)) {
				TreeNode entry = new TreeNode();
				entry.setParentid(headId);
				entry.setId(map.get("id"));
				entry.setText(map.get("name"));

				String entryHeadId = map.get("id");

				map.put("isNew", "1");
				entry.setData(map);

				setEntryNode(entry, rootNodeList, entryHeadId);

				List<TreeNode> children = root.getChildren();

				if (children == null) {
					children = new ArrayList<TreeNode>();
					root.setChildren(children);
				}

				children.add(entry);
			}
		}

		return root;
	}

	/**
	 * Returns whether the subtree must stay. A leaf stays only if its id is in the checked list.
	 * An inner node drops every child whose subtree returns false; if none remain, its children
	 * become null and it stays only if itself checked, but if any remain it stays. For example, a
	 * root with checked leaf A and unchecked leaf B keeps A and drops B. The root's own result is
	 * ignored, so the root is always shown.
	 */
	private boolean dealTree(TreeNode node) {

		boolean haveCheck = true;

		List<TreeNode> childs = node.getChildren();
		boolean isCheck = checkNodeOfLeftIsChecked(node);

		if (childs == null) {
			haveCheck = isCheck;
		} else {
			ListIterator<TreeNode> iterator = childs.listIterator();
			while (iterator.hasNext()) {
				TreeNode childNode = (TreeNode) iterator.next();
				if (!dealTree(childNode)) {
					iterator.remove();
				}
			}
			if (childs.size() == 0) {
				node.setChildren(null);
				haveCheck = isCheck;
			}
		}

		return haveCheck;
	}
	
	@SuppressWarnings("unchecked")
	private List<String> getRightCheckNodeIds() {
		if (this.rightTreeCheckedNodeIds.isEmpty()) {
			Object ids = this.getInfoFromFormParam("accountIds");
			if (ids != null)
				this.rightTreeCheckedNodeIds = (List<String>) ids;
		}
		
		return this.rightTreeCheckedNodeIds;
	}
	
	private boolean checkNodeOfLeftIsChecked(TreeNode node) {
		
		String nodeId = node.getId();
		
		List<String> checkIds = this.getRightCheckNodeIds();
		
		return checkIds.contains(nodeId);
	}
	
	/**
	 * Rebuilds "treeleft" from the cached tree with every nested node that has children closed.
	 * The root's own flag is left as stored, and the collapsed tree is not written back to the
	 * cache.
	 */
	@SuppressWarnings("rawtypes")
	private void collapseAll() {
		
		TreeNode leftRoot = this.getCacheLeftRoot();
		if(leftRoot == null) return;
		if(leftRoot.getChildren() != null){
		    this.collapseChild(leftRoot);
		}
		
		TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
		treeleft.deleteAllNodes();
		treeleft.addNode(leftRoot);
		
	}
	
	@SuppressWarnings("rawtypes")
	private void spreadAll() {
		
		TreeNode leftRoot = this.getCacheLeftRoot();
		if(leftRoot == null) return;
		// The root is opened only when it has children, because spreadChild iterates getChildren
		// without a null check.
		if(leftRoot.getChildren() != null){
			leftRoot.setIsOpened(true);
		    this.spreadChild(leftRoot);
		}
		
		TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
		treeleft.deleteAllNodes();
		treeleft.addNode(leftRoot);
		
	}
	
	/**
	 * Opens every descendant that has children, depth first; leaves keep their flag.
	 */
	private void spreadChild(TreeNode leftRoot){
		leftRoot.getChildren().forEach(new Consumer<TreeNode>(){

			@Override
			public void accept(TreeNode t) {
				if(t.getChildren() != null){
					t.setIsOpened(true);
					spreadChild(t);
				}
			}
			
		});
	}
	
	/**
	 * Returns null while "treeNodeleft" is empty, for example before initLeftTree has cached a
	 * tree, and the expand and collapse actions then do nothing.
	 */
	private TreeNode getCacheLeftRoot() {
		if (StringUtils.isNotEmpty(this.getPageCache().get("treeNodeleft"))) {
			TreeNode leftRoot = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get("treeNodeleft"), TreeNode.class);
			return leftRoot;
		}
		return null;
	}
	
	private void cacheLeftRoot(TreeNode rootleft){
		this.getPageCache().put("treeNodeleft", SerializationUtils.toJsonString(rootleft));
	}
	
	private void collapseChild(TreeNode leftRoot){
		leftRoot.getChildren().forEach(new Consumer<TreeNode>(){

			@Override
			public void accept(TreeNode t) {
				if(t.getChildren() != null){
					t.setIsOpened(false);
					collapseChild(t);
				}
			}
			
		});
	}
	
	private void searchNext() {
		TreeView leftTreeView = (TreeView) this.getControl("treeleft");
		// Passing false moves to the next match. Code 1 prompts for search text, and code 2 means
		// the current match is already the last.
		int result = CommonServiceHelper.nextOrBeforeMatchNode(this.getPageCache(), leftTreeView, "treeNodeleft", false);
		
		if (result == 1)  {
			this.getView().showTipNotification(ResManager.loadKDString("请输入内容并按回车键进行搜索","RuleControlAccountsInfoPlugin_0","epm-eb-formplugin",new Object[0]));
		} else if (result == 2) {
			this.getView().showTipNotification(ResManager.loadKDString("当前已经是最后一条数据。","RuleControlAccountsInfoPlugin_3","epm-eb-formplugin",new Object[0]));
		}
	}

	private void searchBefore() {
		TreeView leftTreeView = (TreeView) this.getControl("treeleft");
		// Passing true moves to the previous match. Code 2 here means the current match is already
		// the first.
		int result = CommonServiceHelper.nextOrBeforeMatchNode(this.getPageCache(), leftTreeView, "treeNodeleft", true);
		
		if (result == 1)  {
			this.getView().showTipNotification(ResManager.loadKDString("请输入内容并按回车键进行搜索","RuleControlAccountsInfoPlugin_0","epm-eb-formplugin",new Object[0]));
		} else if (result == 2) {
			this.getView().showTipNotification(ResManager.loadKDString("当前已经是第一条数据。","RuleControlAccountsInfoPlugin_4","epm-eb-formplugin",new Object[0]));
		}
	}
}
