package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 业务规则的依赖图（有向无环图）：规则 A 左式写入的成员与规则 B 右式读取的某个成员范围相交时，A -> B，
 * 即 B 须在 A 之后计算。
 */
public class RuleGraphService {

    private static final Log log = LogFactory.getLog(RuleGraphService.class);

    private static final String ACCOUNT = "Account";

    private static final RuleGraphService INSTANCE = new RuleGraphService();

    public static RuleGraphService getInstance() {
        return INSTANCE;
    }

    /**
     * 业务模型下启用规则的依赖图
     */
    public MutableGraph<GraphNode> getDagGraphByBizmodel(Long bizModelId) {
        List<RuleDto> enableRules = new ArrayList<>(16);
        for (RuleDto rule : RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList()) {
            if (rule.getStatus()) {
                enableRules.add(rule);
            }
        }
        return getDagGraphByBizmodel(enableRules);
    }

    /**
     * 一组规则按其当前的左右式成员构成的依赖图
     */
    public MutableGraph<GraphNode> getDagGraphByBizmodel(List<RuleDto> rules) {
        if (rules == null || rules.isEmpty()) {
            return buildDagGraph(new ArrayList<GraphNode>(0));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(rules.get(0).getModelId());
        return buildDagGraph(buildAdjNodeList(rules, modelCache, new AccountRelationTester(false)));
    }

    /**
     * 重新加载体系下各业务模型的规则并重建其依赖图（检查循环依赖）
     */
    public void updateGraphByModel(Long modelId) {
        for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel", "id",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            Long bizModelId = row.getLong("id");
            RuleCacheService.getInstance().clearCache(bizModelId);
            getDagGraphByBizmodel(bizModelId);
        }
        log.info("updateGraphByModel " + modelId);
    }

    /**
     * 每条规则一个节点，后继为读取其写入结果的规则
     */
    public List<GraphNode> buildAdjNodeList(List<RuleDto> rules, IModelCacheHelper modelCache, AccountRelationTester tester) {
        List<GraphNode> nodes = new ArrayList<>(rules.size());
        for (RuleDto rule : rules) {
            GraphNode node = new GraphNode(rule.getId(), rule.getNumber());
            for (RuleDto other : rules) {
                if (!other.getId().equals(rule.getId()) && isReadBy(rule, other, modelCache, tester)) {
                    node.getAdjNodeIds().add(other.getId());
                }
            }
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * 按节点的后继构造有向无环图；存在循环依赖时报错
     */
    public MutableGraph<GraphNode> buildDagGraph(List<GraphNode> nodes) {
        MutableGraph<GraphNode> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        Map<Long, GraphNode> nodeMap = new HashMap<>(nodes.size());
        for (GraphNode node : nodes) {
            graph.addNode(node);
            nodeMap.put(node.getNodeId(), node);
        }
        for (GraphNode node : nodes) {
            for (Long adjId : node.getAdjNodeIds()) {
                GraphNode adj = nodeMap.get(adjId);
                if (adj != null && !adj.equals(node)) {
                    graph.putEdge(node, adj);
                }
            }
        }
        if (Graphs.hasCycle(graph)) {
            throw new KDBizException(ResManager.loadResFormat("业务规则之间存在循环依赖：%1", "RuleGraphService_0",
                    "epm-eb-formplugin", getCycleNodes(graph)));
        }
        return graph;
    }

    /**
     * 入度为 0 的节点：不依赖其他规则、可以先计算的规则
     */
    public Set<GraphNode> getZeroNodes(MutableGraph<GraphNode> graph) {
        Set<GraphNode> zeroNodes = new LinkedHashSet<>(16);
        for (GraphNode node : graph.nodes()) {
            if (graph.inDegree(node) == 0) {
                zeroNodes.add(node);
            }
        }
        return zeroNodes;
    }

    /** writer 左式写入的成员是否被 reader 右式的某个成员范围读取 */
    private boolean isReadBy(RuleDto writer, RuleDto reader, IModelCacheHelper modelCache, AccountRelationTester tester) {
        Map<String, Set<String>> left = writer.getLeftMembers();
        for (Map<String, Set<String>> right : reader.getRightMembers()) {
            boolean related = true;
            for (Map.Entry<String, Set<String>> entry : left.entrySet()) {
                Set<String> read = right.get(entry.getKey());
                if (read == null || read.isEmpty() || entry.getValue() == null || entry.getValue().isEmpty()) {
                    continue;
                }
                AccountRelationTester dimTester = ACCOUNT.equals(entry.getKey()) ? tester : new AccountRelationTester(false);
                if (!dimTester.isRelated(modelCache, entry.getKey(), entry.getValue(), read)) {
                    related = false;
                    break;
                }
            }
            if (related) {
                return true;
            }
        }
        return false;
    }

    private static String getCycleNodes(MutableGraph<GraphNode> graph) {
        MutableGraph<GraphNode> rest = Graphs.copyOf(graph);
        boolean removed = true;
        while (removed) {
            removed = false;
            for (GraphNode node : new HashSet<>(rest.nodes())) {
                if (rest.inDegree(node) == 0 || rest.outDegree(node) == 0) {
                    rest.removeNode(node);
                    removed = true;
                }
            }
        }
        return rest.nodes().toString();
    }
}
