/*
 * Works out which organizations and templates appear in the two left-hand trees of the report
 * preparation page, and which report processes the current user may work with for given
 * organizations and templates. Tree id sets start from the scheme's managed scope. For users who
 * are not model managers, that scope is then intersected with organization-dimension or template
 * permissions. entityIdQuoteInTemplate turns each template's organization-dimension references
 * (plain members with a range, variables and property values) into organization ids.
 * canAddReportProcess combines that map with the scheme's dispatch ranges, page-dimension quotes
 * and template permission details. The four report listing methods compute these inputs once per
 * call, then test every organization/template pair while sharing one per-call member range cache.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 报告编报功能页面 Helper 工具类
 **/
public class ReportPreparationListHelper {

    /**
     *  obtain ModelCacheHelper by modelId
     * @param modelId
     * @return
     */
    public IModelCacheHelper getModelCacheHelper(Long modelId) {
        // An empty model id yields null rather than a helper, so callers must handle null. Most
        // methods here that take a helper return an empty result or a placeholder node when given
        // null.
        if (IDUtils.isEmptyLong(modelId)) {
            return null;
        }
        return ModelCacheContext.getOrCreate(modelId);
    }

    /**
     * Logger used only to note permission data that is absent while the trees are built.
     */
    private static final Log log = LogFactory.getLog( ReportPreparationListHelper.class);


