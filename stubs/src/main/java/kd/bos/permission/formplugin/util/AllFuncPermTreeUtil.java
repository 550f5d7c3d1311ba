// Stand-in for the Cosmic platform's kd.bos.permission.formplugin.util.AllFuncPermTreeUtil: fills the "all functions"
// permission tree: root "root#FIRST" > clouds "<cloudId>#cloud" > apps "<appId>#app" > entities
// "<formId>|<entityNum>@<appId>#entity" > permission items "<itemId>|<entityNum>@<appId>#permitem", children loaded
// when a node is opened. Read from the store: clouds "bos_devportal_bizcloud" (id, name), apps "bos_devportal_bizapp"
// (id, number, name, bizcloud), forms "bos_formmeta" (id, number, name, bizappid), permission items of an entity
// "perm_entitypermitem" (entitynum, permitemid, name), the black list "perm_entityctrl" (entitynum, ifcontrol, stdform).
// Like the platform, it keeps in the page cache the big object "entAppMap" (JSON: form id -> ids of its apps).
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.store.EntityStore;

public class AllFuncPermTreeUtil {

    public static final String ROOT_ID = "root#FIRST";

    private final TreeView treeView;
    private final String appNum;
    private final boolean ifShowPermItemNode;

    /** appNum: the one app the tree shows (null: all); dimension: the permission dimension entity (e.g. bos_org). */
    public AllFuncPermTreeUtil(TreeView treeView, String appNum, String dimension, Boolean ifShowPermItemNode) {
        this.treeView = treeView;
        this.appNum = appNum == null || appNum.isEmpty() ? null : appNum;
        this.ifShowPermItemNode = ifShowPermItemNode == null || ifShowPermItemNode;
        if (treeView.getView().getPageCache().getBigObject("entAppMap") == null) {
            Map<String, Set<String>> entAppMap = new HashMap<>();
            for (DynamicObject form : EntityStore.rows("bos_formmeta")) {
                entAppMap.computeIfAbsent(form.getString("id"), k -> new HashSet<>()).add(form.getString("bizappid"));
            }
            treeView.getView().getPageCache().putBigObject("entAppMap", SerializationUtils.toJsonString(entAppMap));
        }
    }

    /** Shows the root and the clouds under it. */
    public void loadRoot() {
        treeView.deleteAllNodes();
        treeView.addNode(new TreeNode(null, ROOT_ID, "All functions", true));
        List<TreeNode> clouds = new ArrayList<>();
        for (DynamicObject cloud : EntityStore.rows("bos_devportal_bizcloud")) {
            clouds.add(new TreeNode(ROOT_ID, cloud.getString("id") + "#cloud", cloud.getString("name"), false));
        }
        treeView.addNodes(clouds);
    }

