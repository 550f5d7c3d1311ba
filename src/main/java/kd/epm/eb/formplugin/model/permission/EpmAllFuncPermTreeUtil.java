/*
 * Builds the EPM version of the "all functions" permission tree on a TreeView by extending the
 * platform tree utility. The tree loads lazily: queryTreeNodeChildren reads the suffix of the
 * expanded node id and adds app, entity or permission-item children. Entity children come from
 * entity designs joined with the page-cached entity-to-app map. They are then filtered by
 * page-cache form lists, blacklists and gray form configs, and laid out in menu order, with the
 * remaining nodes sorted by text. For the app whose number matches ApplicationTypeEnum.EB, both
 * entity loading and search results are split by NewEbAppUtil.isNewEbPage. That split follows the
 * selected model's report type or the role-page flags set by the constructors.
 */
package kd.epm.eb.formplugin.model.permission;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.NewEbAppUtil;

/**
 * 描述：EPM 扩展 获取权限分配页， 权限类型为“全部功能”
 * 1、获取菜单树数据 （继承*）
 * 2、获取选中的菜单列表 （继承*）
 */
public class EpmAllFuncPermTreeUtil extends AllFuncPermTreeUtil {

	/**
	 * Null or 0 means no model is selected; addEpmEntityNodes then falls back to the role-page
	 * flags.
	 */
	private Long selModelId =0L; //选中的体系ID号


	private TreeView treeView = null;
	private IPageCache pageCache = null;
	private String dimension = null;

	/**
	 * Only read when isRolePage is true: then isNewEb alone decides which kind of EB page is
	 * shown, in entity loading, in addEntityNode and in getCurModelType.
	 */
	private Boolean isRolePage=false; //是否为角色分配页
	private Boolean isNewEb =false; //是否为新填报

    /**
     * Passed as the last TreeNode constructor argument of every entity node built here, including
     * gray ones.
     */
    private Boolean ifShowPermItemNode = true;