    /**
     * 左侧组织树节点Id集合（根据方案、权限控制条件展示）
     *
     * @param modelId       模型Id
     * @param schemeId      方案Id
     * @param dataSetId     数据集
     * @param entityViewId  组织视图Id
     * @return
     */
    public Set<Long> getEntityTreeIdSet(Long modelId, Long schemeId, Long dataSetId, Long entityViewId) {
        Set<Long> result = new HashSet<>(16);
        // An empty model, scheme or data set id gives an empty set; entityViewId is not checked
        // and is passed through as is.
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(schemeId) || IDUtils.isEmptyLong(dataSetId)) {
            return result;
        }
        TemplateEntityPermHelper templateEntityPermHelper = new TemplateEntityPermHelper();
        EntityDimPermHelper entityDimPermHelper = new EntityDimPermHelper();
        // 根据方案下报表管理范围，获取组织实体权限范围
        Set<Long> entityPermInScheme = templateEntityPermHelper.getEntityPermInScheme(schemeId, getModelCacheHelper(modelId), entityViewId);
        // Model managers skip the dimension permission filter and receive the scheme's whole
        // organization scope.
        boolean modelManager = ModelServiceHelper.isModelManager(modelId);
        if (!modelManager) {
            // 根据组织维度设置的控制方案，获取到有权限的组织集合
            Set<Long> hasPermOrgIdSet = entityDimPermHelper.getHasPermOrgIdSet(modelId, dataSetId);
            // A null set means the organization dimension has no permission control, so the scheme
            // scope is returned unfiltered; an empty set would instead filter everything out.
            if (hasPermOrgIdSet == null) {
                log.info("entity dim has not set perm.");
                return entityPermInScheme;
            }
            // retainAll narrows the set returned by the scheme helper in place, e.g. scheme scope
            // {1,2,3} with permitted {2,3,4} leaves {2,3}.
            entityPermInScheme.retainAll(hasPermOrgIdSet);
        }
        return entityPermInScheme;
    }

    /**
     * 组装左侧树模板节点Id集合（根据权限、控制条件展示）
     *
     * @param modelId           模型Id
     * @param schemeId          方案Id
     * @param schemeAssignId    报表分配方案Id
     * @param entityViewId      组织视图Id
     * @param dispatchEntityIdSet         组织Id集合
     * @param templateQuoteEntityMap      模板引用组织范围
     */
    public Set<Long> getTemplateTreeIdSet(Long modelId, Long schemeId, Long schemeAssignId, Long entityViewId,
                                          Set<Long> dispatchEntityIdSet, Map<Long, Set<Long>> templateQuoteEntityMap) {
        Set<Long> result = new HashSet<>(16);
        // Without dispatched organizations no template can match, so an empty set is returned
        // before any cache or permission lookup.
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(schemeId) || CollectionUtils.isEmpty(dispatchEntityIdSet)) {
            return result;
        }
        // 获取模型缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        TemplateEntityPermHelper templateEntityPermHelper = new TemplateEntityPermHelper();
        // 根据方案下报表管理范围，获取模板权限范围
        Set<Long> templatePermInScheme = templateEntityPermHelper.getTemplatePermInScheme(schemeId);
        // As with the organization tree, model managers keep the whole scheme template scope
        // without the per-user template filter.
        boolean modelManager = ModelServiceHelper.isModelManager(modelId);
        if (!modelManager) {
            // 根据模板设置的控制方案，获取到有权限的模板集合
            TemplateUserQueryResult userTemplatePermByModel = TemplatePermServiceHelper.getUserTemplatePermByModel(modelId, TemplateTypeEnum.BUDGET);
            // Unlike the organization tree, missing template permission data yields an empty tree
            // rather than the unfiltered scope.
            if (userTemplatePermByModel == null) {
                log.info("getTemplateTreeIdSet:userTemplatePermByModel is null.");
                return result;
            }
            Set<Long> hasPermTemplateIdSet = userTemplatePermByModel.getTemplates();
            templatePermInScheme.retainAll(hasPermTemplateIdSet);
        }
        // 页面维度引用了组织维度的模板，直接加入左侧树
        Set<Long> quoteTemplateIdSetInPageDim = getQuoteTemplateIdSetInPageDim(modelCacheHelper, modelId);
        // Templates whose page dimension quotes the organization root are added without any check
        // against the dispatched organizations, but only if they survived the permission filter
        // above.
        if (CollectionUtils.isNotEmpty(quoteTemplateIdSetInPageDim)) {
            for (Long templateId : templatePermInScheme) {
                if (quoteTemplateIdSetInPageDim.contains(templateId)) {
                    result.add( templateId);
                }
            }
        }
        // The map acts as an in/out cache for the caller: it is filled only when passed empty, a
        // non-empty map is used as given, and a null map skips the organization matching below.
        if (templateQuoteEntityMap != null && templateQuoteEntityMap.size() == 0) {
            templateQuoteEntityMap.putAll(entityIdQuoteInTemplate(templatePermInScheme, modelCacheHelper, schemeId, schemeAssignId, entityViewId, modelId));
        }
        // 以左侧组织树（执行单位子节点）作为组织条件过滤
        Map<Long, Set<Long>> entityMap = new HashMap<>(16);
        // Builds a reverse index from every member returned for the ALL range under a dispatched
        // organization to the dispatched ids it was found under. For example, dispatched 10 whose
        // range lists 11 and 12 gives 11->{10} and 12->{10}.
        for (Long entityId : dispatchEntityIdSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
            // Dispatched ids that are not members of the given organization view are ignored.
            if (member == null) {
                continue;
            }
            List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, member.getNumber(), RangeEnum.ALL.getIndex());
            for (Member member1 : members) {
                Set<Long> longs = entityMap.computeIfAbsent(member1.getId(), t -> new HashSet<>(16));
                longs.add( entityId);
            }
        }
        // With no quote map, only the page-dimension templates collected above are returned.
        if (templateQuoteEntityMap == null) {
            return result;
        }
        // A template is kept if it quotes any dispatched organization directly, or else if any
        // organization it quotes lies inside a dispatched organization's range. For example, a
        // template quoting {12} with dispatched {10} is kept through entityMap's entry for 12.
        for (Map.Entry<Long, Set<Long>> entry : templateQuoteEntityMap.entrySet()) {
            Long templateId = entry.getKey();
            Set<Long> entityInTemplateSet = entry.getValue();
            boolean hasRetain = false;
            for (Long aLong : dispatchEntityIdSet) {
               if (entityInTemplateSet.contains(aLong)) {
                   hasRetain = true;
                   break;
               }
            }
            if (hasRetain) {
                result.add( templateId);
            } else {
                // 判断是否是作为子节点  是的话也显示
                for (Long aLong : entityInTemplateSet) {
                    Set<Long> longs = entityMap.get(aLong);
                    if (CollectionUtils.isNotEmpty(longs)) {
                        result.add( templateId);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取指定模板维度只引用当前组织的模板Id集合
     * @param modelCacheHelper
     * @param modelId
     * @return
     */
    public Set<Long> getQuoteTemplateIdSetInPageDim(IModelCacheHelper modelCacheHelper, Long modelId) {
        // A null helper gives an empty, mutable set instead of calling the quote service.
        if (modelCacheHelper == null) {
            return new HashSet<>(16);
        }
        // The organization root member is looked up by using the dimension number as the member
        // number; its dimension id and its own id are then sent to the remote quote service,
        // filtered to template resources.
        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getNumber());
        Dimension entityDim = entityMember.getDimension();
        Set<Long> rootEntityId = new HashSet<>(16);
        rootEntityId.add( entityMember.getId());
        // The service result is cast unchecked and returned as is, with no copy or null
        // replacement.
        Set<Long> templateIdSet = (Set<Long>) DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                "queryQuote", new Object[]{modelId, entityDim.getId(), rootEntityId, MemberQuoteResourceEnum.Template.getType()});
        return templateIdSet;
    }

    /**
     * 获取组织层级集合
     * @param modelCacheHelper
     * @param entityId
     * @param entityRange
     * @return
     */
    public Set<Long> parseEntityRangeIdSet(IModelCacheHelper modelCacheHelper, Long entityViewId, Long entityId, Integer entityRange) {
        // The fallback is the immutable empty set, so callers must only read the result;
        // entityIdQuoteInTemplate only reads it, through addAll.
        Set<Long> result = Collections.emptySet();
        if (modelCacheHelper == null) {
            return result;
        }
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
        if (member == null) {
            return result;
        }
        // entityRange is passed straight through as the range index of the member query, so the
        // returned ids are whatever that range selects around the given member.
        List<Member> member1 = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, member.getNumber(), entityRange);
        return member1.stream().map(BaseCache::getId).collect(Collectors.toSet());
    }

    /**
     * 获取各模板引用的组织成员Id集合
     * @param templateIdSet
     * @param modelCacheHelper
     * @param schemeId
     * @param schemeAssignId
     * @param entityViewId
     * @param modelId
     * @return
     */
    public Map<Long, Set<Long>> entityIdQuoteInTemplate(Set<Long> templateIdSet, IModelCacheHelper modelCacheHelper,
                                                        Long schemeId, Long schemeAssignId, Long entityViewId, Long modelId) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (modelCacheHelper == null) {
            return result;
        }
        // The root member is fetched only to reach the organization dimension, whose id selects
        // the quotes and whose number selects the scheme variables.
        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getNumber());
        Dimension entityDim = entityMember.getDimension();
        // 查询模板引用的成员：模板Id -> 维度Id -> [成员Id, 范围, 类型]
        Map<Long, Map<Long, List<Object[]>>> memberTemplateQuoteMap = (Map<Long, Map<Long, List<Object[]>>>) DispatchServiceHelper.invokeBizService("epm",
                "eb", "MemberQuoteService","queryTemplateQuote",new Object[]{templateIdSet});

        // 获取模板引用的变量Id
        Set<Long> varIdSet = getVarIdSet(memberTemplateQuoteMap);

        Map<String, String> entityVarMap;
        Map<Long, String> varIdNumMap;
        // Scheme variable values and variable numbers are loaded only when some quote is of the
        // variable type; otherwise empty maps keep the lookups below harmless.
        if (varIdSet.isEmpty()) {
            entityVarMap = new HashMap<>(16);
            varIdNumMap = new HashMap<>(16);
        } else {
            entityVarMap = getSchemeEntityVarMap(modelId, entityDim, schemeAssignId);
            varIdNumMap = getVarIdNumMap(varIdSet);
        }

        // The property cache is created lazily on the first attribute-value quote and then reused
        // for the rest of the call.
        MemberPropCache memberPropCache = null;

        // 对于不同模板引用相同层级的成员，仅计算一次。
        Map<String, Set<Long>> memberCacheMap = Maps.newLinkedHashMap();

        // Quotes with the ONLY range add their id directly. Other ranges are expanded once per key
        // of the form view!member!range, e.g. view 7, member 100 and range r give "7!100!r", so
        // templates that share a quote reuse one member lookup.
        int only = RangeEnum.ONLY.getIndex();

        // Every requested template gets an entry, which stays empty when the template has no
        // quotes or none on the organization dimension.
        for (Long templateId : templateIdSet) {
            // 模板引用的组织Id集合
            Set<Long> entityQuoteIdSet = result.computeIfAbsent(templateId, t -> new HashSet<>(16));

            Map<Long, List<Object[]>> memberQuoteMap = memberTemplateQuoteMap.get(templateId);
            if (memberQuoteMap == null || memberQuoteMap.size() == 0) {
                continue;
            }
            // 组织维度引用的成员
            List<Object[]> directQuoteMember = memberQuoteMap.get(entityDim.getId());
            if (directQuoteMember == null) {
                continue;
            }

            // Type codes are turned into strings because the quote rows carry the type as a String
            // in their third slot.
            String MEMBER = MemberTypeEnum.MEMBER.getType() + "";
            String VARIABLE = MemberTypeEnum.VARIABLE.getType() + "";
            String ATTRIBUTEVALUE = MemberTypeEnum.ATTRIBUTEVALUE.getType() + "";
            for (Object[] idRangeType : directQuoteMember) {
                // Quote rows are expected as exactly [member id, range, type]; any other shape is
                // skipped silently.
                if (idRangeType == null || idRangeType.length != 3) {
                    continue;
                }
                Long memId = IDUtils.toLong(idRangeType[0]);
                Integer memRange = (Integer) idRangeType[1];
                String memType = (String) idRangeType[2];

                if (MEMBER.equals(memType)) {
                    if (only == memRange) {
                        entityQuoteIdSet.add(memId);
                    } else {
                        String memberKey = "" +entityViewId + '!' + memId + '!' + memRange;
                        // Expansions are cached even when empty, which happens when the member is
                        // missing from the view, so a missing member is looked up only once.
                        Set<Long> tmpMemberSets = memberCacheMap.computeIfAbsent(memberKey, f -> parseEntityRangeIdSet(modelCacheHelper, entityViewId, memId, memRange));
                        entityQuoteIdSet.addAll(tmpMemberSets);
                    }
                } else if (VARIABLE.equals(memType)) {
                    // A variable quote is resolved in two steps: the variable id maps to its
                    // number through the variable table, and that number maps to an organization
                    // number through the scheme's variable values. The organization is then
                    // expanded with the quote's range; a miss at either step contributes nothing.
                    String varNumber = varIdNumMap.get(memId);
                    if (StringUtils.isNotBlank(varNumber)) {
                        String orgFoundByVar = entityVarMap.get(varNumber);
                        if (StringUtils.isNotBlank(orgFoundByVar)) {
                            List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, orgFoundByVar, memRange);
                            if (members != null && members.size() > 0) {
                                members.forEach(e -> entityQuoteIdSet.add(e.getId()));
                            }
                        }
                    }
                } else if (ATTRIBUTEVALUE.equals(memType)) {
                    // 直接引用了组织属性值，这时需要找到组织属性值下各个组织
                    if (memberPropCache == null) {
                        memberPropCache = MemberPropCacheService.getOrCreate(modelId);
                    }
                    // Property-value quotes add every organization carrying that value; the
                    // quote's range is not applied here.
                    List<Member> members = memberPropCache.getMembersByPropValues(entityDim.getId(), memId);
                    if (members != null && members.size() > 0) {
                        members.forEach(e -> entityQuoteIdSet.add(e.getId()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the report-process variable values for the scheme assignment, keeps those of the
     * organization dimension, and strips each key after its first "!", e.g. "ORGVAR!x" becomes
     * "ORGVAR". Keys sharing a prefix overwrite earlier values, and a null result gives an empty
     * map.
     */
    private Map<String, String> getSchemeEntityVarMap(Long modelId, Dimension entityDim, Long schemeAssignId) {
        // 通过方案获取定义的变量
        Map<String, String> entityVarMap = Maps.newLinkedHashMap();

        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(ProcessTypeEnum.REPORT.getIndex(), modelId, schemeAssignId);
        if (varValues ==  null) {
            return entityVarMap;
        }
        Map<String, String> entityVarMapWithName = varValues.get(entityDim.getNumber());
        if (entityVarMapWithName != null) {
            // 变量名称  =---> 编码
            for (Map.Entry<String, String> entry : entityVarMapWithName.entrySet()) {
                String key = entry.getKey();
                entityVarMap.put(key.split("!")[0], entry.getValue());
            }
        }
        return entityVarMap;
    }

    /**
     * 基于类型过滤出引用的成员Id
     *
     * @param memberTemplateQuoteMap
     * @param memberTypeEnum
     * @return
     */
    private Set<Long> getQuoteMemIdByType(Map<Long, Map<Long, List<Object[]>>> memberTemplateQuoteMap, MemberTypeEnum memberTypeEnum) {
        // Scans every template and every dimension, not only the organization dimension,
        // collecting the ids of rows whose type matches. Rows that are null or not three elements
        // long are ignored.
        Set<Long> varIds = Sets.newHashSet();
        if (memberTemplateQuoteMap == null || memberTypeEnum == null) {
            return varIds;
        }

        String MEMTYPE = memberTypeEnum.getType() + "";
        for (Map.Entry<Long, Map<Long, List<Object[]>>> entry : memberTemplateQuoteMap.entrySet()) {
            Map<Long, List<Object[]>> dimId2MemInfo = entry.getValue();
            for (List<Object[]> memIdRangeTypes : dimId2MemInfo.values()) {
                for (Object[] memIdRangeType : memIdRangeTypes) {
                    if (memIdRangeType != null && memIdRangeType.length == 3 && MEMTYPE.equals(memIdRangeType[2])) {
                        varIds.add(IDUtils.toLong(memIdRangeType[0]));
                    }
                }
            }
        }
        return varIds;
    }

    /**
     * Variable ids from all dimensions are collected, so numbers may be loaded for variables that
     * the organization expansion never looks up.
     */
    private Set<Long> getVarIdSet(Map<Long, Map<Long, List<Object[]>>> memberTemplateQuoteMap) {
        return getQuoteMemIdByType(memberTemplateQuoteMap, MemberTypeEnum.VARIABLE);
    }

    private Map<Long, String> getVarIdNumMap(Set<Long> varIds) {
        // Loads variable numbers in one query with an id "in" filter; it is only called with a
        // non-empty id set, and null rows are skipped.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_periodvariable", "id, number",
                new QFilter[]{new QFilter("id", "in", varIds)});
        Map<Long, String> varIdNumberMap = new LinkedHashMap<>(16);
        if (CollectionUtils.isEmpty(query)) {
            return varIdNumberMap;
        }
        for (DynamicObject value : query) {
            if (value == null) {
                continue;
            }
            varIdNumberMap.put(value.getLong("id"), value.getString("number"));
        }
        return varIdNumberMap;
    }

    /**
     * 获取组织树根节点
     * @param modelCacheHelper
     * @return
     */
    public TreeNode getEntityRootNode(IModelCacheHelper modelCacheHelper) {
        TreeNode rootNode = new TreeNode();
        // A null helper gives a placeholder node with localized text and empty id and parent, so
        // the tree can still render.
        if (modelCacheHelper == null) {
            rootNode.setText(ResManager.loadKDString("组织", "ReportPreparationListPlugin_38", "epm-eb-formplugin", new Object[0]));
            rootNode.setId("");
            rootNode.setParentid("");
            return rootNode;
        }
        // The root node shows the organization root member, with its id as the node id as a string
        // and an empty parent.
        Member rootEntityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getNumber());
        rootNode.setText(rootEntityMember.getName());
        rootNode.setParentid("");
        rootNode.setId(rootEntityMember.getId() + "");
        return rootNode;
    }

    /**
     * 获取根目录树节点
     *
     * @param modelId       模型Id
     * @return
     */
    public TreeNode getTemplateRootNode(Long modelId) {
        TreeNode rootNode = new TreeNode();
        // 模板分类
        rootNode.setText(ResManager.loadKDString("模板分类", "ReportPreparationListPlugin_3", "epm-eb-formplugin", new Object[0]));
        rootNode.setId("");
        rootNode.setParentid("");
        if (IDUtils.isEmptyLong(modelId)) {
            return rootNode;
        }
        // 根节点
        QFilter filter = new QFilter("model", "=", modelId);
        // Root catalogs are those with parent id 0 in the model; if several exist, only the first
        // row's name is used.
        filter.and("parent.id", "=", 0);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog",
                "id, parent.id, name", filter.toArray());
        if (CollectionUtils.isEmpty(query)) {
            return rootNode;
        }
        DynamicObject dynamicObject = query.get(0);
        rootNode.setText(dynamicObject.getString("name"));
        rootNode.setId("");
        rootNode.setParentid("");
        return rootNode;
    }

    /**
     * 判断是否能添加报表
     * @param templateEntityRangeMap            key-templateId value-分配的组织Id或组织范围（组织Id#范围）
     * @param templateId                        templateId
     * @param entityId                          orgId
     * @param quoteTemplateIdSetInPageDim       指定门户下不同维度只引用单元的模板集合
     * @param entityIdQuoteInTemplate           模板引用组织
     * @param modelCacheHelper
     * @param entityViewId                      组织视图
     * @param entityRangeCache                  组织层级缓存
     * @param userTemplatePermDetails           模板权限明细
     * @return
     */
    public boolean canAddReportProcess( Map<Long, Set<Object>> templateEntityRangeMap, Long templateId, Long entityId,
                                            Set<Long> quoteTemplateIdSetInPageDim, Map<Long, Set<Long>> entityIdQuoteInTemplate,
                                            IModelCacheHelper modelCacheHelper, Long entityViewId, Map<String, List<Member>> entityRangeCache,
                                            TemplateUserQueryResult userTemplatePermDetails) {
        // 模板未分配组织时不可添加
        Set<Object> dispatchEntityId = templateEntityRangeMap.get(templateId);
        // Checks run in a fixed order and the first failure returns false: dispatch assignment,
        // then the template's organization quotes (unless it is a page-dimension template), then
        // template permission, then dispatch range membership.
        if (CollectionUtils.isEmpty(dispatchEntityId)) {
            return false;
        }

        // 页面维度引用组织的模板，不校验模板引用的组织
        boolean entityInPageDimTemplate = CollectionUtils.isNotEmpty(quoteTemplateIdSetInPageDim)
                && quoteTemplateIdSetInPageDim.contains(templateId);
        // The quote check passes if the organization is quoted directly, or if any member in its
        // ALL range is quoted. For example, organization 10 whose range lists 12 passes for a
        // template quoting {12}.
        if (!entityInPageDimTemplate) {
            if (entityIdQuoteInTemplate == null || entityIdQuoteInTemplate.size() == 0) {
                return false;
            }
            Set<Long> entityInTemplate = entityIdQuoteInTemplate.get(templateId);
            if (CollectionUtils.isEmpty(entityInTemplate)) {
                return false;
            }
            // 此处要做实质串的判断，因为比如我直接用深圳，上级用广东，我属于上级成员
            if (!entityInTemplate.contains(entityId)) {
                // 获取当前组织的范围成员
                List<Member> memberList = null;
                if (entityRangeCache != null) {
                    // The cache key uses the "#50" suffix and lives in the same map as the
                    // dispatch range keys below, so one cache serves both checks.
                    memberList = entityRangeCache.get( entityId + "#50");
                }
                if (memberList == null) {
                    // When the organization is not found in the view, memberList stays null and
                    // this check does not reject the pair.
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
                    if (member != null) {
                        memberList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, member.getNumber(), RangeEnum.ALL.getIndex());
                        if (memberList != null && entityRangeCache != null) {
                            entityRangeCache.put(entityId + "#50", memberList);
                        }
                    }
                }
                // 判断是否有实质相交
                if (memberList != null) {
                    boolean flag = false;
                    for (Member member1 : memberList) {
                        if (entityInTemplate.contains(member1.getId())) {
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        return false;
                    }
                }
            }
        }
        // Permission is checked only when details exist and the user lacks full permission. A
        // template whose organization set is exactly {0} is allowed for every organization;
        // otherwise the organization must be listed.
        if (userTemplatePermDetails != null && !userTemplatePermDetails.isHasAllPerm()) {
            // 是否有模板权限
            Map<Long, Set<Long>> templateEntityMap = userTemplatePermDetails.getTemplateEntityMap();
            if (templateEntityMap == null) {
                return false;
            }
            Set<Long> entityIds = templateEntityMap.get(templateId);
            boolean flag;
            if (CollectionUtils.isEmpty(entityIds)) {
                flag = false;
            } else if (entityIds.size() == 1 && entityIds.contains(0L)) {
                flag = true;
            } else {
                flag = entityIds.contains(entityId);
            }
            if (!flag) {
                return false;
            }
        }
        // A direct id match passes at once. Otherwise only String entries of the form orgId#range
        // are expanded and searched, and non-String entries are skipped. For example, "100#r"
        // lists members of organization 100 under range r.
        if (!dispatchEntityId.contains( entityId)) {
            // 是不是在dispatchEntityId的层级范围内
            boolean inDispatchEntityRange = false;
            for (Object entityRangeObj : dispatchEntityId) {
                List<Member> memberList = null;
                if (!(entityRangeObj instanceof String)) {
                    continue;
                }
                String entityRange = entityRangeObj.toString();
                if (entityRangeCache != null) {
                    memberList = entityRangeCache.get(entityRange);
                }
                if (memberList == null) {
                    String[] split = entityRange.split("#");
                    Long orgId = Long.parseLong(split[0]);
                    int range = Integer.parseInt(split[1].trim());
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, orgId);
                    // Range members are loaded only when a cache map is supplied; without one,
                    // memberList stays null and the entry cannot match.
                    if (member != null && entityRangeCache != null) {
                        memberList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, member.getNumber(), range);
                        if (memberList != null) {
                            entityRangeCache .put(entityRange, memberList);
                        }
                    }
                }
                if (memberList != null) {
                    for (Member member1 : memberList) {
                        if (member1.getId().equals(entityId)) {
                            inDispatchEntityRange = true;
                            break;
                        }
                    }
                }
                if (inDispatchEntityRange) {
                    break;
                }
            }
            return inDispatchEntityRange;
        }
        return true;
    }

    private TemplateEntityPermHelper templateEntityPermHelper = null;
    /**
     * The helper is created on first use and kept on this instance; the report listing methods
     * obtain the scheme's dispatch range map through it.
     */
    public TemplateEntityPermHelper getTemplateEntityPermHelper() {
        if (templateEntityPermHelper == null) {
            templateEntityPermHelper = new TemplateEntityPermHelper();
        }
        return templateEntityPermHelper;
    }

    public List<ReportProcess> getCurrentEntityAllReportProcess(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                                IModelCacheHelper modelCacheHelper, Long orgViewId, Long schemeId, Long schemeAssignId,
                                                                Long currentEntityId, Set<Long> templateIds) {
        // Wraps the single organization in a set and delegates to the set-based overload.
        Set<Long> entityIds = new HashSet<>(16);
        entityIds.add( currentEntityId);
        return getCurrentEntityAllReportProcess(modelId, periodId, dataTypeId, versionId, modelCacheHelper, orgViewId,
                schemeId, schemeAssignId, entityIds, templateIds);
    }

    public List<ReportProcess> getCurrentTemplateAllReportProcess(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                                IModelCacheHelper modelCacheHelper, Long orgViewId, Long schemeId, Long schemeAssignId,
                                                                Long templateId, Set<Long> entityIds) {
        // Wraps the single template in a set and delegates to the set-based overload, which
        // filters by both sets.
        Set<Long> templateIds = new HashSet<>(16);
        templateIds.add( templateId);
        return getCurrentEntityAllReportProcess(modelId, periodId, dataTypeId, versionId, modelCacheHelper, orgViewId,
                schemeId, schemeAssignId, entityIds, templateIds);
    }


    /**
     * 获取当前组织拥有的报告
     * @param modelId
     * @param periodId
     * @param dataTypeId
     * @param versionId
     * @param modelCacheHelper
     * @param orgViewId
     * @param schemeId
     * @param schemeAssignId
     * @param entityIds
     * @param templateIds
     * @return
     */
    public List<ReportProcess> getCurrentEntityAllReportProcess(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                                IModelCacheHelper modelCacheHelper, Long orgViewId, Long schemeId, Long schemeAssignId,
                                                                Set<Long> entityIds, Set<Long> templateIds) {
        // Queries the reports for the cross product of organizations and templates, builds the
        // shared check inputs once, and keeps each report that canAddReportProcess accepts, in the
        // order the service returned them.
        List<ReportProcess> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(templateIds) || CollectionUtils.isEmpty(entityIds)) {
            return result;
        }
        // 查询组织和模板对应的报告
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId, periodId, dataTypeId, versionId, entityIds, templateIds);
        // 页面维度引用组织的模板
        Set<Long> quoteTemplateIdSetInPageDim = getQuoteTemplateIdSetInPageDim(modelCacheHelper, modelId);

        Map<Long, Set<Long>> entityIdQuoteInTemplate = entityIdQuoteInTemplate(templateIds, modelCacheHelper, schemeId, schemeAssignId, orgViewId, modelId);
        // [templateId to entityRange]
        Map<Long, Set<Object>> templateEntityRangeMap = getTemplateEntityPermHelper().getTemplateEntityRangeMap(schemeId);
        // 模板权限明细
        TemplateUserQueryResult userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, templateIds, entityIds);
        // The range cache lives for this call only and is shared by all checks in it.
        Map<String, List<Member>> entityRangeCache = new HashMap<>(16);
        for (ReportProcess reportProcess : reportProcessList) {
            Long entityId = reportProcess.getEntityId();
            Long templateId = reportProcess.getTemplateId();
            boolean b = canAddReportProcess(templateEntityRangeMap, templateId, entityId ,quoteTemplateIdSetInPageDim,
                    entityIdQuoteInTemplate, modelCacheHelper, orgViewId, entityRangeCache, userTemplatePermDetails);
            if (b) {
                result.add( reportProcess);
            }
        }
        return result;
    }

    /**
     * 获取没有任何可添加报告的组织集合
     * @param modelId
     * @param periodId
     * @param dataTypeId
     * @param versionId
     * @param modelCacheHelper
     * @param orgViewId
     * @param schemeId
     * @param schemeAssignId
     * @param entityIds
     * @param templateIds
     * @return
     */
    public Set<Long> commitOrgIsAllHaveRpt(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                             IModelCacheHelper modelCacheHelper, Long orgViewId, Long schemeId, Long schemeAssignId,
                                             Set<Long> entityIds, Set<Long> templateIds) {
        // Returns the organizations that have no report in the submission filter statuses, or
        // whose reports all fail canAddReportProcess.
        Set<Long> result = new HashSet<>(16);
        if (CollectionUtils.isEmpty(templateIds) || CollectionUtils.isEmpty(entityIds)) {
            return result;
        }
        // 页面维度引用组织的模板
        Set<Long> quoteTemplateIdSetInPageDim = getQuoteTemplateIdSetInPageDim(modelCacheHelper, modelId);

        Map<Long, Set<Long>> entityIdQuoteInTemplate = entityIdQuoteInTemplate(templateIds, modelCacheHelper, schemeId, schemeAssignId, orgViewId, modelId);
        // [templateId to entityRange]
        Map<Long, Set<Object>> templateEntityRangeMap = getTemplateEntityPermHelper().getTemplateEntityRangeMap(schemeId);
        // 模板权限明细
        TemplateUserQueryResult userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, templateIds, entityIds);
        // 按状态筛选
        Map<Long, Set<Long>> reportProcessMap = ReportProcessAggService.getInstance().getReportProcessMap(modelId, periodId, dataTypeId, versionId,
                entityIds, templateIds, ReportSubmitRangeController.RPTFILTERSTATUS);
        Map<String, List<Member>> entityRangeCache = new HashMap<>(16);
        for (Long entityId : entityIds) {
            Set<Long> templateIdsFromRpt = reportProcessMap.get(entityId);
            // The aggregated map links each organization id to the template ids of its reports in
            // those statuses.
            if (CollectionUtils.isEmpty(templateIdsFromRpt)) {
                // 组织下没有任何报告
                result.add( entityId);
                continue;
            }
            // One passing template is enough to keep an organization out of the result.
            boolean flag = false;
            for (Long templateId : templateIdsFromRpt) {
                boolean b = canAddReportProcess(templateEntityRangeMap, templateId, entityId, quoteTemplateIdSetInPageDim,
                        entityIdQuoteInTemplate, modelCacheHelper, orgViewId, entityRangeCache, userTemplatePermDetails);
                if (b) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                result.add( entityId);
            }
        }
        return result;
    }

    /**
     * 取出有效的组织和模板关系
     * @param modelId
     * @param periodId
     * @param dataTypeId
     * @param versionId
     * @param modelCacheHelper
     * @param orgViewId
     * @param schemeId
     * @param schemeAssignId
     * @param entityIds
     * @param templateIds
     * @return
     */
    public Map<Long, Set<Long>> getCurrentUserReportProcessMap(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                               IModelCacheHelper modelCacheHelper, Long orgViewId, Long schemeId, Long schemeAssignId,
                                                               Set<Long> entityIds, Set<Long> templateIds, Set<String> rptFilterStatus) {
        // Same inputs as the other listing methods, but returns, for each organization, the
        // templates whose reports in the given statuses pass the check; organizations with none
        // are left out of the map.
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(templateIds) || CollectionUtils.isEmpty(entityIds)) {
            return result;
        }
        // 页面维度引用组织的模板
        Set<Long> quoteTemplateIdSetInPageDim = getQuoteTemplateIdSetInPageDim(modelCacheHelper, modelId);

        // [templateId to 引用组织]
        Map<Long, Set<Long>> entityIdQuoteInTemplate = entityIdQuoteInTemplate(templateIds, modelCacheHelper, schemeId, schemeAssignId, orgViewId, modelId);
        Map<Long, Set<Object>> templateEntityRangeMap = getTemplateEntityPermHelper().getTemplateEntityRangeMap(schemeId);
        // 模板权限明细
        TemplateUserQueryResult userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, templateIds, entityIds);
        Map<Long, Set<Long>> reportProcessMap = ReportProcessAggService.getInstance().getReportProcessMap(modelId, periodId,
                dataTypeId, versionId, entityIds, templateIds, rptFilterStatus);
        Map<String, List<Member>> entityRangeCache = new HashMap<>(16);
        for (Long entityId : entityIds) {
            Set<Long> templateIdsFromRpt = reportProcessMap.get(entityId);
            if (CollectionUtils.isEmpty(templateIdsFromRpt)) {
                continue;
            }
            for (Long templateId : templateIdsFromRpt) {
                boolean b = canAddReportProcess(templateEntityRangeMap, templateId, entityId, quoteTemplateIdSetInPageDim,
                        entityIdQuoteInTemplate, modelCacheHelper, orgViewId, entityRangeCache, userTemplatePermDetails);
                if (b) {
                    Set<Long> longs = result.computeIfAbsent(entityId, t -> new HashSet<>(16));
                    longs.add( templateId);
                }
            }
        }
        return result;
    }

    /**
     * 获取当前用户有权限的组织报告列表（按状态过滤）
     * @param modelId
     * @param periodId
     * @param dataTypeId
     * @param versionId
     * @param modelCacheHelper
     * @param orgViewId
     * @param schemeId
     * @param schemeAssignId
     * @param entityIds
     * @param templateIds
     * @param filterStatus
     * @return
     */
    public Map<Long, List<ReportProcess>> getCurrentUserReportProcessListMap(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                                           IModelCacheHelper modelCacheHelper, Long orgViewId, Long schemeId, Long schemeAssignId,
                                                                           Set<Long> entityIds, Set<Long> templateIds, Set<String> filterStatus) {
        // The report list map is not status-filtered. Status is checked only after a report passes
        // permission, so an organization gets a key, possibly with an empty list, once any of its
        // reports passes, even if none match filterStatus.
        Map<Long, List<ReportProcess>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(templateIds) || CollectionUtils.isEmpty(entityIds)) {
            return result;
        }
        // 页面维度引用组织的模板
        Set<Long> quoteTemplateIdSetInPageDim = getQuoteTemplateIdSetInPageDim(modelCacheHelper, modelId);

        // [templateId to 引用组织]
        Map<Long, Set<Long>> entityIdQuoteInTemplate = entityIdQuoteInTemplate(templateIds, modelCacheHelper, schemeId, schemeAssignId, orgViewId, modelId);
        Map<Long, Set<Object>> templateEntityRangeMap = getTemplateEntityPermHelper().getTemplateEntityRangeMap(schemeId);
        // 模板权限明细
        TemplateUserQueryResult userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, templateIds, entityIds);
        Map<Long, List<ReportProcess>> reportProcessMap = ReportProcessAggService.getInstance().getReportProcessListMap(modelId, periodId,
                dataTypeId, versionId, entityIds, templateIds);
        Map<String, List<Member>> entityRangeCache = new HashMap<>(16);
        for (Long entityId : entityIds) {
            List<ReportProcess> reportProcesses = reportProcessMap.get(entityId);
            if (CollectionUtils.isEmpty(reportProcesses)) {
                continue;
            }
            for (ReportProcess reportProcess : reportProcesses) {
                Long templateId = reportProcess.getTemplateId();
                boolean b = canAddReportProcess(templateEntityRangeMap, templateId, entityId, quoteTemplateIdSetInPageDim,
                        entityIdQuoteInTemplate, modelCacheHelper, orgViewId, entityRangeCache, userTemplatePermDetails);
                if (b) {
                    // The list is created before the status test, which is why passing
                    // organizations may map to an empty list.
                    List<ReportProcess> reportProcessesList = result.computeIfAbsent(entityId, t -> new ArrayList<>(16));
                    if (filterStatus.contains(reportProcess.getStatus())) {
                        reportProcessesList.add(reportProcess);
                    }
                }
            }
        }
        return result;
    }

}
