/*
 * Builds a permission query report for a budget model. getColumns removes columns, matched by
 * caption, that the current form mode and selections do not need. query reads the same custom
 * parameters plus filter fields, collects the selected users or user groups with their related
 * user groups, and passes each one to PermQueryReportUtil.getPermRecord along with dimension,
 * dimension-group and member filters. It returns the rows as an Algo DataSet whose RowMeta comes
 * from the same utility, and rows produced for dimension groups are reordered to follow the
 * single-dimension rows.
 */
package kd.epm.eb.formplugin.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.permission.pojo.UserPermQueryPojo;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.utils.PermQueryReportUtil;

import org.apache.commons.lang3.StringUtils;

public class UserPermListDataPlugin extends AbstractReportListDataPlugin {

    /**
     * Key passed to Algo.create in query; using the class name gives every instance of this plugin
     * the same fixed key.
     */
    private final String algoKey = this.getClass().getName();

    /**
     * The seven caption constants are resolved through ResManager for the current locale when the
     * plugin is created, so they can be compared with column captions from getLocaleValue.
     * getColumns filters columns purely by these caption texts, so a column whose caption differs
     * from these texts is never removed.
     */
    private final String BIZ_MODEL = ResManager.loadKDString("业务模型",
        "UserPermListDataPlugin_1", "epm-eb-formplugin", new Object[0]);

    private final String DIM_GROUP = ResManager.loadKDString("维度组合",
        "UserPermListDataPlugin_2", "epm-eb-formplugin", new Object[0]);

    private final String GROUP_MEMBER_NUMBER = ResManager.loadKDString("维度组合成员编码",
        "UserPermListDataPlugin_3", "epm-eb-formplugin", new Object[0]);

    private final String GROUP_MEMBER_NAME = ResManager.loadKDString("维度组合成员名称",
        "UserPermListDataPlugin_4", "epm-eb-formplugin", new Object[0]);

    private final String DIMENSION = ResManager.loadKDString("维度",
        "UserPermListDataPlugin_5", "epm-eb-formplugin", new Object[0]);

    private final String DIM_MEMBER_NUMBER = ResManager.loadKDString("维度成员编码",
        "UserPermListDataPlugin_6", "epm-eb-formplugin", new Object[0]);