	/**
	 * 初始化工具类
	 * @param pTreeView
	 * @param pAppNum
	 * @param pDimension
	 */
	public EpmAllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension) {
	    // Delegates with ifShowPermItemNode set to true.
	    this(pTreeView,pAppNum,pDimension,true);
	}

    /**
     * 初始化工具类
     * @param pTreeView
     * @param pAppNum
     * @param pDimension
     */
    public EpmAllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension,Boolean ifShowPermItemNode) {
        super(pTreeView,pAppNum,pDimension,ifShowPermItemNode);
        treeView = pTreeView;
        // The view's page cache supplies the form lists, isShowNum, entAppMap and the assigned
        // user id that later steps read.
        pageCache = pTreeView.getView().getPageCache();
        // The dimension resolves to the first suitable dimension type, or DIM_ORG when pDimension
        // is null or yields no types; it is only consumed by ifCtrlAndMatchDim during entity
        // loading.
        if(pDimension==null) { //默认部门维度
            dimension = "DIM_ORG";
        }else{
            String[] suitableDimType = PermCommonUtil.getSuitableDimType(pDimension);
            if((suitableDimType!=null) && (suitableDimType.length > 0)) {
                dimension=suitableDimType[0];
            }else {
                dimension = "DIM_ORG";
            }
        }
        // The parent receives the flag too, but entity nodes built in this class read this field.
        this.ifShowPermItemNode =ifShowPermItemNode;
    }
	/**
	 * 初始化工具类
	 * @param pTreeView
	 * @param pAppNum
	 * @param pDimension
	 */
	public EpmAllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, Long curSelModelId) {
		// Goes through the three-argument constructor, so ifShowPermItemNode stays true.
		this(pTreeView,pAppNum,pDimension);
		this.selModelId = curSelModelId;
	}

    /**
     * 初始化工具类
     * @param pTreeView
     * @param pAppNum
     * @param pDimension
     */
    public EpmAllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, Long curSelModelId,boolean ifShowPermItemNode) {
        this(pTreeView,pAppNum,pDimension,ifShowPermItemNode);
        this.selModelId = curSelModelId;
        this.ifShowPermItemNode = ifShowPermItemNode;
    }

	/**
	 * 初始化工具类（新表报/全部功能权限分配专用）
	 * @param pTreeView
	 * @param pAppNum
	 * @param pDimension
	 */
	public EpmAllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension,Boolean isRolePage, Boolean isNewEb) {
		// Leaves selModelId at 0, so entity loading takes the role-page branch.
		this(pTreeView,pAppNum,pDimension);
		this.isRolePage = isRolePage;
		this.isNewEb = isNewEb;
	}

    /**
     * 初始化工具类（新表报/全部功能权限分配专用）
     * @param pTreeView
     * @param pAppNum
     * @param pDimension
     */
    public EpmAllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension,Boolean isRolePage, Boolean isNewEb,Boolean ifShowPermItemNode) {
        this(pTreeView,pAppNum,pDimension,ifShowPermItemNode);
        this.isRolePage = isRolePage;
        this.isNewEb = isNewEb;
    }

	/**  获取指定父级节点的子节点列表- 扩展自父类*/
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		// Expanding a node without an explicit request never checks the new children.
		this.queryTreeNodeChildren(e, false);
	}

	/** 获取指定父级节点的子节点列表- 扩展自父类*/
	public void queryTreeNodeChildren(TreeNodeEvent e, boolean needCheckNode) {
		// Ids are expected to carry a '#' suffix. The text before the first '#' is the parent key:
		// for example, "123#app" gives "123" and loads entity nodes for app 123. The tests run in
		// the order #cloud, #app, #entity, and ids matching none of them add nothing.
		if(e.getNodeId()!=null) {
			String nodeId =e.getNodeId().toString();
			String parentId = nodeId.substring(0, nodeId.indexOf('#'));
			if(nodeId.indexOf("#cloud")>0) {
				addAppNode(parentId, null);
			}else if(nodeId.indexOf("#app")>0) { //到此分支类中重写
			    //重写成获取模型中的实体
				addEpmEntityNodes(parentId,needCheckNode);//到此分支类中重写
            }else if(nodeId.indexOf("#entity")>0) { //权限项
				addPermItemNode(parentId);
			}
		}


	}
	/**
	 * With a selected model on the EB app and a report type equal to the BG or EB index, the
	 * new/old split follows the report type (BG index means new pages). Any other selected model
	 * gets the inherited entity loading. Without a model, role pages split by isNewEb, and other
	 * pages pass null, which disables the split.
	 */
	private void addEpmEntityNodes(String appId,boolean needCheckNode) {
		String appNumber = AppMetadataCache.getAppNumberById(appId);
		if (selModelId != null && selModelId != 0) {
			DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(selModelId, "epm_model",
					"reporttype");
			if (ApplicationTypeEnum.EB.getAppnum().equals(appNumber) && modelObj != null
					&& (ApplicationTypeEnum.BG.getIndex().equals(modelObj.getString("reporttype"))
							|| ApplicationTypeEnum.EB.getIndex().equals(modelObj.getString("reporttype")))) {
				// 填报需区分传统和新表报
                //处理新老表报树
				boolean showNewEbForm = ApplicationTypeEnum.BG.getIndex().equals(modelObj.getString("reporttype"));
				addEpmEntityNode(appId, showNewEbForm,needCheckNode);
			} else {
				addEntityNode(appId);
			}
		} else {
			addEpmEntityNode(appId, isRolePage ? isNewEb : null,needCheckNode);
		}
	}



	/**
	 * 对填报新表报的分类
	 */
	@Override
	public void addEntityNode(String appId, Object[] customParam) {
		// On role pages the EB app is routed to this class's builder with isNewEb and no checking;
		// every other case keeps the parent behaviour.
		String appNumber = AppMetadataCache.getAppNumberById(appId);
		if (isRolePage && ApplicationTypeEnum.EB.getAppnum().equals(appNumber)) {
			addEpmEntityNode(appId, isNewEb,false);
		} else {
			super.addEntityNode(appId, customParam);
		}
	}

    /**
     * Adds entity children under appId + "#app" in these steps: query entity designs, join them
     * with the cached entity-app map, limit them to the app and its extension apps, drop skipped
     * or duplicate entities, and apply the new/old split. Entities listed in the app menu are then
     * added first in menu order; the rest, plus gray entities, follow sorted by text. Nodes are
     * checked when needCheckNode is true.
     */
    private void addEpmEntityNode(String appId, Boolean showNewEbForm,Boolean needCheckNode) {

		// The app itself is appended to its extension apps, so the later app join also keeps
		// entities registered under extension apps.
		List<String> forQueryAppIds = PermFormCommonUtil.getAllExtAppId(appId);
		forQueryAppIds.add(appId);

		Map<String, String> pAllEntNumAndNameMap = null;
		//表单数据集
		String algoKeyPrefix = this.getClass().getName() + ".addEntityNode.";
		DataSet entDS = null;
		DataSet appEntPermItemDs = null;
		DataSet appEntPermItemDS2 = null;
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
        try {
            StringBuilder sb = new StringBuilder();
            // Starts from non-template entity designs of type '0', excluding ReportQueryListModel;
            // the optional clauses below narrow it further.
            sb.append(" select entd.FID entd_id, entd.fnumber entd_num, entd.fmodeltype entd_modeltype ")
                    .append(" from t_meta_entitydesign entd ").append(" where entd.FISTEMPLATE = '0' ")
                    .append(" AND entd.FTYPE = '0' ").append(" and fmodeltype <> 'ReportQueryListModel' ");

            List<Object> entParams = new ArrayList<>(16);
            //显示的实体表单
            String strShowFormNums = pageCache.get("cache_show_formnums");
            // The JSON list becomes one placeholder per entry; for example, ["a","b"] gives "in
            // (?,?)" with parameters a, b, and the trailing comma is cut off.
            if(StringUtils.isNotEmpty(strShowFormNums)) {
                List<String> formNums = (List<String>) SerializationUtils.fromJsonString(strShowFormNums, List.class);
                StringBuilder sbStrFornum = new StringBuilder();
                for(String formNum : formNums) {
                    String strFornum = (String) formNum;
                    sbStrFornum.append("?,");
                    entParams.add(strFornum);
                }
                String formBlacklist = sbStrFornum.substring(0, sbStrFornum.length()-1);
                sb.append(" AND entd.fnumber in (").append(formBlacklist).append(") ");
            }

            //隐藏的实体表单
            String strNotShowFormNums = pageCache.get("cache_notshow_formnums");
            if(StringUtils.isNotEmpty(strNotShowFormNums)) {
                List<String> formnums = (List<String>) SerializationUtils.fromJsonString(strNotShowFormNums, List.class);
                StringBuilder sbStrFornum = new StringBuilder();
                for(String formnum : formnums) {
                    sbStrFornum.append("?,");
                    entParams.add(formnum);
                }
                String strFornum = sbStrFornum.substring(0, sbStrFornum.length()-1);
                sb.append(" AND entd.fnumber not in (").append(strFornum).append(") ");
            }

            //模型隐藏的实体表单
            String appNumber = AppMetadataCache.getAppNumberById(appId);
            // The run-mode blacklist is appended as a ready SQL fragment, not as parameters.
            String formBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);
            if(StringUtils.isNotEmpty(formBlacklist)) {
                sb.append(" AND entd.fnumber not in (").append(formBlacklist).append(") ");
            }


            entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, sb.toString(), entParams.toArray());


            //获取云+应用+实体+权限项DS
            //mid key=funcperm_entid value=burf_appid
            appEntPermItemDs = this.entAppMap2Ds();
            appEntPermItemDS2 = appEntPermItemDs.join(entDS).on("funcperm_entid","entd_id")
                    .select(new String[]{"burf_appid"},new String[]{"entd_num","entd_id","entd_modeltype"})
                    .finish();

            //根据外部 appId 过滤
            Set<String> filterAppIds = getFilterAppIds();
            if (!CollectionUtils.isEmpty(filterAppIds)) {
                StringBuilder sbCloudAppSql = new StringBuilder();
                for (String filterAppId : filterAppIds) {
                    sbCloudAppSql.append('\'').append(filterAppId).append('\'').append(',');
                }
                if (sbCloudAppSql.length() > 1) {
                    sbCloudAppSql.deleteCharAt(sbCloudAppSql.length() - 1);
                }
                appEntPermItemDS2 = appEntPermItemDS2.filter(" burf_appid in (" + sbCloudAppSql + ") ");
            }
            //根据外部 entNumList 过滤
            Set<String> filterEntNums = getFilterEntNums();
            if (!CollectionUtils.isEmpty(filterEntNums)) {
                StringBuilder sbCloudAppSql = new StringBuilder();
                for (String filterEntNum : filterEntNums) {
                    sbCloudAppSql.append('\'').append(filterEntNum).append('\'').append(',');
                }
                if (sbCloudAppSql.length() > 1) {
                    sbCloudAppSql.deleteCharAt(sbCloudAppSql.length() - 1);
                }
                appEntPermItemDS2 = appEntPermItemDS2.filter(" entd_num in (" + sbCloudAppSql + ") ");
            }

            //云+应用数据集
            StringBuilder sbCloudAppSql = new StringBuilder();
            sbCloudAppSql.append("select app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
                    .append(" from t_meta_bizapp app ")
                    .append(" INNER JOIN t_meta_bizcloud cloud ON cloud.FID = app.FBIZCLOUDID   ");
            sbCloudAppSql.append(" AND app.FID in (");
            List<Object> cloudAppParams = new ArrayList<>(forQueryAppIds.size());
            for (int i = 0; i < forQueryAppIds.size(); i++) {
                String forQueryAppId = forQueryAppIds.get(i);
                sbCloudAppSql.append('?');
                cloudAppParams.add(forQueryAppId);
                if (i != forQueryAppIds.size() - 1) {
                    sbCloudAppSql.append(',');
                }
            }
            sbCloudAppSql.append(") ");
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(), cloudAppParams.toArray());

            // Keeps only rows whose app is the expanded app or one of its extensions, reducing
            // each row to entity number and id.
            finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
                    .select(new String[]{"entd_num","entd_id"},new String[]{})
                    .finish();
            // listNodeInMenu collects nodes matched to menu entries; listNode keeps the rest and
            // is later sorted.
            List<TreeNode> listNodeInMenu = new ArrayList<>(16);
            List<TreeNode> listNode = new ArrayList<>(500);
            //查询功能实体黑名单1.获取黑名单map
            Map<String, String> ifControlMap = this.getIfSkipMap();
            // 查询功能实体黑名单2.所有从功能实体黑名单中获取无权限管理的功能实体的公用表单列表
            List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(appId);
            Set<String> entityNumSet = new HashSet<>(500);
            //查询功能实体黑名单3.从功能实体黑名单中获取无权限管理的功能实体的公用表单map
            pAllEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
            //查询功能实体黑名单4.获取纬度匹配的无权限管理的功能实体
            PermCommonUtil.ifCtrlAndMatchDim(dimension, ifControlMap);

            // When this cache value parses as true, each node text gets its entity number
            // appended, as in "Name(bd_x)".
            String isShowNum = pageCache.get("isShowNum");
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String entityNum = row.getString("entd_num");

                //黑名单是否启用
                if ("false".equals(ifControlMap.get(entityNum))) {
                    continue;
                }

                //使用公用表单管理功能实体不显示
                if ((formNumsFromStdBlackList != null) && (!formNumsFromStdBlackList.isEmpty())) {
                    if (formNumsFromStdBlackList.contains(entityNum)) {
                        continue;
                    }
                }
                // Set.add returns false for a repeated number, so each entity gets one node even
                // when it maps to several apps.
                if (!entityNumSet.add(entityNum)) {
                    continue;
                }
                // Id layout is "<entd_id>|<entityNum>@<appId>#entity", for example
                // "E1|bd_x@A#entity"; filterByNewEb and getEntityNumFromNodeId take the entity
                // number back out of it.
                String id = row.getString("entd_id") + "|" + entityNum + "@" + appId + "#entity";
                // The name falls back to the runtime form name when the global entity-name map has
                // no entry.
                String name = pAllEntNumAndNameMap.get(entityNum);
                if (StringUtils.isEmpty(name)) {
                    name = PermFormCommonUtil.getRuntimeFormName(entityNum);
                }
                if(Boolean.parseBoolean(isShowNum)){
                    name += "(" + entityNum +")";
                }

                // The parent id matches the expanded app node's id.
                TreeNode entityNode = new TreeNode(appId + "#app", id, name, ifShowPermItemNode);
                //树节点加入表单实体-按菜单生成列表
                listNode.add(entityNode);
            }

            //树节点加入表单实体-按菜单生成列表
            List<AppMenuElement> listMenuNode = PermTreeUtil.getSortedMenuList(appId);

            List<String> formNums = new ArrayList<>(8);
            //获取表单编号，处理前端通过formid+菜单id传来的特殊情况，菜单的表单编号为empty
            for (AppMenuElement menuNode : listMenuNode) {
                String formNum =menuNode.getFormNumber();
                if (StringUtils.isEmpty(formNum)) {
                    continue;
                }
                formNums.add(formNum);
            }

            //查询功能实体黑名单6.4.如果父节点无权限管理的话，那么父节点也不展示出来
            // 1）部件上的公用无权限表单
            // 2）部件上的公用无权限表单（表单编号empty）
            // 3）移植公用的无权限的表单
            Map<String,String> formNumAndEntNumsMap = PermCommonUtil.getEntityNumsByFormNums(formNums);

            Iterator<AppMenuElement> iterator = listMenuNode.iterator();
            filterByNewEb(listNodeInMenu, appId, showNewEbForm);

            // Filtering before the menu walk keeps pages of the wrong kind out of both groups on
            // the EB app.
            filterByNewEb(listNode, appId, showNewEbForm);

            // Each menu entry moves every matching node from listNode into listNodeInMenu. For
            // example, with menu form f1 mapping to e1 and listNode [e1, e2], the result is
            // listNodeInMenu [e1] and listNode [e2]. A moved node is removed, so it cannot match a
            // later entry.
            while (iterator.hasNext()) {
                AppMenuElement menuNode = iterator.next();
                String formNum = menuNode.getFormNumber();
                if (StringUtils.isEmpty(formNum)) {
                    continue;
                }
                String entityNum =formNumAndEntNumsMap.get(formNum);
                if(StringUtils.isEmpty(entityNum)) {
                    continue;
                }

                String tb_empty = "empty";
                if (tb_empty.equals(entityNum)) {
                    entityNum =menuNode.getFormNumber();
                }
		        // Repeats the check because the "empty" swap may bring back an empty form number.
		        if(StringUtils.isEmpty(entityNum)) {
		            continue;
                }
                //遍历树节点加入表单实体
                Iterator<TreeNode> iter = listNode.iterator();
                while (iter.hasNext()) {
                    TreeNode treeNode = iter.next();

                    String entityNumFromTreeNode =treeNode.getId();
                    entityNumFromTreeNode = getEntityNumFromNodeId(entityNumFromTreeNode);
                    if (entityNumFromTreeNode == null) {
                        continue;
                    }
                    if (!entityNumFromTreeNode.equals(entityNum)) {
                        continue;
                    }
                    listNodeInMenu.add(treeNode);
                    iter.remove();
                }
            }

            // Menu-matched nodes are added before the sorted remainder, so they appear first.
            if (listNodeInMenu.size() > 0) {
                treeView.addNodes(listNodeInMenu);
                //若被勾选中-则勾选节点
                if (needCheckNode){
                    treeView.checkNodes(listNodeInMenu);
                }
            }

			// Gray entities join the unmatched list after the menu walk and the new/old filter, so
			// they are only sorted with the remainder.
			this.addGrayEntityNode(appId, listNode);

            if (listNode.size() > 0) {
            	// Sorting uses a Collator for the request language, so node texts compare by
            	// locale rules instead of raw character codes.
            	Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
            	listNode.sort((o1, o2) -> cltr.compare(o1.getText(), o2.getText()));
                treeView.addNodes(listNode);
                if (needCheckNode){   //若被勾选中-则勾选节点
                    treeView.checkNodes(listNode);
                }
            }

        } finally {
            // finalDS is closed even when a query or join throws.
            PermCommonUtil.closeDataSet(finalDS);
        }
    }

	/**
	 * Turns the page-cache "entAppMap" JSON (entity id to app ids) into an in-memory DataSet with
	 * one row per pair: for example, {"E1":["A","B"]} gives (E1,A) and (E1,B). A missing or empty
	 * value yields an empty DataSet, so the join drops every entity.
	 */
	private DataSet entAppMap2Ds() {
		Map<String,Set<String>> entAppMap = new HashMap<>(1);
		String entAppMapStr = pageCache.getBigObject("entAppMap");
		if (StringUtils.isNotEmpty(entAppMapStr)) {
			entAppMap = (Map<String, Set<String>>) SerializationUtils.fromJsonString(entAppMapStr, Map.class);
		}
		Algo algo = Algo.create("AllFuncPermTreeUtil.entAppMap2Ds");
		List<Field> permFields = new ArrayList<>(2);
		permFields.add(new Field("funcperm_entid", DataType.StringType));
		permFields.add(new Field("burf_appid", DataType.StringType));
		RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));

		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		Iterator<Map.Entry<String,Set<String>>> iterator = entAppMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String,Set<String>> entApp = iterator.next();
			// Copies each value into a list so any collection type from the JSON can be iterated;
			// empty values add no rows.
			LinkedList<String> value = new LinkedList<>(entApp.getValue());
			if (!CollectionUtils.isEmpty(value)) {
				for (String str : value) {
					builder.append(new Object[]{entApp.getKey(), str});
				}
			}
		}
		return builder.build();
	}

	/**
	 * 加入灰度实体设计节点
	 * @param appId
	 * @param listNode
	 */
	private void addGrayEntityNode(String appId, List<TreeNode> listNode) {
		// Any missing step ends the method without adding nodes: no gray groups for the assigned
		// user, no gray app info, no app number, no app group, or no form configs.
		String assignPermUserId = pageCache.get("to_be_assigned_user_id");
		String accountId = RequestContext.get().getAccountId();
		Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
		if(CollectionUtils.isEmpty(appNumAndGroupMap)) {
			return ;
		}
		AppInfo appInfo = PermGrayHelper.findGrayAppInfoById(appId);
		if(appInfo == null) {
			return ;
		}
		String curAppNum = appInfo.getAppId();
		if(StringUtils.isEmpty(curAppNum)) {
			return ;
		}
		String appGroup = GrayStrategy.getAppGroup(curAppNum);
		if(StringUtils.isEmpty(appGroup)) {
			return ;
		}
		List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
		if(CollectionUtils.isEmpty(formConfigs)) {
			return ;
		}
		Map<String, String> entityNumNameMap = new HashMap<>(8);
		Iterator<FormConfig> formConfigIterator = formConfigs.iterator();
		while (formConfigIterator.hasNext()) {
			FormConfig fc = formConfigIterator.next();
			String tempEntNum = fc.getEntityTypeId();
			String entityName = fc.getCaption().getLocaleValue();
			String tempAppNum = fc.getBizAppNumber();
			// Only forms whose business app number equals this app's number are kept, keyed by
			// entity number to their localized caption.
			if(curAppNum.equals(tempAppNum)) {
				entityNumNameMap.put(tempEntNum, entityName);
			}
		}
		StringBuilder sbEntNumSqlStr = new StringBuilder();
		List<Object> entNumParams = new ArrayList<>(8);
		for(String s : entityNumNameMap.keySet()) {
			String tempEntNum = s;
			if(StringUtils.isNotEmpty(tempEntNum)) {
				sbEntNumSqlStr.append('?').append(',');
				entNumParams.add(tempEntNum);
			}
		}
		// No comma means no non-empty entity number was collected, so there is nothing to query.
		int lastCommaIndex = sbEntNumSqlStr.lastIndexOf(",");
		if(lastCommaIndex == -1) {
			return ;
		}
		sbEntNumSqlStr.deleteCharAt(lastCommaIndex);
		// The result map is keyed by entity number, so if one number has several ids, the last row
		// read wins.
		Map<String, String> entPermItemMap = DB.query(DBRoute.permission, "select distinct fdentitytypeid, fentitytypeid from t_perm_functionperm  where fentitytypeid in("+ sbEntNumSqlStr +") ", entNumParams.toArray(), rs -> {
			Map<String, String> resultMap = new HashMap<>(8);
			while (rs.next()) {
				String entNum = rs.getString("fentitytypeid");
				String entId = rs.getString("fdentitytypeid");
				resultMap.put(entNum, entId);
			}
			return resultMap;
		});
		for(Map.Entry<String, String> entry : entPermItemMap.entrySet()) {
			String entNum = entry.getKey();
			String entId = entry.getValue();
			String entName = entityNumNameMap.get(entNum);
			// Uses the same id layout as the regular entity nodes, so expansion and id parsing
			// treat gray nodes alike.
			String entNodeId = entId + "|" + entNum + "@" + appId + "#entity";
			TreeNode tn = new TreeNode(appId + "#app", entNodeId, entName, ifShowPermItemNode);
			listNode.add(tn);
		}
	}

	/**
	 * 过滤传统/新表报
	 * @param listMenuNode
	 * @param appId
	 * @param showNewEbForm
	 * 值为null时不用过滤
	 */
	private void filterByNewEb(List<TreeNode> listMenuNode, String appId, Boolean showNewEbForm) {
		// Null turns the split off. Otherwise only the EB app's list is changed, in place: each
		// node's form number is taken from its id, and the node is kept when
		// NewEbAppUtil.isNewEbPage agrees with showNewEbForm. Nodes with empty ids are dropped.
		if(showNewEbForm	==	null) {
			return ;
		}
		String ebAppId = AppMetadataCache.getAppInfo(ApplicationTypeEnum.EB.getAppnum()).getId();
		if(appId.equals(ebAppId)) {
			List<TreeNode> menuNode_new = new ArrayList<>(listMenuNode);
			listMenuNode.clear();
			for(TreeNode appMenuElement	:	menuNode_new) {
				String nodeId = appMenuElement.getId();
				if(StringUtils.isEmpty(nodeId)) {
					continue;
				}
				// Cuts the id at '@' and then after '|': "E1|bd_x@A#entity" gives "E1|bd_x" and
				// then "bd_x". The '|' index comes from the full id, which works because '|' comes
				// before '@'.
				String formNumber = nodeId.substring(0, nodeId.indexOf("@")).substring(nodeId.indexOf("|")+1);
				if(showNewEbForm && NewEbAppUtil.isNewEbPage(formNumber)) {
					listMenuNode.add(appMenuElement);
				}else if(!showNewEbForm && !NewEbAppUtil.isNewEbPage(formNumber)) {
					listMenuNode.add(appMenuElement);
				}
			}
		}
	}

	/**
	 * After the parent search, and only for BG or EB model types, page nodes of the wrong kind are
	 * removed under the EB app node of the first cloud node. If every page goes, the app node is
	 * dropped, or if it was the only app, the root's children become an empty list. Other model
	 * types get the parent result unchanged.
	 */
	@Override
	public TreeNode searchAllFuncPermTreeByText(String searchText, List<String> filterAppIdList) {
		TreeNode node = super.searchAllFuncPermTreeByText(searchText, filterAppIdList);
		ApplicationTypeEnum app = this.getCurModelType();
		if (ApplicationTypeEnum.BG == app || ApplicationTypeEnum.EB == app) {
			boolean isNewEb = ApplicationTypeEnum.BG == app;
			List<TreeNode> cloudNode = node.getChildren();
			if (cloudNode == null || cloudNode.size() == 0) {
				return node;
			}
			List<TreeNode> appNodes = cloudNode.get(0).getChildren();
			if (appNodes == null || appNodes.size() == 0) {
				return node;
			}

			// The EB app node id is the app's id plus "#app", matching the id layout used for app
			// nodes.
			String ebAppId = AppMetadataCache.getAppInfo("eb").getId()+ "#app";
			TreeNode toRemoveAppNode	=	null;
			for (TreeNode appNode	:	appNodes) {
				if(!ebAppId.equals(appNode.getId()))
					continue;
				List<TreeNode> pageNodes = appNode.getChildren();
				if (pageNodes == null || pageNodes.size() == 0) {
					continue;
				}
				List<TreeNode> toRemoveNodes = new ArrayList<>(16);
				for (TreeNode pageNode : pageNodes) {
					String nodeId = pageNode.getId();
					String formNumber = nodeId.substring(0, nodeId.indexOf("@")).substring(nodeId.indexOf("|")+1);
					if(NewEbAppUtil.isNewEbPage(formNumber) && !isNewEb) {
						toRemoveNodes.add(pageNode);
					}else if(!NewEbAppUtil.isNewEbPage(formNumber) && isNewEb) {
						toRemoveNodes.add(pageNode);
					}
				}
				// Emptying the whole app marks the app node for removal instead of leaving an app
				// with no children.
				if(toRemoveNodes.size() == pageNodes.size()) {
					appNode.setChildren(null);
					toRemoveAppNode	=	appNode;
				}else {
					pageNodes.removeAll(toRemoveNodes);
				}
			}
			if(toRemoveAppNode != null) {
				if(appNodes.size() == 1) {
					node.setChildren(new ArrayList<>(16));
				}else {
					appNodes.remove(toRemoveAppNode);
				}
			}
		}
		return node;
	}


	/**
	 * Role pages map isNewEb to BG or EB. Otherwise the selected model's report type index is
	 * converted to the enum, and a missing model raises KDBizException with a localized message.
	 */
	private ApplicationTypeEnum getCurModelType(){
		if(this.isRolePage){
			return this.isNewEb?ApplicationTypeEnum.BG:ApplicationTypeEnum.EB;
		}else{
			DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(this.selModelId, "epm_model", "reporttype");
			if(modelObj==null){
				throw new KDBizException(ResManager.loadKDString("未获取到体系信息。","EpmAllFuncPermTreeUtil_0",
						"epm-eb-formplugin",new Object[0]));
			}
			String reportType = modelObj.getString("reporttype");
			return ApplicationTypeEnum.getEnumByIndex(reportType);
		}
	}
}