    /** Loads the children of the node opened. */
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        if (e.getNodeId() == null) {
            return;
        }
        String nodeId = e.getNodeId().toString();
        int hash = nodeId.indexOf('#');
        if (hash < 0) {
            return;
        }
        String key = nodeId.substring(0, hash);
        if (nodeId.endsWith("#cloud")) {
            addAppNode(key, null);
        } else if (nodeId.endsWith("#app")) {
            addEntityNode(key);
        } else if (nodeId.endsWith("#entity")) {
            addPermItemNode(key);
        }
    }

    public void addAppNode(String cloudId, Object[] customParam) {
        treeView.addNodes(appNodes(cloudId, getFilterAppIds()));
    }

    public void addEntityNode(String appId) {
        addEntityNode(appId, null);
    }

    public void addEntityNode(String appId, Object[] customParam) {
        treeView.addNodes(entityNodes(appId, null));
    }

    /** entityKey: "<formId>|<entityNum>@<appId>". */
    public void addPermItemNode(String entityKey) {
        String entityNum = getEntityNumFromNodeId(entityKey);
        if (!ifShowPermItemNode || entityNum == null) {
            return;
        }
        String appId = entityKey.substring(entityKey.indexOf('@') + 1);
        List<TreeNode> items = new ArrayList<>();
        for (DynamicObject row : EntityStore.rows("perm_entitypermitem")) {
            if (entityNum.equals(row.getString("entitynum"))) {
                items.add(new TreeNode(entityKey + "#entity", row.getString("permitemid") + "|" + entityNum + "@"
                        + appId + "#permitem", row.getString("name"), false));
            }
        }
        treeView.addNodes(items);
    }

    /** The whole tree cut down to the entities whose name or number contains the text (within the apps given). */
    public TreeNode searchAllFuncPermTreeByText(String searchText, List<String> filterAppIdList) {
        String text = searchText == null ? "" : searchText.toLowerCase();
        Set<String> appIds = new HashSet<>(getFilterAppIds());
        if (filterAppIdList != null) {
            appIds.addAll(filterAppIdList);
        }
        TreeNode root = new TreeNode(null, ROOT_ID, "All functions", true);
        root.setChildren(new ArrayList<>());
        for (DynamicObject cloud : EntityStore.rows("bos_devportal_bizcloud")) {
            TreeNode cloudNode = new TreeNode(ROOT_ID, cloud.getString("id") + "#cloud", cloud.getString("name"), true);
            cloudNode.setChildren(new ArrayList<>());
            for (TreeNode app : appNodes(cloud.getString("id"), appIds)) {
                String appId = app.getId().substring(0, app.getId().indexOf('#'));
                List<TreeNode> entities = entityNodes(appId, text);
                if (!entities.isEmpty()) {
                    app.setChildren(entities);
                    cloudNode.getChildren().add(app);
                }
            }
            if (!cloudNode.getChildren().isEmpty()) {
                root.getChildren().add(cloudNode);
            }
        }
        return root;
    }

    /** The entity number in an entity node's id ("<formId>|<entityNum>@<appId>..."); null when it has none. */
    protected String getEntityNumFromNodeId(String nodeId) {
        int bar = nodeId.indexOf('|');
        int at = nodeId.indexOf('@');
        return bar < 0 || at < bar ? null : nodeId.substring(bar + 1, at);
    }

    /** The ids of the apps the tree is limited to (the app it was opened for); empty: all apps. */
    protected Set<String> getFilterAppIds() {
        Set<String> ids = new HashSet<>();
        if (appNum != null) {
            AppInfo app = AppMetadataCache.getAppInfo(appNum);
            ids.add(app.getId());
        }
        return ids;
    }

    /** The entity numbers the tree is limited to; empty: all entities. */
    protected Set<String> getFilterEntNums() {
        return new HashSet<>();
    }

    /** Entity number to "true"/"false": whether the black list leaves its permissions controlled. */
    protected Map<String, String> getIfSkipMap() {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject row : EntityStore.rows("perm_entityctrl")) {
            map.put(row.getString("entitynum"), String.valueOf(row.getBoolean("ifcontrol")));
        }
        return map;
    }

    private List<TreeNode> appNodes(String cloudId, Set<String> appIds) {
        List<TreeNode> apps = new ArrayList<>();
        for (DynamicObject app : EntityStore.rows("bos_devportal_bizapp")) {
            String id = app.getString("id");
            if (cloudId.equals(app.getString("bizcloud")) && (appIds.isEmpty() || appIds.contains(id))) {
                apps.add(new TreeNode(cloudId + "#cloud", id + "#app", app.getString("name"), false));
            }
        }
        return apps;
    }

    private List<TreeNode> entityNodes(String appId, String text) {
        Map<String, String> ifControl = getIfSkipMap();
        Set<String> entNums = getFilterEntNums();
        List<String> std = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(appId);
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject form : EntityStore.rows("bos_formmeta")) {
            String number = form.getString("number");
            String name = form.getString("name");
            if (!appId.equals(form.getString("bizappid")) || "false".equals(ifControl.get(number))
                    || std.contains(number) || !entNums.isEmpty() && !entNums.contains(number)) {
                continue;
            }
            if (text != null && !(number.toLowerCase().contains(text) || name != null && name.toLowerCase().contains(text))) {
                continue;
            }
            nodes.add(new TreeNode(appId + "#app", form.getString("id") + "|" + number + "@" + appId + "#entity", name,
                    ifShowPermItemNode));
        }
        return nodes;
    }
}