    private final String DIM_MEMBER_NAME = ResManager.loadKDString("维度成员名称",
        "UserPermListDataPlugin_7", "epm-eb-formplugin", new Object[0]);

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        ReportQueryParam queryParam = this.getQueryParam();
        Map<String, Object> param = queryParam.getCustomParam();
        String formType = "";
        String dimGroup = "";
        String dimension = "";
        // Without custom parameters all three values stay empty, which falls through to the branch
        // that hides only the dimension-group columns.
        if (param != null) {
            formType = (String) param.get("formType");
            dimGroup = param.get("selectdimgroup") == null ? "" : String.valueOf(param.get("selectdimgroup"));
            dimension = param.get("selectdimension") == null ? "" : String.valueOf(param.get("selectdimension"));
        }
        List<AbstractReportColumn> columnList = new ArrayList<>(10);
        // In manage mode the business-model column and all three dimension-group columns are
        // removed, whatever group or dimension is selected.
        if (StringUtils.equals("manage", formType)) {
            for (AbstractReportColumn abstractReportColumn : columns) {
                LocaleString caption = abstractReportColumn.getCaption();
                String localeValue = caption.getLocaleValue();
                if (!this.BIZ_MODEL.equals(localeValue)
                    && !this.DIM_GROUP.equals(localeValue)
                    && !this.GROUP_MEMBER_NUMBER.equals(localeValue)
                    && !this.GROUP_MEMBER_NAME.equals(localeValue)) {
                    columnList.add(abstractReportColumn);
                }
            }
        } else {
            // With no dimension group selected, only the three group columns are dropped and the
            // dimension columns stay.
            if (StringUtils.isEmpty(dimGroup)) {
                for (AbstractReportColumn abstractReportColumn : columns) {
                    LocaleString caption = abstractReportColumn.getCaption();
                    String localeValue = caption.getLocaleValue();
                    if (!this.DIM_GROUP.equals(localeValue)
                        && !this.GROUP_MEMBER_NUMBER.equals(localeValue)
                        && !this.GROUP_MEMBER_NAME.equals(localeValue)) {
                        columnList.add(abstractReportColumn);
                    }
                }
            } else {
                // A group is selected but no single dimension, so the dimension columns are hidden
                // and the group columns kept; when both are present every column is returned
                // unchanged.
                if (StringUtils.isEmpty(dimension)) {
                    for (AbstractReportColumn abstractReportColumn : columns) {
                        LocaleString caption = abstractReportColumn.getCaption();
                        String localeValue = caption.getLocaleValue();
                        if (!this.DIMENSION.equals(localeValue) && !this.DIM_MEMBER_NUMBER.equals(localeValue)
                            && !this.DIM_MEMBER_NAME.equals(localeValue)) {
                            columnList.add(abstractReportColumn);
                        }
                    }
                } else {
                    columnList.addAll(columns);
                }
            }

        }
        return columnList;
    }

    @SuppressWarnings("unchecked")
    @Override
    public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {
        Map<String, Object> param = queryParam.getCustomParam();

        String formType = "";
        String userType = "";
        String selectmember = "";
        String selectgroupmemb = "";
        Map<String, Set<Long>> selectGroupMemberIdMap = null;
        Map<String, Set<Long>> selectMemberIdMap = null;
        if (param != null) {
            // String.valueOf turns a missing formType or userType into "null", which matches
            // neither "manage" nor "1" or "2"; a missing user type leaves userMap empty and gives
            // an empty result.
            formType = String.valueOf(param.get("formType"));
            userType = String.valueOf(param.get("userType"));
            selectmember =
                param.get("selectMember") == null ? "" : String.valueOf(param.get("selectMember"));
            selectgroupmemb = param.get("selectGroupMemb") == null ? ""
                : String.valueOf(param.get("selectGroupMemb"));
            // The member id maps arrive as Base64-serialized objects; the unchecked cast assumes
            // they hold Map<String, Set<Long>>.
            selectGroupMemberIdMap =
                param.get("selectGroupMemberIdMap") == null ? null : (Map<String, Set<Long>>) SerializationUtils
                    .deSerializeFromBase64(String.valueOf(param.get("selectGroupMemberIdMap")));
            selectMemberIdMap =
                param.get("selectMemberIdMap") == null ? null : (Map<String, Set<Long>>) SerializationUtils
                    .deSerializeFromBase64(String.valueOf(param.get("selectMemberIdMap")));
        }

        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection selectUsers = filterInfo.getDynamicObjectCollection("selectuser");
        DynamicObjectCollection selectUserGroup = filterInfo.getDynamicObjectCollection("selectusergroup");
        DynamicObject selectModel = filterInfo.getDynamicObject("selectmodel");
        DynamicObject selectBizModel = filterInfo.getDynamicObject("selectbizctrlmodel");

        // selectmodel is read without a null check, so the filter must carry a model; the business
        // model is optional and defaults to 0 and an empty name.
        long modelId = selectModel.getLong("id");
        String modelName = selectModel.getString("name");
        long bizModelId = selectBizModel == null ? 0L : selectBizModel.getLong("id");
        String bizModelName = selectBizModel == null ? "" : selectBizModel.getString("name");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        String selectPermItem = filterInfo.getString("selectpermitem");
        String selectdimension = filterInfo.getString("selectdimension");
        String selectdimgroup = filterInfo.getString("selectdimgroup");
        boolean needBuildDimGroup = false;
        boolean needBuildDimension = false;

        List<List<String>> dimGroups = new ArrayList<>(10);
        // Manage mode clears the permission item and the group member text, so no group member map
        // is built below.
        if (StringUtils.equals("manage", formType)) {
            selectPermItem = "";
            selectgroupmemb = "";
            needBuildDimGroup = false;
        }
        // Each comma-separated dimension becomes its own one-element group, e.g. "A,B," gives
        // [[A],[B]]; empty pieces are skipped.
        if (StringUtils.isNotEmpty(selectdimension)) {
            needBuildDimension = true;
            String[] singleDim = selectdimension.split(",");
            for (String dim : singleDim) {
                if (StringUtils.isNotEmpty(dim)) {
                    dimGroups.add(Collections.singletonList(dim));
                }
            }
        }
        // Groups are separated by commas and their dimensions joined by '#', so "X#Y,Z" appends
        // [X,Y] and [Z] after any single dimensions.
        if (StringUtils.isNotEmpty(selectdimgroup)) {
            needBuildDimGroup = true;
            String[] split = selectdimgroup.split(",");
            for (String s : split) {
                if (StringUtils.isNotEmpty(s)) {
                    dimGroups.add(Arrays.asList(s.split("#")));
                }
            }
        }

        Map<String, Map<String, Set<Long>>> memberFilters = null;

        //格式化维度与具体成员的对应关系
        Map<String, Set<String>> singleMemberMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(selectmember)) {
            // Removing commas turns the selected dimension string into one key, e.g. "A," becomes
            // "A"; with several dimensions the pieces are concatenated into a single key.
            String number = selectdimension.replace(",", "");
            singleMemberMap.put(number, PermQueryReportUtil.getMemberQuery(selectmember));
            // The short-number string is the key under which the id map is registered in
            // memberFilters, so this member filter exists only when an id map was also passed.
            String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCache, Collections.singletonList(number), false);
            if (selectMemberIdMap != null) {
                memberFilters = Maps.newHashMapWithExpectedSize(1024);
                memberFilters.put(dimShortNumsStr, selectMemberIdMap);
            }
        }

        //格式化维度组合与具体成员的对应关系
        Map<String, Set<String>> groupMemberMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(selectgroupmemb)) {
            // Commas are stripped before splitting on '#', e.g. "X#Y," gives [X,Y]; the resulting
            // short-number string keys both memberFilters and groupMemberMap.
            String replace = selectdimgroup.replace(",", "");
            String[] split = replace.split("#");
            String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCache, Arrays.asList(split), false);
            if (selectGroupMemberIdMap != null) {
                // memberFilters stays null when neither id map was supplied and is then passed to
                // getPermRecord as null.
                if (memberFilters == null) {
                    memberFilters = Maps.newHashMapWithExpectedSize(1024);
                }
                memberFilters.put(dimShortNumsStr, selectGroupMemberIdMap);
            }
            groupMemberMap.put(dimShortNumsStr, PermQueryReportUtil.getMemberQuery(selectgroupmemb));
        }

        List<DimMembPermType> permTypes = PermQueryReportUtil.getDimMembPermTypeList(selectPermItem);
        Algo algo = Algo.create(algoKey);
        // The row layout depends on the form type and on whether dimension or group columns are
        // built, which is why the group rows below come in several widths.
        RowMeta rowMeta = PermQueryReportUtil.getRowMeta(modelId, formType, needBuildDimension, needBuildDimGroup);

        // key为所选用户或用户组, value为其关联的用户组
        Map<UserInfo, List<UserInfo>> userMap = new HashMap<>(16);
        // userType "1" reads selected users and "2" reads selected user groups; the last UserInfo
        // argument is false for users and true for groups. Each entry is paired with the user
        // groups that UserUtils.getAllRefUserGropInfo returns for its id.
        if (StringUtils.equals("1", userType)) {
            for (DynamicObject selectUser : selectUsers) {
                long id = selectUser.getLong("id");
                String number = selectUser.getString("number");
                String name = selectUser.getString("name");
                UserInfo userInfo = new UserInfo(id, number, name, false);
                List<UserInfo> allRefUserGroupInfo = UserUtils.getAllRefUserGropInfo(id);
                userMap.put(userInfo, allRefUserGroupInfo);
            }
        } else if (StringUtils.equals("2", userType)) {
            for (DynamicObject selectUser : selectUserGroup) {
                long id = selectUser.getLong("id");
                String number = selectUser.getString("number");
                String name = selectUser.getString("name");
                UserInfo userInfo = new UserInfo(id, number, name, true);
                List<UserInfo> allRefUserGroupInfo = UserUtils.getAllRefUserGropInfo(id);
                userMap.put(userInfo, allRefUserGroupInfo);
            }
        }
        // getPermRecord fills list and also sorts rows into the "single" and "group" buckets; both
        // keys are created up front so the later get calls never return null.
        Map<String, List<Object[]>> permMap = new HashMap<>(16);
        permMap.put("single", Lists.newArrayList());
        permMap.put("group", Lists.newArrayList());
        List<Object[]> list = new ArrayList<>(10);
        List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(modelId);
        // Maps each permission-controlled group's dimension numbers joined by '#' to its name,
        // e.g. dimensions X and Y give the key "X#Y", the same form used in selectdimgroup.
        Map<String, String> dimGroupNameMap = new HashMap<>(permControlDimGroup.size());
        permControlDimGroup.forEach(permDimGroup -> {
            String numStr = permDimGroup.getDimGroup().stream().map(BasedataPojo::getNumber).collect(Collectors.joining("#"));
            dimGroupNameMap.put(numStr, permDimGroup.getName());
        });
        // userMap is a HashMap, so users are processed in no fixed order and rows accumulate in
        // that order.
        for (Map.Entry<UserInfo, List<UserInfo>> userInfoListEntry : userMap.entrySet()) {
            UserPermQueryPojo userPermQueryPojo = new UserPermQueryPojo(modelId,
                bizModelId, userInfoListEntry.getKey(), dimGroups, userInfoListEntry.getValue(), permTypes);
            userPermQueryPojo.setMemberNumberMap(singleMemberMap);
            userPermQueryPojo.setGroupMemberNumberMap(groupMemberMap);
            userPermQueryPojo.setFormType(formType);
            userPermQueryPojo.setNeedBuildGroupColumn(needBuildDimGroup);
            userPermQueryPojo.setNeedBuildDimension(needBuildDimension);
            userPermQueryPojo.setModelName(modelName);
            userPermQueryPojo.setBizModelName(bizModelName);
            PermQueryReportUtil.getPermRecord(userPermQueryPojo, list, dimGroupNameMap, permMap, memberFilters);
        }
        List<Object[]> group = permMap.get("group");

        // Without group rows, the accumulated list is returned as getPermRecord produced it.
        if (CollectionUtils.isEmpty(group)) {
            return algo.createDataSet(list.iterator(), rowMeta);
        } else {
            List<Object[]> single = permMap.get("single");
            // Otherwise list is rebuilt with the single rows first, followed by the group rows
            // regrouped below.
            list.clear();
            list.addAll(single);
            Map<String, Map<String, List<Object[]>>> dimensionPermMap = new HashMap<>(16);
            // Row width is taken from the first group row only, so every group row is read at the
            // same positions. Widths 9, 10, 12 and 13 pick the dimension number and member number
            // from adjacent columns; for example, a 9-wide row uses index 4 for the dimension and
            // 5 for the member.
            int length = group.get(0).length;
            for (Object[] objects : group) {
                String groupMemberNumber = "";
                String groupDimNumber = "";
                if (length == 9) {
                    groupMemberNumber = String.valueOf(objects[5]);
                    groupDimNumber = String.valueOf(objects[4]);
                } else if (length == 10) {
                    groupMemberNumber = String.valueOf(objects[6]);
                    groupDimNumber = String.valueOf(objects[5]);
                } else if (length == 12) {
                    groupMemberNumber = String.valueOf(objects[8]);
                    groupDimNumber = String.valueOf(objects[7]);
                } else if (length == 13) {
                    groupMemberNumber = String.valueOf(objects[9]);
                    groupDimNumber = String.valueOf(objects[8]);
                }

                // A width outside those four leaves both strings empty, so every group row is
                // dropped; a null cell becomes the text "null" and the row is kept.
                if (StringUtils.isNotEmpty(groupMemberNumber) && StringUtils.isNotEmpty(groupDimNumber)) {
                    Map<String, List<Object[]>> stringListMap = dimensionPermMap.get(groupDimNumber);
                    if (stringListMap == null) {
                        // A TreeMap per dimension orders members by their number string, so "M10"
                        // sorts before "M2".
                        stringListMap = new TreeMap<>();
                    }
                    List<Object[]> perms = stringListMap.get(groupMemberNumber);
                    if (CollectionUtils.isEmpty(perms)) {
                        perms = new ArrayList<>(10);
                    }
                    perms.add(objects);
                    stringListMap.put(groupMemberNumber, perms);
                    dimensionPermMap.put(groupDimNumber, stringListMap);
                }
            }
            // Dimensions come out in HashMap order, members within each dimension come out in
            // sorted order, and the rows under one member keep their insertion order.
            Collection<Map<String, List<Object[]>>> values = dimensionPermMap.values();
            for (Map<String, List<Object[]>> value : values) {
                Collection<List<Object[]>> valueList = value.values();
                for (List<Object[]> objects : valueList) {
                    list.addAll(objects);
                }
            }
            return algo.createDataSet(list.iterator(), rowMeta);
        }
    }
}
