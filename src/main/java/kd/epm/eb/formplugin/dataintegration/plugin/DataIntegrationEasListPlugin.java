/*
 * Shows a dialog that lists budget schemes fetched from an external system, selected through the
 * "dsNumber" parameter and reached via the integration service's callService. The list is shown as
 * a searchable left tree, and clicking a scheme loads its dimension groups into the entry grid,
 * one row per group. Pressing OK returns the focused scheme number and the selected row's
 * dimensions to the parent as JSON. The methods share state through the page cache: the system
 * number, a map from node id to scheme number, the tree as JSON for searching, and a map from row
 * index to dimensions. afterCreateNewData has to build the tree, and treeNodeClick has to fill
 * "dimMap", before OK can resolve a row.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataintegration.entity.EasDimension;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DataIntegrationEasListPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    private static final Log log = LogFactory.getLog(DataIntegrationEasListPlugin.class);
    /**
     * The tree key is also the page-cache key of the node-id-to-scheme-number map.
     */
    private static final String EAS_MODEL_TREE = "easmodeltree";
    /**
     * Page-cache key of the tree serialized as JSON, which TreeSearchUtil reads to find nodes.
     */
    private static final String EAS_MODEL_TREENODE = "easmodeltreenode";
    private static final String BILLLIST_KEY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = (TreeView) this.getControl(EAS_MODEL_TREE);
        treeView.addTreeNodeClickListener(this);
        this.addClickListeners("btnok");
        this.addClickListeners("searchbefore", "searchnext");

        Search search = this.getControl("searchap");
        //全量搜索
        search.addEnterListener(event -> {
            // Null or empty text shows a tip; any other text is trimmed and lower-cased before the
            // search, so text made only of spaces is searched as an empty string.
            if (event.getText() == null || "".equals(event.getText())) {
                this.getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "DataIntegrationEasListPlugin_0", "epm-eb-formplugin", new Object[0]));
            } else {
                //树节点定位
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(), new TreeSearchUtil.TreeSearchParam(EAS_MODEL_TREE, EAS_MODEL_TREENODE));
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String dsNumber = (String) fsp.getCustomParams().get("dsNumber");//系统
        // The system number is cached so that treeNodeClick can reuse it on later requests.
        this.getPageCache().put("dsNumber", dsNumber);
        this.loadTree();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnok":
                EntryGrid entryGrid = (EntryGrid) this.getControl(BILLLIST_KEY);
                int[] selectRows = entryGrid.getSelectRows();
                // Exactly one row must be selected; none or several raise a business exception.
                if (selectRows == null || selectRows.length != 1) {
                    StringBuilder err = new StringBuilder();
                    err.append(ResManager.loadKDString("请选择一行记录。", "DataIntegrationEasListPlugin_1", "epm-eb-formplugin", new Object[0]));
                    throw new KDBizException(err.toString());
                }
                int rowKey = selectRows[0];
                // The map is keyed by grid row index, because treeNodeClick rebuilds the rows and
                // the map together for the same groups.
                Map<Integer, List<EasDimension>> dimMap = (Map<Integer, List<EasDimension>>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("dimMap"));
                List<EasDimension> dimList = dimMap.get(rowKey);
                //EAS体系编码
                String easModelNumber = this.getLeftTreeNumber();
                // The parent receives a JSON map whose "dimList" value is itself a JSON string, so
                // it must be decoded a second time.
                Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
                returnMap.put("easModel", easModelNumber);
                returnMap.put("dimList", SerializationUtils.toJsonString(dimList));
                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnMap));
                this.getView().close();
                break;
            case "searchbefore":
                // The before and next buttons move between the search matches cached by the enter
                // search.
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(EAS_MODEL_TREE, EAS_MODEL_TREENODE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(EAS_MODEL_TREE, EAS_MODEL_TREENODE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            default:
                break;
        }
    }

    private String getLeftTreeNumber() {
        TreeView leftTree = (TreeView) this.getControl(EAS_MODEL_TREE);
        // The focused node id is resolved through the cached map; the root id "-1" is not in the
        // map, so focusing the root gives null.
        String focusNodeId = leftTree.getTreeState().getFocusNodeId();
        Map<String, String> nodeCacheMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(EAS_MODEL_TREE));
        return nodeCacheMap.get(focusNodeId);
    }

    /**
     * EAS体系
     */
    private void loadTree() {
        String dsNumber = this.getPageCache().get("dsNumber");
        // The scheme list is requested with an empty parameter map and a null proxy user.
        String service = "facade://com.kingdee.eas.ma.mbg.app.MbgDataSynFacade:getBgScheme";
        Map<String, String> methodParam = new HashMap<>(16);

        String proxyUser = null;

        //调用EAS service
        Map<String, List<Map<String, String>>> result = null;
        try {
            result = (Map<String, List<Map<String, String>>>) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscMetaSchemaService",
                    "callService", new Object[]{dsNumber, service, methodParam, proxyUser});
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(ResManager.loadKDString("EAS接口请求失败，请确认EAS接口是否配置正确", "DataIntegrationEasListPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        // The schemes are read from the "result" key; an empty or missing list raises a business
        // exception.
        List<Map<String, String>> modelList = result.get("result");
        if (CollectionUtils.isEmpty(modelList)) {
            throw new KDBizException(ResManager.loadKDString("查询不到EAS体系数据", "DataIntegrationEasListPlugin_3", "epm-eb-formplugin", new Object[0]));
        }

        //显示到左树
        TreeNode root = new TreeNode();
        // The root has id "-1" and no parent; the children use their list index as id, so a scheme
        // named A with number 01 at index 0 becomes node "0" with text "A(01)".
        root.setId("-1");
        root.setText(ResManager.loadKDString("EAS模型列表", "DataIntegrationEasListPlugin_4", "epm-eb-formplugin", new Object[0]));
        root.setParentid("");
        List<TreeNode> children = new ArrayList<>(modelList.size());
        Map<String, String> nodeCacheMap = Maps.newHashMapWithExpectedSize(modelList.size());
        for (int i = 0; i < modelList.size(); i++) {
            Map<String, String> model = modelList.get(i);
            String number = model.get("number");
            String name = model.get("name");
            String nodeName = name + "(" + number + ")";
            String parentId = root.getId();
            String id = i + "";
            TreeNode node = new TreeNode(parentId, id, nodeName);
            nodeCacheMap.put(id, number);
            children.add(node);
        }
        root.setChildren(children);
        // Every node is expanded before the tree is drawn.
        EpmTreeUtils.spreadAllNode(root);

        TreeView tree = (TreeView) this.getControl(EAS_MODEL_TREE);
        // Old nodes are removed before the new root is added and focused, so reloading does not
        // duplicate the tree.
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.focusNode(root);

        this.getPageCache().put(EAS_MODEL_TREE, SerializationUtils.serializeToBase64(nodeCacheMap));
        this.setEasTreeCache(root);
    }

    /**
     * 缓存EAS体系树节点
     */
    private void setEasTreeCache(TreeNode root) {
        this.getPageCache().put(EAS_MODEL_TREENODE, SerializationUtils.toJsonString(root));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        //EAS体系编码
        String modelNumber = this.getLeftTreeNumber();
        // A blank number, for example from clicking the root, loads no dimensions.
        if (StringUtils.isBlank(modelNumber)) {
            return;
        }
        String dsNumber = this.getPageCache().get("dsNumber");
        String service = "facade://com.kingdee.eas.ma.mbg.app.MbgDataSynFacade:getBgSchemeDimension";
        Map<String, String> methodParam = new HashMap<>(16);
        // The clicked scheme's number is the only parameter of the dimension request.
        methodParam.put("bgSchemeNumber", modelNumber);

        String proxyUser = null;

        //调用EAS service
        Map<String, List<List<Map<String, String>>>> result = (Map<String, List<List<Map<String, String>>>>) DispatchServiceHelper.invokeBizService("isc"
                , "iscb", "IscMetaSchemaService", "callService", new Object[]{dsNumber, service, methodParam, proxyUser});
        // The result is a list of groups, and each group is a list of dimension maps.
        List<List<Map<String, String>>> dimList = result.get("result");
        if (CollectionUtils.isEmpty(dimList)) {
            throw new KDBizException(ResManager.loadKDString("查询不到EAS维度数据。", "DataIntegrationEasListPlugin_5", "epm-eb-formplugin", new Object[0]));
        }
        IDataModel dataModel = this.getModel();
        // All rows are deleted and one row is created per group, so row i lines up with dimMap key
        // i.
        dataModel.deleteEntryData(BILLLIST_KEY);
        dataModel.batchCreateNewEntryRow(BILLLIST_KEY, dimList.size());
        Map<Integer, List<EasDimension>> dimMap = Maps.newHashMapWithExpectedSize(dimList.size());
        for (int i = 0; i < dimList.size(); i++) {
            StringBuilder dimText = new StringBuilder();
            List<Map<String, String>> groupList = dimList.get(i);
            List<EasDimension> easDimensions = new ArrayList<>(groupList.size());
            for (int j = 0; j < groupList.size(); j++) {
                Map<String, String> dim = groupList.get(j);
                String srcnumber = dim.get("srcnumber");
                String srcname = dim.get("srcname");
                String dimnumber = dim.get("dimnumber");
                String dimname = dim.get("dimname");
                // Each dimension adds "dimname-srcnumber" and then a separator: a line break when
                // j is a non-zero multiple of 5, otherwise ";". With seven dimensions, indexes 0–4
                // and 6 end with ";" and index 5 ends with a break, so the first line holds six
                // entries and later lines hold five.
                dimText.append(dimname).append("-").append(srcnumber);
                if (j > 0 && j % 5 == 0) {
                    dimText.append("\r\n");
                } else {
                    dimText.append(";");
                }
                easDimensions.add(new EasDimension(srcnumber, srcname, dimnumber, dimname));
            }
            dataModel.setValue("dimgroup", dimText.toString(), i);
            dimMap.put(i, easDimensions);
        }
        // The row-to-dimensions map is cached for the btnok handler, and the grid is then redrawn.
        this.getPageCache().put("dimMap", SerializationUtils.serializeToBase64(dimMap));
        this.getView().updateView(BILLLIST_KEY);
    }
}
