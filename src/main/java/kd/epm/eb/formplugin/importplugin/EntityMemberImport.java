/*
 * Imports organisation (entity) dimension members from a spreadsheet, extending the shared
 * dimension-member import with organisation-specific columns and rules. On confirm, click records
 * the model's begin date and the id of its CNY currency member, and in add-and-update mode it also
 * records the numbers of members already flagged as merge nodes. getStructOfMember then caches the
 * intercompany dimension's member numbers with their parent ids, and the inner and outer parent
 * members. checkNumber and checkOtherProperties validate each row and fill its MemberEntity data
 * map, and beforeSaveValidateImportData marks rows that would place inner organisations above or
 * below one another. saveSelfData and updateSelfData copy that data onto the saved members, after
 * which new or changed inner and outer organisations get matching intercompany members, created,
 * hidden or re-shown as needed.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Button;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.MetaUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.cube.dimension.ImportAndExport.MemberEntity;
import kd.epm.eb.formplugin.memberedit.EntityMemberSaveValidator;
import kd.epm.eb.model.utils.EntityVersioningUtil;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;

public class EntityMemberImport extends DimMemImportBasePlugin {
    /**
     * Model begin date read on confirm; saveSelfData uses it as the effective date of the first
     * name-change record of every new member.
     */
    private Date beginDate = null;
    /**
     * Id of the model's currency member numbered CNY, or "0" when the model has none; saveSelfData
     * writes it as the currency of each newly added member.
     */
    private String CNYID = null;
    /**
     * Code stored under IS_INNER_ORG_FIELD for an inner intercompany organisation; filterOrgByData
     * and addValidate compare it against String.valueOf of the stored value, so an absent entry
     * becomes "null" and never matches.
     */
    private static final String IS_INNER_ORG_FLAG = "1";
    /**
     * Key in a row's data map holding the intercompany type code produced by getOrgCata: "0" none,
     * "1" inner, "2" outer.
     */
    private static final String IS_INNER_ORG_FIELD = "orgCata";

    /**
     * Numbers of existing members flagged as merge nodes, filled only in add-and-update mode;
     * checkOtherProperties refuses to turn any of them into an inner intercompany organisation.
     */
    private final Set<String> mergerNum = new LinkedHashSet<>();

    /**
     * Only the confirm button (key btnok) prepares the per-import state; it is filled before the
     * base click handler runs, and any other button goes straight to the base handler.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // The model id comes from the form's custom parameter "model" and scopes the
            // begin-date lookup and both queries below.
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
            this.beginDate = EntityVersioningUtil.getModelBeginDate(modelId);
            QFilter qfNumber = new QFilter("number", "=", "CNY");
            QFilter qfModel = new QFilter("model", "=", modelId);
            QFilter[] qFilters = {qfNumber, qfModel};
            DynamicObject object = QueryServiceHelper.queryOne("epm_currencymembertree", "id", qFilters);
            // A model without a CNY currency member gets "0" here, and that value is what
            // saveSelfData stores as the currency.
            if (object == null) {
                this.CNYID = "0";
            } else {
                this.CNYID = object.getString("id");
            }
            //如果是覆盖操作,那么读取已经勾选的合并节点
            if (isAddAndUpdate()) {
                // Loads the number of each entity member in this model whose mergernode flag is
                // true.
                QFBuilder qf = new QFBuilder();
                QFilter modelFilter = new QFilter("model", "=", modelId);
                QFilter mergerFilter = new QFilter("mergernode", "=", Boolean.TRUE);
                qf.add(modelFilter).add(mergerFilter);
                DynamicObject[] mergerNode = BusinessDataServiceHelper.load("epm_entitymembertree", "number", qf.toArray());
                for (DynamicObject dynamicObject : mergerNode) {
                    mergerNum.add(dynamicObject.getString("number"));
                }
            }

        }
        super.click(evt);
    }

    /**
     * Adds the lookups that the intercompany checks need on top of the base member structure.
     * icNumber maps each intercompany-dimension member number to its parent id, ignIcNumber holds
     * the same numbers in lower case, and icOucNumberMap receives the inner and outer parent
     * members read back under "ICEntity" and "ICOEntity". checkOtherProperties,
     * afterSaveImportData and handleICEntity all read these fields, so they must be filled before
     * rows are checked or saved.
     */
    @Override
    protected Map<String, MemberEntity> getStructOfMember() {
        Map<String, MemberEntity> map = super.getStructOfMember();
        //获取所有的内部组织维度
        Long modelId = getModelId();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("number", "=", SysDimensionEnum.InternalCompany.getNumber());
        // Finds the model's InternalCompany dimension through a cached load; its id restricts the
        // member query below to that dimension.
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache("epm_dimension", "id", builder.toArray());
        SqlBuilder sql = new SqlBuilder();
        // Direct SQL on the internal company member tree table, filtered by model and dimension,
        // with both values bound as parameters.
        sql.append("select fnumber, fparentid from ").append(SysDimensionEnum.InternalCompany.getMemberTreetable()).append(" where fmodelid = ?",modelId);
        sql.append(" and fdimensionid = ?",dimension.getLong("id"));
        try (DataSet ds = DB.queryDataSet("queryICNumber", BgBaseConstant.epm, sql)) {
            // Each row adds the exact number with its parent id and a lower-case copy, so later
            // checks can tell an exact match from one that differs only in letter case.
            if (ds != null) {
                for (Row row : ds) {
                    icNumber.put(row.getString("fnumber"), row.getLong("fparentid"));
                    //不区分大小写的内部组织编码Set
                    ignIcNumber.add(row.getString("fnumber").toLowerCase());
                }
            }
        }
        // Merges the inner and outer parent members returned by getInnAndOutOrg; later code looks
        // them up under the keys "ICEntity" and "ICOEntity".
        icOucNumberMap.putAll(MemberServiceHelper.getInnAndOutOrg(modelId));
        return map;
    }

    /**
     * Adds the organisation-only columns to the fields loaded for existing members;
     * packageSelfProperties copies the intercompany and merge-node flags from those loaded members
     * into their data maps.
     */
    @Override
    protected String getSelectFields() {
        return super.getSelectFields() + ",description,isinnerorg,isouterorg,mergernode";
    }

    /*
    内部组织编码和父级Map
     */
    private final Map<String,Long> icNumber = new LinkedHashMap<>();
    /**
     * Lower-case copies of icNumber's keys. They catch a number that already exists in the
     * intercompany dimension in another letter case, and they tell handleICEntity and
     * afterSaveImportData whether an intercompany member already exists.
     */
    private final Set<String> ignIcNumber = new LinkedHashSet<>();
    /*
    * 内部往来组位和外部往来组织
    * */
    private final Map<String, DynamicObject> icOucNumberMap = new HashMap<>();


    /**
     * Runs only when the base checks pass; a number ending in "offsetentry" is then rejected in
     * both modes, with different messages. In add mode such numbers are reserved, and in update
     * mode offset-entry organisations cannot be updated, so "A01offsetentry" fails either way.
     */
    @Override
    protected String checkNumber(Map<String, MemberEntity> saveData, Set<String> saveLowData, String number,
                                 Map<String, DynamicObject> mainSubNumberValidate) {
        String message = super.checkNumber(saveData, saveLowData, number, mainSubNumberValidate);
        if (StringUtils.isEmpty(message)) {
            if(isadd){
                if (number.endsWith("offsetentry")) {
                    return ResManager.loadKDString("不能使用offsetentry结尾的编码", "EntityMemberImport_0", "epm-eb-formplugin");
                }
            } else {
                if (number.endsWith("offsetentry")) {
                    return ResManager.loadKDString("不能更新抵销分录组织", "EntityMemberImport_2", "epm-eb-formplugin");
                }
            }
        }
        return message;
    }

    /**
     * Reads the organisation-specific cells of one upload row from columnNumber onward, validates
     * them and stores the results in temp's data map. It returns the first error text, or "" on
     * success. The cursor must follow getHeaderData's column order: aggregation, intercompany type
     * (old models only), owner name, owner number, executor name, executor number, the custom
     * properties, four read-only audit columns, an optional disable column, then description.
     */
    @Override
    protected String checkOtherProperties(org.apache.poi.ss.usermodel.Row uploadRow, MemberEntity temp, int columnNumber, DynamicObject mainSubData) {
        Map<String, Object> data = temp.getData();
        // Post-increment reads the current column and moves the cursor to the next one in the same
        // step.
        Cell uploadCell = uploadRow.getCell(columnNumber++);
        String value = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
        // The aggregation cell is checked first; checkAggoprt receives mainSubData as well.
        String message = checkAggoprt(data, value, mainSubData);
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }

        /** 新预算抵销组织不需要：“往来组织类型”，默认为无 */
        if (!BizModel.isNewEBByModel(this.model)) {
            uploadCell = uploadRow.getCell(columnNumber++);
            value = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
            message = checkOrgCata(data, value);
            if (StringUtils.isNotEmpty(message)) {
                return message;
            }

            //判断含合并节点是否为往来组织类型
            String innStr = ResManager.loadKDString("内部往来组织", "EntityMemberImport_11", "epm-eb-formplugin");
            String outStr = ResManager.loadKDString("外部往来组织", "EntityMemberImport_10", "epm-eb-formplugin");
            boolean hasInn = innStr.equals(value);
            boolean hasOut = outStr.equals(value);
            if (hasInn) {
                // Column 0 holds the member number. mergerNum is filled only in add-and-update
                // mode, so in add mode this check never rejects a row.
                String number = POIUtils.getStringValue(uploadRow.getCell(0));
                if (this.mergerNum.contains(number)) {
                    return ResManager.loadKDString("已经勾选合并节点的成员不能修改为内部往来组织", "EntityMemberImport_24",
                            "epm-eb-formplugin");
                }
            }
            if (hasInn || hasOut) {
                // Rejects a number that exists in the intercompany dimension only in another
                // letter case. For example, importing "abc" when "ABC" exists fails, because
                // icNumber lacks "abc" while ignIcNumber contains it.
                if (!this.icNumber.containsKey(temp.getNumber()) && this.ignIcNumber.contains(temp.getNumber().toLowerCase())) {
                    return ResManager.loadKDString("在系统往来组织维度中已经存在该编码的大写或小写编码，请保持一致", "EntityMemberImport_30", "epm-eb-formplugin");
                }
                if(hasInn){
                    // If the number already exists in the intercompany dimension, its parent must
                    // be the inner parent member. A different parent id means it exists under the
                    // other parent, and the row fails; a null parent id means it does not exist
                    // yet and passes.
                    Long parentId = this.icNumber.get(temp.getNumber());

                    DynamicObject innParent = this.icOucNumberMap.get("ICEntity");
                    if (parentId != null && parentId.compareTo(innParent.getLong("id")) != 0) {
                        return ResManager.loadKDString("在系统外部往来组织成员下已经存在该编码", "EntityMemberImport_29", "epm-eb-formplugin");
                    }
                }
                // Mirror check for the outer type, comparing the existing parent id with the
                // ICOEntity member.
                if(hasOut){
                    Long parentId = this.icNumber.get(temp.getNumber());
                    DynamicObject outParent = this.icOucNumberMap.get("ICOEntity");
                    if (parentId != null && parentId.compareTo(outParent.getLong("id")) != 0) {
                        return ResManager.loadKDString("在系统内部往来组织成员下已经存在该编码", "EntityMemberImport_31", "epm-eb-formplugin");
                    }
                }
            }
            // Update-only checks on the stored member from sysMember. The first validator call
            // tests whether the new inner flag conflicts with offset rules, and the second tests
            // whether an offset-entry member's type is being changed. A false left value returns
            // the right value as the row's message.
            if (!isadd) {
                //判断组织已是抵销组织时不能修改为往来组织
                MemberEntity memberEntity = sysMember.get(temp.getNumber());
                EntityMemberSaveValidator validator = new EntityMemberSaveValidator(memberEntity);
                Pair<Boolean, String> validateResult = validator.innerOrgOffsetRuleValidate(memberEntity.getId(),String.valueOf(hasInn),
                        memberEntity.getLongnumber(),getModelId());
                if(!validateResult.getLeft()){
                    return validateResult.getRight();
                }
                //抵销分录不能修改类型
                validateResult = validator.offsetEntityValidate(memberEntity.getId(),String.valueOf(hasInn),String.valueOf(hasOut));
                if(!validateResult.getLeft()){
                    return validateResult.getRight();
                }
            }
        }


        //责任人和执行人
        uploadCell = uploadRow.getCell(columnNumber++);
        String ownerName = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
        uploadCell = uploadRow.getCell(columnNumber++);
        String ownerNumber = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
        uploadCell = uploadRow.getCell(columnNumber++);
        String executorName = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
        uploadCell = uploadRow.getCell(columnNumber++);
        String executorNumber = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
        message = checkOwnerAndExecutor(data, ownerName, ownerNumber, executorName, executorNumber);
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }

        //自定义属性
        message = checkCustomProperty(uploadRow, data, columnNumber, mainSubData);
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }
        if(customProperties != null) {
            columnNumber += customProperties.size();
        }
        // Skips the four audit columns (creator, create time, modifier, modify time) that
        // getHeaderData places after the custom properties. For example, with aggregation at 4,
        // intercompany type at 5, no custom properties and no disable column, the cursor is at 10
        // after the person columns and description is read at 14.
        columnNumber += 4;
        //启用禁用列
        if (Dimension.DISABLE_DIMS.contains(getDimensionNumber())) {
            // Dimensions in Dimension.DISABLE_DIMS also have a view-only enable/disable column
            // before the description.
            columnNumber += 1;
        }

        uploadCell = uploadRow.getCell(columnNumber);
        String _description = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
        // When main/sub control data is present, the description must also pass that control's
        // import check.
        if (mainSubData != null && !BgmdMainSubControlHelper.getInstance()
                .validateDataWhenImport("description", _description, mainSubData)) {
            return this.mainSubErrorMsg;
        }
        // The description length is checked against the metadata of the member tree model obtained
        // through getDt.
        if (!MetaUtils.verifyMetaLength(getDt(), "description", _description)) {
            return ResManager.loadKDString("说明过长。", "DimMemImportBasePlugin_48", "epm-eb-formplugin");
        }
        temp.setDescription(_description);

        // An empty string tells the caller the row passed every check in this method.
        return "";
    }

    /**
     * Metadata type of the member tree model, loaded on first use by getDt and then reused.
     */
    private DynamicObjectType dt = null;

    /**
     * Lazy getter, so the metadata cache is consulted at most once per plugin instance.
     */
    protected DynamicObjectType getDt() {
        if (dt == null) {
            dt = EntityMetadataCache.getDataEntityType(getMemberTreeModel());
        }
        return dt;
    }

    /**
     * Member tree model of the entity dimension; getDt uses it for field-length checks.
     */
    protected String getMemberTreeModel() {
        return SysDimensionEnum.Entity.getMemberTreemodel();
    }

    /**
     * 检查内部往来组织类型
     *
     * @param data  组织临时数据
     * @param value 类型描述
     * @return 检查结果
     */
    private String checkOrgCata(Map<String, Object> data, String value) {
        // A blank cell in add mode stores "0", meaning no intercompany type. In update mode the
        // key is left out, so updateSelfData keeps the member's current flags.
        if (StringUtils.isEmpty(value)) {
            if (isadd) {
                data.put(IS_INNER_ORG_FIELD, "0");
            }
            return "";
        }
        // Unrecognised text is handled by mode. Add mode falls back to "0", while update mode
        // rejects the row, so "内部" gives "0" on add and an error on update.
        String orgCata = getOrgCata(value);
        if (StringUtils.isEmpty(orgCata)) {
            if (isadd) {
                //新增时，不根据往来组织类型更新组织
                data.put(IS_INNER_ORG_FIELD, "0");
            } else {
                return ResManager.loadKDString("输入的往来组织类型不匹配，无法更新", "EntityMemberImport_3", "epm-eb-formplugin");
            }
        } else {
            data.put(IS_INNER_ORG_FIELD, orgCata);
        }
        return "";
    }

    /**
     * 检查责任人和执行人
     *
     * @param data           组织临时数据
     * @param ownerName      责任人名称
     * @param ownerNumber    责任人工号
     * @param executorName   执行人名称
     * @param executorNumber 执行人工号
     * @return 检查结果
     */
    private String checkOwnerAndExecutor(Map<String, Object> data, String ownerName, String ownerNumber, String executorName, String executorNumber) {
        // With all four cells blank, nothing is stored, and an update keeps the member's current
        // owner and executor.
        if (StringUtils.isEmpty(ownerName) && StringUtils.isEmpty(ownerNumber) && StringUtils.isEmpty(executorName) && StringUtils.isEmpty(executorNumber)) {
            return "";
        }
        // One query fetches the candidates for both people; each is then resolved separately from
        // this shared result.
        DynamicObjectCollection users = queryUser(ownerName, ownerNumber, executorName, executorNumber);
        // When no user matches any of the four values, the method returns "" without setting owner
        // or executor.
        if (CollectionUtils.isEmpty(users)) {
            return "";
        }
        //通过工号查找人员，为空则通过名称查找
        Optional<DynamicObject> ownerNameOptional = users.stream().filter(e -> ownerNumber.equals(e.getString("number"))).findFirst();
        if (ownerNameOptional.isPresent() && StringUtils.isNotEmpty(ownerNumber)) {
            data.put("owner", ownerNameOptional.get().getLong("id"));
        } else {
            List<DynamicObject> names = users.stream().filter(e -> ownerName.equals(e.getString("name"))).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(names) && StringUtils.isNotEmpty(ownerName)) {
                return ResManager.loadKDString("责任人或执行人在系统中不存在对应的人员信息，请检查更新。", "EntityMemberImport_34", "epm-eb-formplugin");
            }
            if (names.size() == 1 && StringUtils.isNotEmpty(ownerName)) {
                data.put("owner", names.get(0).getLong("id"));
            } else if (names.size() > 1 && StringUtils.isNotEmpty(ownerName)) {
                return ResManager.loadKDString("责任人或执行人存在重名用户，不能更新。", "EntityMemberImport_35", "epm-eb-formplugin");
            }
        }
        //通过工号查找人员，为空则通过名称查找
        Optional<DynamicObject> executorNumberOptional = users.stream().filter(e -> executorNumber.equals(e.getString("number"))).findFirst();
        if (executorNumberOptional.isPresent() && StringUtils.isNotEmpty(executorNumber)) {
            data.put("executor", executorNumberOptional.get().getLong("id"));
        } else {
            List<DynamicObject> names = users.stream().filter(e -> executorName.equals(e.getString("name"))).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(names) && StringUtils.isNotEmpty(executorName)) {
                return ResManager.loadKDString("责任人或执行人在系统中不存在对应的人员信息，请检查更新。", "EntityMemberImport_34", "epm-eb-formplugin");
            }
            if (names.size() == 1 && StringUtils.isNotEmpty(executorName)) {
                data.put("executor", names.get(0).getLong("id"));
            } else if (names.size() > 1 && StringUtils.isNotEmpty(executorName)) {
                return ResManager.loadKDString("责任人或执行人存在重名用户，不能更新。", "EntityMemberImport_35", "epm-eb-formplugin");
            }
        }
        return "";
    }

    /**
     * Selects from bos_user each user whose name is one of the two names or whose number is one of
     * the two numbers. The result can therefore hold users that match only one of the four values,
     * which is why the caller filters again by field.
     */
    private DynamicObjectCollection queryUser(String ownerName, String ownerNumber, String executorName, String executorNumber) {
        QFilter qFilter = new QFilter("name", "in", Arrays.asList(ownerName, executorName));
        qFilter.or("number", "in", Arrays.asList(ownerNumber, executorNumber));
        return QueryServiceHelper.query("bos_user", "id, name, number", qFilter.toArray());
    }

    /**
     * Fills a newly added member from its row data. The intercompany flags come from the type
     * code, and the aggregation and simple name are copied. The offset-entry and merge-node flags
     * are always false on insert, and the currency is CNYID. Owner and executor are copied as they
     * are and may be absent.
     */
    @Override
    protected void saveSelfData(DynamicObject object, Map<String, Object> data) {
        // 把往来组织类型，设置到内部往来组织、外部往来组织
        setOrgCata(object, (String) data.get(IS_INNER_ORG_FIELD));
        object.set("aggoprt", data.get("aggoprt"));
        object.set("simplename", data.get("simplename"));
        object.set("isoffsetentry", false);
        //新增时，不处理合并节点，都置为false
        object.set("mergernode", false);
        //责任人和执行人
        object.set("owner", data.get("owner"));
        object.set("executor", data.get("executor"));
        object.set("currency", CNYID);

        // 名称变更记录
        DynamicObjectCollection namechangerds = object.getDynamicObjectCollection("namechangerds");
        DynamicObject entryEntity = namechangerds.addNew();
        entryEntity.set("namerds", object.getString("name"));
        entryEntity.set("seq", 1);
        entryEntity.set("simplenamerds", object.getString("simplename"));
        entryEntity.set("nameeffdate", this.beginDate);
        entryEntity.set("namemodifier", object.getString("modifier.id"));
        entryEntity.set("namemodifytime", object.getDate("modifytime"));

        //自定义属性
        saveCustomPropertyValues(data, object);
    }

    /**
     * Changes an existing member only where the import supplied a value, after the base update
     * runs. A blank name keeps the stored one, an empty data map ends the method, and each
     * non-null key overwrites its field. A non-empty description is trimmed before it is stored.
     */
    @Override
    protected void updateSelfData(DynamicObject object, MemberEntity memberEntity) {
        super.updateSelfData(object, memberEntity);

        String name = memberEntity.getName();
        if (StringUtils.isNotEmpty(name)) {
            object.set("name", name);
        }
        Map<String, Object> data = memberEntity.getData();
        if (data.size() == 0) {
            return;
        }
        Object value = data.get("aggoprt");
        if (value != null) {
            object.set("aggoprt", value.toString());
        }
        Object simpleName = data.get("simplename");
        if (simpleName != null) {
            object.set("simplename", simpleName.toString());
        }
        // A type change goes through updateOrgCata, whose handleICEntity calls write intercompany
        // members or their enable flag to the database directly rather than through this object.
        Object orgCata = data.get(IS_INNER_ORG_FIELD);
        if (orgCata != null) {
            updateOrgCata(object, orgCata.toString());
        }
        //负责人和执行人
        Object owner = data.get("owner");
        if (owner != null) {
            object.set("owner", owner);
        }
        Object executor = data.get("executor");
        if (executor != null) {
            object.set("executor", executor);
        }
        //自定义属性
        updateCustomPropertyValues(data, object);
        if (StringUtils.isNotEmpty(memberEntity.getDescription())) {
            object.set("description", memberEntity.getDescription().trim());
        }
    }

    /**
     * For each newly saved member flagged inner or outer, this creates an intercompany member
     * under the ICEntity or ICOEntity parent, unless the number already exists there in any letter
     * case. The inner flag is checked first, and each creation is logged.
     */
    @Override
    protected void afterSaveImportData(List<DynamicObject> objects, Set<Long> parentId) {
        super.afterSaveImportData(objects, parentId);
        // At most two distinct parents are possible, the inner and outer parent members, hence the
        // small initial capacity.
        Set<Long> parentIds = new HashSet<>(2);
        List<DynamicObject> icEntitys = new ArrayList<>(objects.size());
        for (DynamicObject object : objects) {
            if (object.getBoolean("isinnerorg")) {
                if(!this.icNumber.containsKey(object.getString("number")) && ! this.ignIcNumber.contains(object.getString("number").toLowerCase())) {
                    DynamicObject in = this.icOucNumberMap.get("ICEntity");
                    Long parentid = in.getLong("id");
                    icEntitys.add(DimensionServiceHelper.createICEntity(object, in));
                    writeLog(ResManager.loadKDString("通过组织导入追加功能", "EntityMemberImport_6", "epm-eb-formplugin"),
                            ResManager.loadResFormat("创建内部往来组织成员编码：%1","EntityMemberImport_7", "epm-eb-formplugin",object.getString("number")));
                    parentIds.add(parentid);
                }
            } else if(object.getBoolean("isouterorg")) {
                if (!this.icNumber.containsKey(object.getString("number")) && !this.ignIcNumber.contains(object.getString("number").toLowerCase())) {
                    DynamicObject out = this.icOucNumberMap.get("ICOEntity");
                    Long parentid = out.getLong("id");
                    icEntitys.add(DimensionServiceHelper.createICEntity(object, out));
                    writeLog(ResManager.loadKDString("通过组织导入追加功能", "EntityMemberImport_6", "epm-eb-formplugin"),
                            ResManager.loadResFormat("创建外部往来组织成员编码：%1", "EntityMemberImport_8", "epm-eb-formplugin", object.getString("number")));
                    parentIds.add(parentid);
                }
            }
        }
        // Saves all new intercompany members in one batch, then reloads their parents with the
        // type of the first created member and sets isleaf to 0, since those parents now have
        // children.
        if (icEntitys.size() > 0) {
            SaveServiceHelper.save(icEntitys.toArray(new DynamicObject[0]));
            DynamicObject[] load = BusinessDataServiceHelper.load(parentIds.toArray(), icEntitys.get(0).getDynamicObjectType());
            for (DynamicObject object : load) {
                object.set("isleaf", 0);
            }
            SaveServiceHelper.save(load);
        }
    }

    /**
     * Before the base validation, marks rows that would put two inner organisations on one branch,
     * meaning an inner member with an inner ancestor or an inner descendant. Pure add mode checks
     * every added row with addValidate. Add-and-update mode has three cases: only adds, only
     * updates, or both. When both maps are empty, or neither mode flag is set, nothing is checked
     * here. Errors go to the error workbook, and the save data is left as it is.
     */
    @Override
    protected void beforeSaveValidateImportData(Map<String, MemberEntity> saveData, Map<String, MemberEntity> updateData,
                                                Workbook errorBook) {
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
        if (addNew) {
            addValidate(modelId, saveData, errorBook);
        } else if (addAndUpdate) {
            QFilter modelFilter = new QFilter("model", "=", modelId);
            QFilter orgFilter = new QFilter("isinnerorg", "=", true);
            QFBuilder qfBuilder = new QFBuilder();
            if (updateData.isEmpty() && !saveData.isEmpty()) {
                addValidate(modelId, saveData, errorBook);
            } else if (saveData.isEmpty() && !updateData.isEmpty()) {
                // Only updates: each member being set to inner is checked using its stored long
                // number and leaf flag from sysMember.
                Collection<MemberEntity> values = updateData.values();
                Set<String> orgCata = filterOrgByData(values);
                for (String number : orgCata) {
                    MemberEntity memberEntityIndex = updateData.get(number);
                    MemberEntity memberEntity = sysMember.get(number);
                    // Starts from the numbers longNumberTokenizer derives from the stored long
                    // number and drops those updated in this file, because their stored flags are
                    // about to change. The query then asks whether any remaining number is already
                    // inner.
                    Set<String> set = MemberServiceHelper.longNumberTokenizer(memberEntity.getLongnumber());
                    set.removeAll(updateData.keySet());
                    QFilter numberFilter = new QFilter("number", "in", set);
                    qfBuilder.add(modelFilter).add(numberFilter).add(orgFilter);
                    boolean exists = QueryServiceHelper.exists("epm_entitymembertree", qfBuilder.toArray());
                    // A leaf fails as soon as that query finds an inner member. A non-leaf runs
                    // its checks only when the query found nothing: it looks for other rows being
                    // set to inner below it, then for inner descendants in the database.
                    if(memberEntity.isIsleaf()) {
                        //判断组织的上级组织是否为内部组织，
                        if(exists){
                            setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                        }
                    } else {
                        //父节点不是内部组织
                        if (!exists){
                            for (String tempNumber : orgCata) {
                                if(number.equals(tempNumber)){
                                    continue;
                                }
                                MemberEntity tempMember = sysMember.get(tempNumber);
                                // Substring test on long numbers. For example, "Entity!A" is
                                // contained in "Entity!A!A1", so a row for A1 being set to inner
                                // marks the row for A.
                                if(tempMember.getLongnumber().contains(memberEntity.getLongnumber())){
                                    setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                                }
                            }
                            //判断修改的组织的子节点是否是内部组织
                            boolean childExists = isChildExists(modelFilter, orgFilter, qfBuilder, memberEntity);
                            if(childExists){
                                setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                            }
                        }
                    }
                    // Clears the shared builder so the next iteration does not add its filters to
                    // this one's.
                    qfBuilder.clear();
                }
            } else if (!saveData.isEmpty() && !updateData.isEmpty()) {
                // Adds and updates both present: rows edited to inner are checked as in the
                // update-only case, and also against the added inner rows. Each added inner row is
                // then checked against edited inner ancestors, existing inner ancestors and other
                // added inner rows below it.
                Collection<MemberEntity> addValues = saveData.values();
                Collection<MemberEntity> editValues = updateData.values();
                Set<String> addOrgCata = filterOrgByData(addValues);
                Set<String> editOrgCata = filterOrgByData(editValues);
                if(!editOrgCata.isEmpty()){
                    for (String number : editOrgCata) {
                        MemberEntity memberEntityIndex = updateData.get(number);
                        MemberEntity memberEntity = sysMember.get(number);
                        Set<String> set = MemberServiceHelper.longNumberTokenizer(memberEntity.getLongnumber());
                        set.removeAll(updateData.keySet());
                        qfBuilder.clear();
                        QFilter numberFilter = new QFilter("number", "in", set);
                        qfBuilder.add(modelFilter).add(numberFilter).add(orgFilter);
                        boolean exists = QueryServiceHelper.exists("epm_entitymembertree", qfBuilder.toArray());
                        if(memberEntity.isIsleaf()) {
                            //判断组织的上级组织是否为内部组织，
                            if(exists){
                                setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                            }
                        } else {
                            //父节点不是内部组织
                            if (!exists){
                                for (String tempNumber : editOrgCata) {
                                    if(number.equals(tempNumber)){
                                        continue;
                                    }
                                    MemberEntity tempMember = sysMember.get(tempNumber);
                                    if(tempMember.getLongnumber().contains(memberEntity.getLongnumber())){
                                        setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                                    }
                                }
                                if(!addOrgCata.isEmpty()){
                                    for (String tempNumber : addOrgCata) {
                                        MemberEntity tempMember = saveData.get(tempNumber);
                                        if(tempMember.getLongnumber().contains(memberEntity.getLongnumber())){
                                            setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                                        }
                                    }
                                }
                                //判断修改的组织的子节点是否是内部组织
                                boolean childExists = isChildExists(modelFilter, orgFilter, qfBuilder, memberEntity);
                                if(childExists){
                                    setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                                }
                            }
                        }
                    }
                }
                //拿到需要追加的内部组织
                if(!addOrgCata.isEmpty()){
                    for (String number : addOrgCata) {
                        //内部组织
                        MemberEntity memberEntityIndex = saveData.get(number);
                        //上级组织中有正在修改为内部组织的，则报错
                        MemberEntity tempMember = saveData.get(number);
                        String longnumber = tempMember.getLongnumber();
                        // Picks the edited rows whose long number is contained in the new row's
                        // long number, meaning ancestors or the same member, and counts those
                        // becoming inner.
                        List<MemberEntity> collect = editValues.stream().
                                filter(memberEntity -> longnumber.contains(memberEntity.getLongnumber())).
                                collect(Collectors.toList());
                        long count = collect.stream().filter(entity -> editOrgCata.contains(entity.getNumber())).count();
                        if(count > 0){
                            setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                        }
                        //判断上级组织中是否已存在内部组织
                        Set<String> set = MemberServiceHelper.longNumberTokenizer(longnumber);
                        set.removeAll(editOrgCata);
                        qfBuilder.clear();
                        QFilter numberFilter = new QFilter("number", "in", set);
                        qfBuilder.add(modelFilter).add(numberFilter).add(orgFilter);
                        boolean exists = QueryServiceHelper.exists("epm_entitymembertree", qfBuilder.toArray());
                        if(exists){
                            setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                        }
                        // A non-leaf added row also fails when another added inner row lies below
                        // it.
                        isNotLeaf(addOrgCata, number, saveData, errorBook, memberEntityIndex);
                    }
                }
            }
        }
        // The base validation runs after these hierarchy checks, on the same maps and workbook.
        super.beforeSaveValidateImportData(saveData, updateData, errorBook);
    }

    /**
     * 判断是否存在子节点
     */
    private void isNotLeaf(Set<String> orgCata, String number, Map<String, MemberEntity> excelParseData, Workbook errorBook, MemberEntity memberEntityIndex) {
        // Any null or empty argument makes this a no-op, as does a number missing from
        // excelParseData.
        boolean bol = Objects.isNull(orgCata) || StringUtils.isEmpty(number) || Objects.isNull(excelParseData)
                || excelParseData.isEmpty() || Objects.isNull(errorBook) || Objects.isNull(memberEntityIndex);
        if (bol) {
            return;
        }
        MemberEntity tempMember = excelParseData.get(number);
        if (Objects.isNull(tempMember)) {
            return;
        }
        String longNumber = tempMember.getLongnumber();
        boolean isLeaf = tempMember.isIsleaf();
        // Only non-leaf rows can have rows below them. The row is marked when another number in
        // orgCata has an entry whose long number contains this row's long number.
        if (!isLeaf) {
            for (String tempNumber : orgCata) {
                if(tempNumber.equals(number)){
                    continue;
                }
                MemberEntity memberEntity = excelParseData.get(tempNumber);
                if(Objects.isNull(memberEntity)){
                    continue;
                }
                boolean contains = memberEntity.getLongnumber().contains(longNumber);
                if(contains){
                    setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                }
            }
        }
    }

    /**
     * 是否存在子节点
     */
    private boolean isChildExists(QFilter modelFilter, QFilter orgFilter, QFBuilder qfBuilder, MemberEntity memberEntity) {
        // The qfBuilder passed in is the caller's own builder; it is cleared here before this
        // query's filters are added.
        if(Objects.isNull(qfBuilder)){
            qfBuilder = new QFBuilder();
        }
        if(Objects.isNull(memberEntity)){
            memberEntity = new MemberEntity();
        }
        qfBuilder.clear();
        // Matches the model's inner members whose long number starts with this member's long
        // number plus "!". For example, "Entity!A" gives the pattern "Entity!A!%", which matches
        // "Entity!A!A1" but not "Entity!AB".
        QFilter longNumberFilter = new QFilter("longnumber", "like", memberEntity.getLongnumber() + "!%");
        qfBuilder.add(modelFilter).add(orgFilter).add(longNumberFilter);
        return QueryServiceHelper.exists("epm_entitymembertree", qfBuilder.toArray());
    }

    /**
     * 提示信息
     */
    private String showExceptionMessage(){
        // The single message written for every hierarchy conflict found by the validation methods.
        return ResManager.loadKDString("组织层级中存在内部组织互斥。","EntityMemberImport_23", "epm-eb-formplugin");
    }

    /**
     * 筛选内部组织
     */
    private Set<String> filterOrgByData(Collection<MemberEntity> values) {
        // Returns the numbers of members whose data marks them inner ("1"). Members without the
        // key give "null" and are left out.
        return values.stream().filter(memberEntity -> EntityMemberImport.IS_INNER_ORG_FLAG.equals(
                String.valueOf(memberEntity.getData().get(EntityMemberImport.IS_INNER_ORG_FIELD)))).
                map(MemberEntity::getNumber).collect(Collectors.toSet());
    }

    /**
     * 新增校验逻辑
     */
    private void addValidate(Long modelId, Map<String, MemberEntity> saveData, Workbook errorBook) {
        // memberList holds the added rows marked inner whose parent number differs from the entity
        // dimension's own number. addDataSet holds the numbers of all added inner rows.
        Collection<MemberEntity> values = saveData.values();
        List<MemberEntity> memberList = values.stream().filter(memberEntity ->
                        EntityMemberImport.IS_INNER_ORG_FLAG.equals(String.valueOf(memberEntity.getData().get(EntityMemberImport.IS_INNER_ORG_FIELD))))
                .filter(memberEntity -> !SysDimensionEnum.Entity.getNumber().equals(memberEntity.getParentnumber()))
                .collect(Collectors.toList());
        Set<String> addDataSet = filterOrgByData(values);
        if (!memberList.isEmpty()) {
            Set<String> parentLongNumberSet = new LinkedHashSet<>();
            Set<String> entityLongNumberSet = new LinkedHashSet<>();
            // Sorts the rows by where their parent is. A parent that already exists in the system
            // has its own long number checked, while a parent that is new in this file means the
            // row's own long number is checked. Each group needs at most one
            // checkEntityMembersPathInnerOrg call.
            for (MemberEntity entity : memberList) {
                //组织的longnumber
                String entityLongnumber = entity.getLongnumber();
                //父节点
                MemberEntity parent = entity.getParent();
                //父节点的编码
                String parentNumber = parent.getNumber();
                //父节点存在于系统中
                if (sysMember.containsKey(parentNumber)) {
                    String longnumber = parent.getLongnumber();
                    parentLongNumberSet.add(longnumber);
                } else {
                    entityLongNumberSet.add(entityLongnumber);
                }
            }
            Map<String, Boolean> parentResultMap;
            if (!parentLongNumberSet.isEmpty()) {
                parentResultMap = MemberServiceHelper.checkEntityMembersPathInnerOrg(modelId, "epm_entitymembertree", parentLongNumberSet);
            } else {
                parentResultMap = new HashMap<>(16);
            }
            Map<String, Boolean> entityResultMap;
            if (!entityLongNumberSet.isEmpty()) {
                entityResultMap = MemberServiceHelper.checkEntityMembersPathInnerOrg(modelId, "epm_entitymembertree", entityLongNumberSet);
            } else {
                entityResultMap = new HashMap<>(16);
            }
            for (MemberEntity entity : memberList) {
                //组织的longnumber
                String entityLongnumber = entity.getLongnumber();
                //父节点
                MemberEntity parent = entity.getParent();
                //父节点的编码
                String parentNumber = parent.getNumber();
                String number = entity.getNumber();
                //父节点存在于系统中
                if (sysMember.containsKey(parentNumber)) {
                    //判断父节点路径上是否存在内部组织
                    String longnumber = parent.getLongnumber();
                    // A row is marked when the path check returns true for its parent's long
                    // number.
                    if (!parentResultMap.isEmpty() && parentResultMap.get(longnumber)) {
                        setErrorBook(errorBook, entity.getRowIndex());
                    }
                } else {
                    // A row whose parent is new is marked when its own path check returns true.
                    // isNotLeaf then checks it against added inner rows below it.
                    if (!entityResultMap.isEmpty() && entityResultMap.get(entityLongnumber)) {
                        setErrorBook(errorBook, entity.getRowIndex());
                    }
                    isNotLeaf(addDataSet, number, saveData, errorBook, entity);
                }
            }
        }
    }

    /**
     * 错误写入
     * @param errorBook 错误工作簿
     * @param rowIndex 错误行
     */
    private void setErrorBook(Workbook errorBook, int rowIndex) {
        // Writes the hierarchy message onto the row at rowIndex of the first sheet through
        // returnErrorTip. A row can be marked more than once when several checks fail.
        String message = showExceptionMessage();
        org.apache.poi.ss.usermodel.Row errorRow = errorBook.getSheetAt(0).getRow(rowIndex);
        returnErrorTip(message, errorRow, errorBook);
    }

    @Override
    protected void afterUpdateImportData(Map<String, MemberEntity> updateData) {
        // Delegates straight to the base implementation and adds nothing.
        super.afterUpdateImportData(updateData);
    }

    @Override
    protected void packageSelfProperties(Map<String, Object> data, DynamicObject member) {
        // Copies the existing member's intercompany and merge-node flags into its data map under
        // their field names, not under IS_INNER_ORG_FIELD.
        data.put("isinnerorg", member.getBoolean("isinnerorg"));
        data.put("isouterorg", member.getBoolean("isouterorg"));
        data.put("mergernode", member.getBoolean("mergernode"));
    }

    /**
     * Maps a label to a type code. The "无" label is matched ignoring case and gives "0"; the outer
     * and inner labels must match exactly and give "2" and "1". Any other text gives "", which
     * checkOrgCata treats as unmatched.
     */
    private String getOrgCata(String value) {
        String orgCata = "";
        if (ResManager.loadKDString("无", "EntityMemberImport_9", "epm-eb-formplugin").equalsIgnoreCase(value)) {
            orgCata = "0";
        } else if (ResManager.loadKDString("外部往来组织", "EntityMemberImport_10", "epm-eb-formplugin").equals(value)) {
            orgCata = "2";
        } else if (ResManager.loadKDString("内部往来组织", "EntityMemberImport_11", "epm-eb-formplugin").equals(value)) {
            orgCata = "1";
        }
        return orgCata;
    }

    private void setOrgCata(DynamicObject object, String orgCata) {
        // Inner and outer are never both set. Any code other than "1" or "2", null included,
        // clears both flags.
        if ("1".equals(orgCata)) {
            object.set("isinnerorg", Boolean.TRUE);
            object.set("isouterorg", Boolean.FALSE);
        } else if ("2".equals(orgCata)) {
            object.set("isinnerorg", Boolean.FALSE);
            object.set("isouterorg", Boolean.TRUE);
        } else {
            object.set("isinnerorg", Boolean.FALSE);
            object.set("isouterorg", Boolean.FALSE);
        }
    }

    private void updateOrgCata(DynamicObject object, String orgCata) {
        // Handles each change of type. A member that is not inner and gets code "1" has its inner
        // intercompany member created or shown. A member that is not outer and gets "2" has its
        // outer one created or shown. Code "0" hides both. Repeating the current type changes
        // nothing, so an outer member given "1" takes the first branch.
        boolean isinnerorg = object.getBoolean("isinnerorg");
        boolean isouterorg = object.getBoolean("isouterorg");
        if (!isinnerorg && "1".equals(orgCata)) {
            // 当前不是内部组织，变成了内部组织。添加到内部往来组织实体中
            handleICEntity(object, "in", Boolean.TRUE);
            object.set("isinnerorg", Boolean.TRUE);
            object.set("isouterorg", Boolean.FALSE);
        } else if (!isouterorg && "2".equals(orgCata)) {
            // 不是外部往来组织，变成了外部往来组织，添加到外部往来组织实体中
            handleICEntity(object, "out", Boolean.TRUE);
            object.set("isinnerorg", Boolean.FALSE);
            object.set("isouterorg", Boolean.TRUE);
        } else if ("0".equals(orgCata)) {
            // 变成了非往来组织，隐藏上次存储的往来组织
            handleICEntity(object, "in", Boolean.FALSE);
            handleICEntity(object, "out", Boolean.FALSE);
            object.set("isinnerorg", Boolean.FALSE);
            object.set("isouterorg", Boolean.FALSE);
        }
    }

    /**
     * 往来组织变更时操作往来组织实体表
     * @param object         发生变更的组织
     * @param key            内部往来还是外部往来（in：内部往来、out：外部往来）
     * @param isNeedAdd bool 为true则添加或显示，false则隐藏
     */
    private void handleICEntity(DynamicObject object, String key, boolean isNeedAdd) {
        //父级组织
        DynamicObject parentObj = "in".equals(key) ? icOucNumberMap.get("ICEntity") : icOucNumberMap.get("ICOEntity");
        // The parent is the inner or outer parent member, chosen by key. Hiding runs only when the
        // number exists in the intercompany dimension in any letter case. Adding creates a new
        // member when none exists in any case, and otherwise sets fenable back to 1.
        long parentId = parentObj.getLong("id");
        String icNumber = object.getString("number");
        if (!isNeedAdd) {
            //存在
            if(this.ignIcNumber.contains(icNumber.toLowerCase())) {
                // 进行逻辑删除
                String sql = "update t_eb_structoficentity set fenable = 0 where fnumber = ? and fparentid = ?";
                // Sets fenable to 0 on rows whose number and parent match exactly. A number that
                // differs only in letter case updates no row and writes no log.
                int update = DB.update(BgBaseConstant.epm,sql, new Object[]{icNumber, parentId});
                if (update > 0) {
                    String log = "in".equals(key) ? ResManager.loadKDString("隐藏内部往来组织：", "EntityMemberImport_12", "epm-eb-formplugin")
                            : ResManager.loadKDString("隐藏外部往来组织：", "EntityMemberImport_13", "epm-eb-formplugin");
                    writeLog(ResManager.loadKDString("组织导入的更新功能", "EntityMemberImport_14", "epm-eb-formplugin"), log + icNumber);
                }
            }
        } else if(!this.ignIcNumber.contains(icNumber.toLowerCase())){
            //不存在，走创建
            DynamicObject icEntity = DimensionServiceHelper.createICEntity(object, parentObj);
            // The new intercompany member is saved at once, and a creation entry is logged.
            SaveServiceHelper.save(new DynamicObject[]{icEntity});
            String log = "in".equals(key) ? ResManager.loadKDString("创建内部往来组织：", "EntityMemberImport_15", "epm-eb-formplugin")
                    : ResManager.loadKDString("创建外部往来组织：", "EntityMemberImport_16", "epm-eb-formplugin");
            writeLog(ResManager.loadKDString("组织导入的更新功能", "EntityMemberImport_14", "epm-eb-formplugin"), log + icNumber);
        }else{
            //进行解隐藏
            String sql = "update t_eb_structoficentity set fenable = 1 where fnumber = ? and fparentid = ?";
            // Re-enables the rows under the same parent; a log entry is written only when a row
            // actually changed.
            int update = DB.update(BgBaseConstant.epm,sql, new Object[]{icNumber, parentId});
            if (update > 0) {
                String log = "in".equals(key) ? ResManager.loadKDString("显示内部往来组织：", "EntityMemberImport_32", "epm-eb-formplugin")
                        : ResManager.loadKDString("显示外部往来组织：", "EntityMemberImport_33", "epm-eb-formplugin");
                writeLog(ResManager.loadKDString("组织导入的更新功能", "EntityMemberImport_14", "epm-eb-formplugin"), log + icNumber);
            }
        }
    }


    @Override
    protected Map<String, Header> getHeaderData() {
        // Column keys are string indices. Keys "2" to "5" are fixed, and every later column is
        // appended from headerData.size() onward, so the order here must match the cursor in
        // checkOtherProperties.
        Map<String, Header> headerData = super.getHeaderData();
        headerData.put("2", new Header(
                ResManager.loadKDString("简称", "EntityMemberImport_25", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("非必填项", "EntityMemberImport_27", "epm-eb-formplugin", new Object[0])));
        headerData.put("3", new Header(
                ResManager.loadKDString("上级编码", "EntityMemberImport_26", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("非必填项，默认根节点", "EntityMemberImport_28", "epm-eb-formplugin", new Object[0])));
        headerData.put("4", new Header(
                ResManager.loadKDString("聚合算法", "EntityMemberExport_13", "epm-eb-cube", new Object[0]),
                ResManager.loadKDString("非必填项，默认加(+)", "EntityMemberExport_14", "epm-eb-cube", new Object[0])));
        // 预算抵销 隐藏：往来组织类型
        if (!isNewEbModel()) {
            // The intercompany type column is dropped for new-EB models. Every later column then
            // moves down one index, because i is taken from the map size.
            headerData.put("5", new Header(
                    ResManager.loadKDString("往来组织类型", "EntityMemberImport_17", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("非必填项，默认无", "EntityMemberImport_18", "epm-eb-formplugin", new Object[0])));
        }
        // From here the index continues after the base and fixed columns: owner and executor
        // cells, then the custom properties.
        int i = headerData.size();
        headerData.put(String.valueOf(i++), new Header("owner.name",
                ResManager.loadKDString("责任人名称", "EntityMemberImport_36", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("非必录项，填写对应组织的预算管理负责人", "EntityMemberImport_40", "epm-eb-formplugin", new Object[0])));
        headerData.put(String.valueOf(i++), new Header("owner.number",
                ResManager.loadKDString("责任人工号", "EntityMemberImport_37", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("非必录项，填写对应组织的预算管理负责人", "EntityMemberImport_40", "epm-eb-formplugin", new Object[0])));
        headerData.put(String.valueOf(i++), new Header("executor.name",
                ResManager.loadKDString("执行人名称", "EntityMemberImport_38", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("非必录项，填写对应组织的预算编制任务默认执行人", "EntityMemberImport_41", "epm-eb-formplugin", new Object[0])));
        headerData.put(String.valueOf(i++), new Header("executor.number",
                ResManager.loadKDString("执行人工号", "EntityMemberImport_39", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("非必录项，填写对应组织的预算编制任务默认执行人", "EntityMemberImport_41", "epm-eb-formplugin", new Object[0])));
        // 导入自定义属性
        customProperties = getCustomProperties();
        for (Map.Entry<String, CustomProperty> entry : customProperties.entrySet()) {
            CustomProperty property = entry.getValue();
            headerData.put(String.valueOf(i++), new Header(property.getName(),
                    ResManager.loadKDString("非必填项，默认为空。请填写相应的属性值编码", "EntityMemberImport_19", "epm-eb-formplugin", new Object[0])));
        }
        //创建人，创建时间，最后修改人，最后修改时间
        String postil = ResManager.loadKDString("仅供查看，导入无效", "EntityMemberExport_19", "epm-eb-cube");
        headerData.put(String.valueOf(i++), new Header("creator.name",ResManager.loadKDString("创建人", "EntityMemberExport_15", "epm-eb-cube"),
                postil));
        headerData.put(String.valueOf(i++), new Header("createtime",ResManager.loadKDString("创建时间", "EntityMemberExport_16", "epm-eb-cube"),
                postil));
        headerData.put(String.valueOf(i++), new Header("modifier.name",ResManager.loadKDString("最后修改人", "EntityMemberExport_17", "epm-eb-cube"),
                postil));
        headerData.put(String.valueOf(i++), new Header("modifytime",ResManager.loadKDString("最后修改时间", "EntityMemberExport_18", "epm-eb-cube"),
                postil));
        //启用禁用
        if (Dimension.DISABLE_DIMS.contains(getDimensionNumber())) {
            headerData.put(String.valueOf(i++), new Header(
                    "disable"
                    , ResManager.loadKDString("启用禁用", "DimMemberExportBasePlugin_14", "epm-eb-cube")
                    ,ResManager.loadKDString("仅供查看，如需修改请使用系统的批量启用禁用功能，导入无效","DimMemberExportBasePlugin_15","epm-eb-cube")));
        }
        // The description column always comes last; i is used without an increment because nothing
        // follows it.
        headerData.put(String.valueOf(i), new Header(ResManager.loadKDString("说明", "EntityMemberExport_20", "epm-eb-cube"),
                ResManager.loadKDString("非必填项，默认无", "EntityMemberImport_18", "epm-eb-formplugin", new Object[0])));
        return headerData;
    }

    @Override
    protected ImportEntity prepareTemplateData() {
        // Adds the template name, sheet title and notes, plus drop-down lists on column 4
        // (aggregation) and, for old models only, column 5 (intercompany type). Column 5's labels
        // are the ones getOrgCata accepts.
        ImportEntity importEntity = super.prepareTemplateData();
        importEntity.setTemplateName(ResManager.loadKDString("组织导入模板", "EntityMemberImport_20", "epm-eb-formplugin", new Object[0]));
        importEntity.setSheetTitle(ResManager.loadKDString("组织—导入", "EntityMemberImport_21", "epm-eb-formplugin", new Object[0]));
        importEntity.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。更新不能更新编码、上级编码，不填默认不更新。",
                "EntityMemberImport_22", "epm-eb-formplugin", new Object[0]));
        Map<Integer, String[]> comboBoxList = importEntity.getComboBoxList();
        comboBoxList.put(4, new String[]{
                ResManager.loadKDString("加(+)", "AccountMemberExport_11", "epm-eb-cube")
                , ResManager.loadKDString("减(-)", "AccountMemberExport_12", "epm-eb-cube")
                , ResManager.loadKDString("忽略(~)", "AccountMemberExport_13", "epm-eb-cube")});
        // 预算抵销 隐藏：往来组织类型
        if (!isNewEbModel()) {
            comboBoxList.put(5, new String[]{
                    ResManager.loadKDString("无", "EntityMemberImport_9", "epm-eb-formplugin", new Object[0])
                    , ResManager.loadKDString("内部往来组织", "EntityMemberImport_11", "epm-eb-formplugin", new Object[0])
                    , ResManager.loadKDString("外部往来组织", "EntityMemberImport_10", "epm-eb-formplugin", new Object[0])});
        }
        return importEntity;
    }

    @Override
    protected int getEndColIndex() {
        // Returns 4; in getHeaderData and the combo box list, column 4 is the aggregation column.
        return 4;
    }

    @Override
    protected String checkParentReference(MemberEntity parent) {
        // After the base check passes, a parent whose number ends in "offsetentry" cannot take new
        // children.
        String s = super.checkParentReference(parent);
        if (StringUtils.isNotEmpty(s)) {
            return s;
        }
        String number = info.getMember().getNumber();
        if (number.endsWith("offsetentry")) {
            return ResManager.loadKDString("抵销分录组织不可以新增下级。", "EntityAction_0", "epm-eb-cube");
        }
        return "";
    }

    /**
     * Cached answer to whether the model is a new-EB model; null means it has not been computed
     * yet.
     */
    private Boolean isNewEbModel = null;
    /**
     * 是否 新预算抵销
     */
    private boolean isNewEbModel() {
        // Computed once through NewEbAppUtil for the current model, then reused by getHeaderData
        // and prepareTemplateData.
        if(this.isNewEbModel == null) {
            this.isNewEbModel = NewEbAppUtil.isNewEbModel(getModelId());
        }
        return this.isNewEbModel;
    }
}
