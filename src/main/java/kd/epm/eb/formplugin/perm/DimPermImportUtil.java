/*
 * Builds the header rows of a spreadsheet template for importing dimension-member permissions, and
 * checks imported permission rows against each other and against stored permission records for
 * overlapping grants. The template methods write localized labels into rows 0 to 4 of the first
 * sheet, with one four-column group per dimension followed by permission flag columns. Stored
 * DimMembPermRecord data is turned into lookup maps keyed by member-id strings, by member or
 * property number strings, or by a permission-flag key and then a level key. validRepeatPerm uses
 * those maps with validLevel and validMemberOrPropRef to find rows that are parents, children or
 * crosses of the current row. Other helpers check request parameters, filter users and groups, and
 * load number-to-id maps for users and groups.
 */
package kd.epm.eb.formplugin.perm;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.permission.DimPermBatchRequest;
import kd.epm.eb.common.permission.DimPermBatchResponse;
import kd.epm.eb.common.permission.DimPermPojo;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds no state of its own apart from the FileImportUtils helper, so instances are
 * interchangeable.
 */
public class DimPermImportUtil {

    /**
     * Every row, cell and cell-tip access goes through this helper, and the rows and cells it
     * returns are written to without null checks.
     */
    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();

    /**
     * Returns a new instance on every call rather than a shared one.
     */
    public static DimPermImportUtil getInstance() {
        return new DimPermImportUtil();
    }

    /**
     * Writes header row 4 from column 3 onward: four columns per "#"-separated dimension, then
     * include, read, write and give. For example, "a#b" fills columns 3 to 10 with the two groups,
     * then include at 11, read at 12, write at 13 and give at 14.
     */
    public void buildDimensionColumn(String dimensionStr, XSSFSheet sheetAt){
        String[] split = dimensionStr.split("#");
        XSSFRow columnTitleRow = fileImportUtils.getRow(sheetAt, 4);
        // Column 3 is the first free column after the user type, number and name columns 0 to 2
        // that transSheetName writes.
        int startIndex = 3;
        // Each width is set before the post-increment, so it applies to the same column that the
        // next getCell fetches, and each pass moves startIndex on by exactly four.
        for(int i = 0;i < split.length; i++){
            // POI widths are in 1/256 of a character, so 3500 is about 13.7 characters and 6500
            // about 25.
            sheetAt.setColumnWidth(startIndex, 3500);
            XSSFCell dimensionNumberCell = fileImportUtils.getCell(columnTitleRow, startIndex++);
            sheetAt.setColumnWidth(startIndex, 3500);
            XSSFCell dimensionNameCell = fileImportUtils.getCell(columnTitleRow, startIndex++);
            sheetAt.setColumnWidth(startIndex, 6500);
            XSSFCell membOrPropNumberCell = fileImportUtils.getCell(columnTitleRow, startIndex++);
            sheetAt.setColumnWidth(startIndex, 6500);
            XSSFCell membOrPropNameCell = fileImportUtils.getCell(columnTitleRow, startIndex++);
            dimensionNumberCell.setCellValue(getLocalName("dimensionNumber"));
            dimensionNameCell.setCellValue(getLocalName("dimensionName"));
            membOrPropNumberCell.setCellValue(getLocalName("membOrPropNumber"));
            membOrPropNameCell.setCellValue(getLocalName("membOrPropName"));
        }
        // After the loop, startIndex points at the first flag column. The give cell is fetched
        // without incrementing because no column follows it.
        sheetAt.setColumnWidth(startIndex, 2500);
        XSSFCell includeCell = fileImportUtils.getCell(columnTitleRow, startIndex++);
        sheetAt.setColumnWidth(startIndex, 2500);
        XSSFCell readCell = fileImportUtils.getCell(columnTitleRow, startIndex++);
        sheetAt.setColumnWidth(startIndex, 2500);
        XSSFCell writeCell = fileImportUtils.getCell(columnTitleRow, startIndex++);
        sheetAt.setColumnWidth(startIndex, 2500);
        XSSFCell giveCell = fileImportUtils.getCell(columnTitleRow, startIndex);
        includeCell.setCellValue(getLocalName("include"));
        readCell.setCellValue(DimMembPermType.READ.getName());
        writeCell.setCellValue(DimMembPermType.WRITE.getName());
        giveCell.setCellValue(DimMembPermType.GIVE.getName());
    }

    /**
     * Maps a fixed key to a label loaded from the epm-eb-formplugin resource bundle. An unknown
     * key returns an empty string rather than null, so callers can write the result straight into
     * a cell.
     */
    public String getLocalName(String key){
        String localName = "";
        // Switching on a null String throws NullPointerException, so key must not be null.
        switch (key){
            case "model":
                localName = ResManager.loadKDString("体系*", "DimMembPermImportPlugin_29", "epm-eb-formplugin", new Object[0]);
                break;
            case "bizModel":
                localName = ResManager.loadKDString("业务模型*", "DimMembPermImportPlugin_30", "epm-eb-formplugin", new Object[0]);
                break;
            case "dimension":
                localName = ResManager.loadKDString("授权维度*", "DimMembPermImportPlugin_31", "epm-eb-formplugin", new Object[0]);
                break;
            case "user":
                localName = ResManager.loadKDString("用户", "DimMembPermImportPlugin_32", "epm-eb-formplugin", new Object[0]);
                break;
            case "userGroup":
                localName = ResManager.loadKDString("用户组", "DimMembPermImportPlugin_33", "epm-eb-formplugin", new Object[0]);
                break;
            case "userType":
                localName = ResManager.loadKDString("用户类型*", "DimMembPermImportPlugin_34", "epm-eb-formplugin", new Object[0]);
                break;
            case "userNumber":
                localName = ResManager.loadKDString("编码*", "DimMembPermImportPlugin_38", "epm-eb-formplugin", new Object[0]);
                break;
            case "dimensionNumber":
                localName = ResManager.loadKDString("维度编码*", "DimMembPermImportPlugin_39", "epm-eb-formplugin", new Object[0]);
                break;
            case "memberNumber":
                localName = ResManager.loadKDString("维度成员编码*", "DimMembPermImportPlugin_40", "epm-eb-formplugin", new Object[0]);
                break;
            case "include":
                localName = ResManager.loadKDString("包含下级", "DimMembPermImportPlugin_41", "epm-eb-formplugin", new Object[0]);
                break;
            case "dimensionName":
                localName = ResManager.loadKDString("维度名称", "DimMembPermImportPlugin_50", "epm-eb-formplugin", new Object[0]);
                break;
            case "membOrPropNumber":
                localName = ResManager.loadKDString("维度成员编码/属性编码*", "DimMembPermImportPlugin_56", "epm-eb-formplugin", new Object[0]);
                break;
            case "membOrPropName":
                localName = ResManager.loadKDString("维度成员/属性名称", "DimMembPermImportPlugin_57", "epm-eb-formplugin", new Object[0]);
                break;
            // Any key not listed leaves localName as the empty string.
            default:
                break;
        }
        return localName;
    }

    /**
     * Writes the legend and headers into sheet 0. Row 0 gets the model label and the Y/N/other
     * legend in columns 6 to 8, and row 4 gets the user type, number and name in columns 0 to 2.
     * The "member" and "manage" forms then add their own dimension and flag columns. Any other
     * formType stops after the common cells.
     */
    public void transSheetName(XSSFWorkbook sheets, String formType, String dimensionStr){
        XSSFSheet sheetAt = sheets.getSheetAt(0);

        XSSFRow modelRow = fileImportUtils.getRow(sheetAt, 0);
        XSSFCell modelCell = fileImportUtils.getCell(modelRow, 0);
        modelCell.setCellValue(getLocalName("model"));
        XSSFCell yesCell = fileImportUtils.getCell(modelRow, 6);
        yesCell.setCellValue(String.format("Y:%s",ResManager.loadKDString("有权","DimMembPermImportPlugin_46", "epm-eb-formplugin", new Object[0])));
        // Only the member form shows the "N:" legend in column 7. The manage form leaves that cell
        // unwritten, so its legend has only the Y entry and the column 8 entry.
        if("member".equals(formType)){
            XSSFCell noCell = fileImportUtils.getCell(modelRow, 7);
            noCell.setCellValue(String.format("N:%s",ResManager.loadKDString("无权","DimMembPermImportPlugin_47", "epm-eb-formplugin", new Object[0])));
        }
        XSSFCell blankCell = fileImportUtils.getCell(modelRow, 8);
        blankCell.setCellValue(ResManager.loadKDString("其他:不处理", "DimMembPermImportPlugin_48", "epm-eb-formplugin", new Object[0]));

        XSSFRow sheetRow = fileImportUtils.getRow(sheetAt, 4);
        XSSFCell userTypeCell = fileImportUtils.getCell(sheetRow, 0);
        userTypeCell.setCellValue(getLocalName("userType"));
        XSSFCell userNumberCell = fileImportUtils.getCell(sheetRow, 1);
        userNumberCell.setCellValue(getLocalName("userNumber"));
        XSSFCell userNameCell = fileImportUtils.getCell(sheetRow, 2);
        userNameCell.setCellValue(ResManager.loadKDString("名称", "DimMembPermImportPlugin_49", "epm-eb-formplugin", new Object[0]));

        // The member form lays out one or more dimension groups plus four flag columns. The manage
        // form has a single fixed group and one manager column.
        if("member".equals(formType)){
            // Counts the dimension groups. Each group beyond the first shifts the flag columns
            // four places to the right.
            int dimPermGroupSize = 1;
            // Only a string containing "#" is treated as a combination. A single dimension, an
            // empty string or null takes the else branch, which writes only the member/property
            // number cell at column 5 and leaves columns 3, 4 and 6 untouched.
            if (StringUtils.isNotEmpty(dimensionStr) && dimensionStr.contains("#")) {
                String[] split = dimensionStr.split("#");
                dimPermGroupSize = split.length;
                for (int i = 1; i <= split.length; i++) {
                    // Group i (counted from 1) occupies columns 3+(i-1)*4 to 6+(i-1)*4. For i = 2
                    // that is columns 7 to 10, the same layout buildDimensionColumn produces.
                    XSSFCell dimensionNumberCell = fileImportUtils.getCell(sheetRow, 3 + (i - 1) * 4);
                    dimensionNumberCell.setCellValue(getLocalName("dimensionNumber"));
                    XSSFCell dimensionNameCell = fileImportUtils.getCell(sheetRow, 4 + (i - 1) * 4);
                    dimensionNameCell.setCellValue(ResManager.loadKDString("维度名称", "DimMembPermImportPlugin_50", "epm-eb-formplugin", new Object[0]));
                    XSSFCell memberNumberCell = fileImportUtils.getCell(sheetRow, 5 + (i - 1) * 4);
                    memberNumberCell.setCellValue(getLocalName("membOrPropNumber"));
                    // Attaches a localized tip to the member/property number cell describing how
                    // property-member codes are entered.
                    fileImportUtils.setCellTips(memberNumberCell, ResManager.loadKDString("如果是属性成员，编码格式为属性编码!属性值编码","DimMembPermImportPlugin_67", "epm-eb-formplugin", new Object[0]));
                    XSSFCell memberNameCell = fileImportUtils.getCell(sheetRow, 6 + (i - 1) * 4);
                    memberNameCell.setCellValue(getLocalName("membOrPropName"));
                }
            } else {
                XSSFCell memberNumberCell = fileImportUtils.getCell(sheetRow, 5);
                memberNumberCell.setCellValue(getLocalName("membOrPropNumber"));
                fileImportUtils.setCellTips(memberNumberCell, ResManager.loadKDString("如果是属性成员，编码格式为属性编码!属性值编码","DimMembPermImportPlugin_67", "epm-eb-formplugin", new Object[0]));
            }

            // Rows 1 and 2 get the business model and dimension labels only on the member form.
            XSSFRow bizModelRow = fileImportUtils.getRow(sheetAt, 1);
            XSSFCell bizModelCell = fileImportUtils.getCell(bizModelRow, 0);
            bizModelCell.setCellValue(getLocalName("bizModel"));

            XSSFRow dimensionRow = fileImportUtils.getRow(sheetAt, 2);
            XSSFCell dimensionCell = fileImportUtils.getCell(dimensionRow, 0);
            dimensionCell.setCellValue(getLocalName("dimension"));
            // The tip explains how several dimensions and dimension combinations are separated in
            // the dimension cell.
            fileImportUtils.setCellTips(dimensionCell, ResManager.loadKDString("多个维度之间用英文逗号隔开，维度组合只能单个引入，维度组合中多个维度用#连接","DimMembPermImportPlugin_52", "epm-eb-formplugin", new Object[0]));

            // With one group the flags land in columns 7 to 10, and with two groups in columns 11
            // to 14. This matches the column positions buildDimensionColumn writes for the same
            // dimensionStr.
            XSSFCell includeCell = fileImportUtils.getCell(sheetRow, 7 + (dimPermGroupSize - 1) * 4);
            includeCell.setCellValue(getLocalName("include"));
            XSSFCell readCell = fileImportUtils.getCell(sheetRow, 8 + (dimPermGroupSize - 1) * 4);
            readCell.setCellValue(DimMembPermType.READ.getName());
            XSSFCell writeCell = fileImportUtils.getCell(sheetRow, 9 + (dimPermGroupSize - 1) * 4);
            writeCell.setCellValue(DimMembPermType.WRITE.getName());
            XSSFCell giveCell = fileImportUtils.getCell(sheetRow, 10 + (dimPermGroupSize - 1) * 4);
            giveCell.setCellValue(DimMembPermType.GIVE.getName());
        } else if("manage".equals(formType)){
            XSSFCell dimensionNumberCell = fileImportUtils.getCell(sheetRow, 3);
            dimensionNumberCell.setCellValue(getLocalName("dimensionNumber"));
            XSSFCell dimensionNameCell = fileImportUtils.getCell(sheetRow, 4);
            dimensionNameCell.setCellValue(ResManager.loadKDString("维度名称", "DimMembPermImportPlugin_50", "epm-eb-formplugin", new Object[0]));
            XSSFCell memberNumberCell = fileImportUtils.getCell(sheetRow, 5);
            memberNumberCell.setCellValue(getLocalName("membOrPropNumber"));
            fileImportUtils.setCellTips(memberNumberCell, ResManager.loadKDString("如果是属性成员，编码格式为属性编码!属性值编码","DimMembPermImportPlugin_67", "epm-eb-formplugin", new Object[0]));
            XSSFCell memberNameCell = fileImportUtils.getCell(sheetRow, 6);
            memberNameCell.setCellValue(getLocalName("membOrPropName"));
            XSSFCell giveCell = fileImportUtils.getCell(sheetRow, 7);
            giveCell.setCellValue(DimMembPermType.MANAGER.getName());
        }
    }

    /**
     * Joins "id!index" for each "#"-separated dimension with "_", reading the fields memberid0,
     * ismember0, memberid1 and so on. For "a#b" with member 10 and property 20 this gives
     * "10!<Member index>_20!<Property index>".
     */
    public String getMemberStr(DynamicObject dynamicObject, String dimensionStr){
        StringBuilder stringBuilder = new StringBuilder();
        // Even an empty dimensionStr splits into one element, so the loop runs at least once and
        // the trailing "_" removed below always exists.
        for (int i = 0; i < dimensionStr.split("#").length; i++) {
            long membOrPropId = dynamicObject.getLong("memberid"+i);
            boolean isMember = dynamicObject.getBoolean("ismember"+i);
            stringBuilder.append(membOrPropId).append("!")
                    .append(isMember ? RangeF7PropertyCataEnum.Member.getIndex() : RangeF7PropertyCataEnum.Property.getIndex())
                    .append("_");
        }
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    /**
     * Reads the permission checkboxes of one grid row. The manage form yields only "manage"; other
     * forms yield "extends", "read", "write" and "give".
     */
    public Map<String, Boolean> getPermMap(DynamicObject dynamicObject,String dimensionStr,String formType){
        Map<String, Boolean> permMap;
        if("manage".equals(formType)){
            permMap = new HashMap<>(1);
            // Boolean.parseBoolean returns true only for "true", ignoring case, so null or any
            // other text becomes false.
            permMap.put("manage", Boolean.parseBoolean(dynamicObject.getString(DimMembPermType.MANAGER.getBoxKey())));
        } else {
            permMap = new HashMap<>(4);
            // Casting keeps a null field value as null, so an unset checkbox gives null here
            // rather than false.
            permMap.put("extends", (Boolean) dynamicObject.get(DimMembPermType.DATAPERMEXTENDS.getBoxKey()));
            permMap.put("read",(Boolean) dynamicObject.get(DimMembPermType.READ.getBoxKey()));
            permMap.put("write",(Boolean)dynamicObject.get(DimMembPermType.WRITE.getBoxKey()));
            permMap.put("give",(Boolean)dynamicObject.get(DimMembPermType.GIVE.getBoxKey()));
        }
        return permMap;
    }

    /**
     * Maps true to "Y", false to "N" and null to null, matching the Y/N legend that transSheetName
     * writes.
     */
    public String translateToString(Boolean perm){
        if(Boolean.TRUE.equals(perm)){
            return "Y";
        } else if(Boolean.FALSE.equals(perm)){
            return "N";
        }
        return null;
    }

    /**
     * Returns the positions of the "!"-separated segments that equal target. For example, "2!0!3"
     * with target "0" gives [1]. Level keys use "0" for a property, so this locates the property
     * columns.
     */
    public List<Integer> findAllIndex(String source,String target){
        List<Integer> list = new ArrayList<>(10);
        String[] split = source.split("!");
        for (int i = 0; i < split.length; i++) {
            if(target.equals(split[i])){
                list.add(i);
            }
        }
        return list;
    }

    /**
     * Compares two "!"-separated level keys position by position, and the first differing position
     * decides. If the current value is larger, the target sits higher (parent); if the target
     * value is larger, it sits deeper (child). Type "all" accepts either direction, "child"
     * accepts only deeper keys, and any other type accepts only higher ones. For example, current
     * "2!3" against target "2!4" is a child, so "child" and "all" return true and "parent" returns
     * false.
     */
    public boolean validLevel(String currentLevel, String targetLevel, String type, List<Integer> source, boolean containProp){
        boolean isRef = "all".equals(type);
        // Identical keys are rejected at once for "all". For "child" and "parent" they fall
        // through with neither flag set and also return false.
        if(isRef && currentLevel.equals(targetLevel)){
            return false;
        }
        String[] currentSplit = currentLevel.split("!");
        String[] targetSplit = targetLevel.split("!");
        boolean isChild = "child".equals(type);
        boolean child = false;
        boolean parent = false;
        // When properties are present, the target must have "0" at exactly the same positions as
        // source. With source [1], target "2!0" passes, while "0!3" leaves [0] after removeAll and
        // is rejected.
        if(containProp){
            List<Integer> target = this.findAllIndex(targetLevel, "0");
            if(source.size() != target.size()){
                return false;
            }
            // findAllIndex returns a new list on each call, so this removeAll does not change
            // anything the caller holds.
            target.removeAll(source);
            if(CollectionUtils.isNotEmpty(target)){
                return false;
            }
        }
        // The loop length comes from currentLevel, so targetLevel needs at least as many segments,
        // and every segment must parse as an int.
        for (int i = 0; i < currentSplit.length; i++) {
            // Property segments are both "0" after the alignment check, so they compare equal and
            // never decide the direction.
            int sourceInt = Integer.parseInt(currentSplit[i]);
            int targetInt = Integer.parseInt(targetSplit[i]);
            if(sourceInt > targetInt){
                parent = true;
                break;
            }
            if(targetInt > sourceInt){
                child = true;
                break;
            }
        }
        // "all" accepts both directions, "child" only deeper levels, "parent" only higher levels
        if(isRef || isChild){
            if(child){
                return true;
            }
        }
        // The "!isChild" test covers "parent" and every other type that is not "child".
        if(isRef || !isChild){
            if(parent){
                return true;
            }
        }
        return false;
    }

    /**
     * For one imported row, collects the keys of file rows and stored combinations that overlap
     * it. The flag key read_write_give selects candidate groups, and level keys filter candidates
     * by direction before validMemberOrPropRef confirms the relationship against long numbers.
     * With include set, same-flag deeper rows are checked as children, and include-true rows in
     * either direction as crosses. Include-true higher rows are always checked as parents.
     */
    public Set<String> validRepeatPerm(String rowKey, Map<String, Boolean> permMap, Map<String, Member> currentMemberMap,
                                       Map<String, Map<String, String>> allRowDataMap,
                                       Map<String, Map<String, Map<String, Set<String>>>> dataPermMap,
                                       Map<String, Map<String, String>> dataMemberOrPropMap,
                                       Map<String, Map<String, Map<String, Set<String>>>> allFilePermLevelMap,
                                       String currentLevel, boolean containProp){

        // Shared result set; every findAllRefByType call below adds to it, and duplicate keys
        // collapse.
        Set<String> repeatKeys = new HashSet<>(16);

        // A null flag turns into the text "null" in the keys below. Such a key matches no group
        // getRefPermMap builds, because that method concatenates primitive booleans.
        Boolean read = permMap.get("read");
        Boolean write = permMap.get("write");
        Boolean give = permMap.get("give");
        Boolean include = permMap.get("include");

        // 校验子集权限
        String validChildKey = read + "_" + write + "_" + give;

        // 校验父集权限和交叉权限
        String parentOrCrossPermKey = validChildKey + "_true";

        // Maps each dimension number of the current row to its member or property long number.
        // validMemberOrPropRef iterates it against each candidate.
        Map<String, String> currentMap = allRowDataMap.get(rowKey);

        // 当前行中属性所在的位置
        List<Integer> source = new ArrayList<>(10);
        // When the row has no property, source stays empty and validLevel skips the
        // property-position check.
        if(containProp){
            source = this.findAllIndex(currentLevel, "0");
        }
        // 定义临时变量，接收符合条件的行集合
        Map<String, Map<String, Set<String>>> validFilePermMap;
        Map<String, Map<String, Set<String>>> validDataPermMap;
        // Rows that contain properties are compared only with the "prop" buckets, and member-only
        // rows only with the "member" buckets. The file map must contain the chosen bucket; the
        // stored bucket may be absent, which is checked below.
        if(containProp){
            validFilePermMap = allFilePermLevelMap.get("prop");
            validDataPermMap = dataPermMap.get("prop");
        } else {
            validFilePermMap = allFilePermLevelMap.get("member");
            validDataPermMap = dataPermMap.get("member");
        }
        if(BooleanUtils.isTrue(include)){
            // 校验维度中的包含下级权限
            boolean needValidChild = false;
            // If every member is a leaf, no descendant row can exist, so the child and cross
            // checks are skipped.
            for (Map.Entry<String, Member> entry : currentMemberMap.entrySet()) {
                Member value = entry.getValue();
                if (!value.isLeaf()) { // 只要有一个维度成员存在下级就要去校验
                    needValidChild = true;
                    break;
                }
            }

            if (needValidChild) {
                // 校验下级权限数据
                Set<String> fileRowKeySet = new HashSet<>(16);
                Set<String> fileCrossRowKeySet = new HashSet<>(16);
                // The prefix validChildKey matches groups with the same read/write/give values
                // whatever their include value, and those groups are scanned for deeper levels.
                // The prefix parentOrCrossPermKey matches only include-true groups, which are
                // scanned for levels in either direction as cross candidates.
                for (Map.Entry<String, Map<String, Set<String>>> entry : validFilePermMap.entrySet()) {
                    Map<String, Set<String>> value = entry.getValue();
                    String key;
                    if (entry.getKey().startsWith(validChildKey)) {
                        for (Map.Entry<String, Set<String>> stringSetEntry : value.entrySet()) {
                            Set<String> keySet = stringSetEntry.getValue();
                            key = stringSetEntry.getKey();
                            if (validLevel(currentLevel, key, "child", source, containProp)) {
                                fileRowKeySet.addAll(keySet);
                            }
                        }
                    }
                    if (entry.getKey().startsWith(parentOrCrossPermKey)) {
                        for (Map.Entry<String, Set<String>> stringSetEntry : value.entrySet()) {
                            Set<String> keySet = stringSetEntry.getValue();
                            key = stringSetEntry.getKey();
                            if (validLevel(currentLevel, key, "all", source, containProp)) {
                                fileCrossRowKeySet.addAll(keySet);
                            }
                        }
                    }
                }
                // Drops the current row so it is never reported as overlapping itself.
                fileRowKeySet.remove(rowKey);
                // "child" requires every differing dimension to be a descendant. "cross" requires
                // at least one descendant dimension and at least one ancestor dimension.
                this.findAllRefByType(currentMap, "child", fileRowKeySet, allRowDataMap, repeatKeys);

                fileCrossRowKeySet.remove(rowKey);
                this.findAllRefByType(currentMap, "cross", fileCrossRowKeySet, allRowDataMap, repeatKeys);


                Set<String> dataRowKeySet = new HashSet<>(16);
                Set<String> dataCrossRowKeySet = new HashSet<>(16);
                // Stored data may have no bucket for this kind of row, in which case both stored
                // sets stay empty.
                if(validDataPermMap != null){

                    for (Map.Entry<String, Map<String, Set<String>>> entry : validDataPermMap.entrySet()) {
                        Map<String, Set<String>> value = entry.getValue();
                        String key;
                        if (entry.getKey().startsWith(validChildKey)) {
                            for (Map.Entry<String, Set<String>> stringSetEntry : value.entrySet()) {
                                Set<String> keySet = stringSetEntry.getValue();
                                key = stringSetEntry.getKey();
                                if (validLevel(currentLevel, key, "child", source, containProp)) {
                                    dataRowKeySet.addAll(keySet);
                                }
                            }
                        }
                        if (entry.getKey().startsWith(parentOrCrossPermKey)) {
                            for (Map.Entry<String, Set<String>> stringSetEntry : value.entrySet()) {
                                Set<String> keySet = stringSetEntry.getValue();
                                key = stringSetEntry.getKey();
                                if (validLevel(currentLevel, key, "all", source, containProp)) {
                                    dataCrossRowKeySet.addAll(keySet);
                                }
                            }
                        }
                    }
                }

                // Keys that are also file row keys are dropped, so a combination present in both
                // is judged only by the file pass above.
                dataRowKeySet.removeAll(allRowDataMap.keySet());
                // Stored candidates are resolved through dataMemberOrPropMap. Its
                // "number!1#number!2" keys use the same format as the stored sets that
                // getRefPermMap builds.
                this.findAllRefByType(currentMap, "child", dataRowKeySet, dataMemberOrPropMap, repeatKeys);

                dataCrossRowKeySet.removeAll(allRowDataMap.keySet());
                this.findAllRefByType(currentMap, "cross", dataCrossRowKeySet, dataMemberOrPropMap, repeatKeys);

            }
        }


        // 校验父级权限
        Set<String> fileRowKeySet = new HashSet<>(16);
        // This runs whether or not include is set. Any include-true group with the same
        // read/write/give values at a higher level is a parent candidate.
        for (Map.Entry<String, Map<String, Set<String>>> entry : validFilePermMap.entrySet()) {
            if (entry.getKey().startsWith(parentOrCrossPermKey)) {
                Map<String, Set<String>> value = entry.getValue();
                for (Map.Entry<String, Set<String>> stringSetEntry : value.entrySet()) {
                    Set<String> keySet = stringSetEntry.getValue();
                    String key = stringSetEntry.getKey();
                    if (validLevel(currentLevel, key, "parent", source, containProp)) {
                        fileRowKeySet.addAll(keySet);
                    }
                }
            }
        }
        // Removed again because this set is separate from the one used in the include branch.
        fileRowKeySet.remove(rowKey);
        this.findAllRefByType(currentMap, "parent", fileRowKeySet, allRowDataMap, repeatKeys);

        // 查询已存在的权限
        Set<String> dataRowKeySet = new HashSet<>(16);
        if (validDataPermMap != null) {
            for (Map.Entry<String, Map<String, Set<String>>> entry : validDataPermMap.entrySet()) {
                // Stored non-manage flag keys always have exactly four parts, so this exact match
                // selects the same group that the prefix test selects for file rows.
                if (entry.getKey().equals(parentOrCrossPermKey)) {
                    Map<String, Set<String>> value = entry.getValue();
                    for (Map.Entry<String, Set<String>> stringSetEntry : value.entrySet()) {
                        if (validLevel(currentLevel, stringSetEntry.getKey(), "parent", source, containProp)) {
                            dataRowKeySet.addAll(stringSetEntry.getValue());
                        }
                    }
                }
            }
        }

        // As in the include branch, stored keys that also exist among the file's rows are left to
        // the file pass.
        dataRowKeySet.removeAll(allRowDataMap.keySet());
        this.findAllRefByType(currentMap, "parent", dataRowKeySet, dataMemberOrPropMap, repeatKeys);
        return repeatKeys;

    }

    /**
     * Looks up each candidate key in the given long-number map and adds it to repeatKeys when
     * validMemberOrPropRef confirms the relationship named by type. Keys missing from the map are
     * skipped.
     */
    public void findAllRefByType(Map<String, String> currentMap, String type,
                                 Set<String> rowKeySet, Map<String, Map<String, String>> dataMemberOrPropMap,
                                 Set<String> repeatKeys){

        for (String key : rowKeySet) {
            Map<String, String> map = dataMemberOrPropMap.get(key);
            if (map != null) {
                if (validMemberOrPropRef(currentMap, map, type)) {
                    repeatKeys.add(key);
                }
            }
        }

    }

    /**
     * Compares the long numbers for each dimension. Equal values are skipped, and an unrelated
     * pair (neither value prefixed by the other plus "!") fails at once. When the current value
     * starts with the candidate value, the candidate is an ancestor in that dimension; otherwise
     * it is a descendant. For example, current "A!A1" and candidate "A" count as a parent.
     * Candidates that are equal in every dimension satisfy both "parent" and "child" but not
     * "cross".
     */
    public boolean validMemberOrPropRef(Map<String, String> currentMap, Map<String, String> map, String type){
        Boolean isChild = null;
        Boolean isParent = null;
        boolean isAllParent = true;
        boolean isAllChild = true;

        for (Map.Entry<String, String> entry : currentMap.entrySet()) {
            String key = entry.getKey();
            String currentValue = entry.getValue();
            // The candidate map must hold every dimension of currentMap, because a missing value
            // is concatenated and dereferenced in the prefix tests.
            String value = map.get(key);
            if(currentValue.equals(value)){
                continue;
            }
            if(!currentValue.startsWith(value + "!") && !value.startsWith(currentValue + "!")){
                return false;
            }
            if(currentValue.startsWith(value + "!")){
                isParent = true;
                isAllChild = false;
            } else if(value.startsWith(currentValue + "!")){
                isChild = true;
                isAllParent = false;
            }
        }
        // isParent and isChild start as null, meaning that direction was not seen. A cross
        // therefore needs both directions to have been set.
        if("parent".equals(type) && BooleanUtils.isTrue(isAllParent)){
            return true;
        } else if("child".equals(type) && BooleanUtils.isTrue(isAllChild)){
            return true;
        } else if("cross".equals(type) && BooleanUtils.isTrue(isChild) && BooleanUtils.isTrue(isParent)){
            return true;
        }
        return false;
    }

    /**
     * Classifies file rows and stored member-only combinations whose level key differs from
     * currentLevel as "parent" or "child" of the current members. The first dimension that differs
     * decides the direction, because the flags are set only while both are still null; any
     * unrelated dimension discards the candidate. File rows are reported by row key, and stored
     * ones by a "memberId!index#..." key.
     */
    public Map<String, Set<String>> getCurrentRefRowMap(Map<String, Map<String, Member>> allFileDataMemberMap,
                                                        Map<String, Set<String>> fileLevelKeyMap,
                                                        Map<String, Member> currentMemberMap,
                                                        Map<String, Map<String, Map<String, Member>>> dataLevelKeyMap,
                                                        String substring, String currentLevel,
                                                        String[] dimensionSplit){
        Map<String, Set<String>> refMap = new HashMap<>(16);
        Set<String> keys = Sets.newHashSetWithExpectedSize(1024);
        // The empty source list together with containProp false makes validLevel compare member
        // levels only.
        List<Integer> source = new ArrayList<>(10);
        Set<String> fileRowKeys = new HashSet<>(256);
        for (Map.Entry<String, Set<String>> entry : fileLevelKeyMap.entrySet()) {
            String key = entry.getKey();
            if(!validLevel(currentLevel, key, "all", source, false)){
                continue;
            }
            fileRowKeys.addAll(entry.getValue());
        }
        // substring is the current row's own key, removed so the row is not compared with itself.
        fileRowKeys.remove(substring);
        for (String fileRowKey : fileRowKeys) {
            // Every dimension of a file row's member map must also be in currentMemberMap, since
            // its long number is read without a null check.
            Map<String, Member> value = allFileDataMemberMap.get(fileRowKey);
            Boolean isChild = null;
            Boolean isParent = null;
            for (Map.Entry<String, Member> memberEntry : value.entrySet()) {
                String dimension = memberEntry.getKey();
                Member rowMember = memberEntry.getValue();
                Member member = currentMemberMap.get(dimension);
                String longNumber = rowMember.getLongNumber();
                String currentLongNumber = member.getLongNumber();
                if (currentLongNumber.equals(longNumber)) {
                    continue;
                } else if (currentLongNumber.startsWith(longNumber + "!") || longNumber.startsWith(currentLongNumber + "!")) {
                    // Later differing dimensions cannot change a direction that is already set. A
                    // row that is an ancestor in one dimension and a descendant in another is
                    // filed under the first one.
                    if (currentLongNumber.startsWith(longNumber + "!") && isParent == null && isChild == null) {
                        isParent = true;
                    } else if (longNumber.startsWith(currentLongNumber + "!") && isParent == null && isChild == null) {
                        isChild = true;
                    }
                } else {
                    // Setting both flags to false excludes the candidate even if an earlier
                    // dimension had set a direction.
                    isChild = false;
                    isParent = false;
                    break;
                }
            }
            if(isParent != null && isParent){
                Set<String> parent = refMap.computeIfAbsent("parent", v -> new HashSet<>(16));
                parent.add(fileRowKey);
                keys.add(fileRowKey);
                refMap.put("parent", parent);
            }
            if(isChild != null && isChild){
                Set<String> child = refMap.computeIfAbsent("child", v -> new HashSet<>(16));
                child.add(fileRowKey);
                keys.add(fileRowKey);
                refMap.put("child", child);
            }
        }

        // Stored combinations come from getDataLevelKeyMap: level key, then number key, then
        // dimension number to Member. Each Member map must hold every dimension in dimensionSplit.
        for (Map.Entry<String, Map<String, Map<String, Member>>> entry : dataLevelKeyMap.entrySet()) {
            String key = entry.getKey();
            if(!validLevel(currentLevel, key, "all", source, false)){
                continue;
            }
            Map<String, Map<String, Member>> entryValue = entry.getValue();
            for (Map.Entry<String, Map<String, Member>> mapEntry : entryValue.entrySet()) {
                String entryKey = mapEntry.getKey();

                Boolean isChild = null;
                Boolean isParent = null;

                Map<String, Member> value = mapEntry.getValue();
                // Builds "memberId!index" per dimension in dimensionSplit order, joined with "#".
                // For ids 5 and 9 this is "5!<Member index>#9!<Member index>", the key format
                // getRefDetailRecordMap uses for member-only records.
                StringBuilder memberIdKey = new StringBuilder();
                for (String s : dimensionSplit) {
                    Member currentMember = currentMemberMap.get(s);
                    Member member = value.get(s);
                    String longNumber = member.getLongNumber();
                    String currentLongNumber = currentMember.getLongNumber();
                    if (currentLongNumber.equals(longNumber)) {
                        memberIdKey.append(member.getId()).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append("#");
                    } else if (currentLongNumber.startsWith(longNumber + "!") || longNumber.startsWith(currentLongNumber + "!")) {
                        if (currentLongNumber.startsWith(longNumber + "!") && isParent == null && isChild == null) {
                            isParent = true;
                        } else if (longNumber.startsWith(currentLongNumber + "!") && isParent == null && isChild == null) {
                            isChild = true;
                        }
                        memberIdKey.append(member.getId()).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append("#");
                    } else {
                        isChild = false;
                        isParent = false;
                        // After this break memberIdKey is incomplete, but both flags are false so
                        // it is never stored.
                        break;
                    }
                }
                if(isParent != null && isParent){
                    Set<String> parent = refMap.computeIfAbsent("parent", v -> new HashSet<>(16));
                    parent.add(memberIdKey.substring(0, memberIdKey.length() - 1));
                    keys.add(entryKey);
                    refMap.put("parent", parent);
                }
                if(isChild != null && isChild){
                    Set<String> child = refMap.computeIfAbsent("child", v -> new HashSet<>(16));
                    child.add(memberIdKey.substring(0, memberIdKey.length() - 1));
                    keys.add(entryKey);
                    refMap.put("child", child);
                }
            }
        }
        return refMap;
    }

    /**
     * Indexes each detail-record array of mainPermRecord by its non-null records' "memberId!index"
     * values joined with "#". Each array needs at least one non-null record for the substring
     * call, and arrays with equal keys overwrite one another. A null mainPermRecord yields an
     * empty map.
     */
    public Map<String, DimMembPermDetailRecord[]> getRefDetailRecordMap(DimMembPermRecord mainPermRecord){
        Map<String, DimMembPermDetailRecord[]> refDetailRecordMap = new HashMap<>(16);
        if(mainPermRecord != null){
            Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
            Iterator<Map.Entry<Integer, DimMembPermDetailRecord[]>> iterator = allDetailRecords.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Integer, DimMembPermDetailRecord[]> next = iterator.next();
                DimMembPermDetailRecord[] value = next.getValue();
                StringBuilder stringBuilder = new StringBuilder();
                for (DimMembPermDetailRecord dimMembPermDetailRecord : value) {
                    if (dimMembPermDetailRecord != null) {
                        stringBuilder.append(dimMembPermDetailRecord.getMemberId())
                                .append("!").append(dimMembPermDetailRecord.isMember() ? RangeF7PropertyCataEnum.Member.getIndex() : RangeF7PropertyCataEnum.Property.getIndex())
                                .append("#");
                    }
                }
                refDetailRecordMap.put(stringBuilder.substring(0, stringBuilder.length() - 1), value);
            }
        }
        return refDetailRecordMap;
    }

    /**
     * 设置明细权限中成员或者属性的权限
     * @param records 明细权限
     * @param dimMembPermType 具体权限
     * @param insertValue 权限值
     */
    public void setDetailRecord(DimMembPermDetailRecord[] records, DimMembPermType dimMembPermType, Boolean insertValue){
        for (DimMembPermDetailRecord record : records) {
            if(record != null){
                byte permVal = record.getPermVal();
                if(Boolean.TRUE.equals(insertValue)){
                    record.setPermVal((byte)(permVal | dimMembPermType.getDivNum()));
                } else if(Boolean.FALSE.equals(insertValue)){
                    record.setPermVal((byte)(permVal & ~dimMembPermType.getDivNum()));
                }
            }
        }

    }

    /**
     * Returns null when there is no map or no entry for memberStr, which lets translateToString
     * produce null. Otherwise it reads the flag from the first record alone, so that record must
     * be non-null.
     */
    public Boolean getPermFromDatabase(String memberStr, Map<String, DimMembPermDetailRecord[]> refDetailRecordMap, DimMembPermType type){
        if(refDetailRecordMap != null){
            DimMembPermDetailRecord[] permDetailRecords = refDetailRecordMap.get(memberStr);
            if(permDetailRecords != null){
                byte permVal = permDetailRecords[0].getPermVal();
                return type.hasPerm(permVal);
            }
        }
        return null;
    }

    /**
     * Describes each stored record array twice. The key joins "memberNumber!1" or
     * "propertyLongNumber!2" with "#", and the value maps each dimension number to its long
     * number, with "!" appended for properties. Record i belongs to dimensionList.get(i), so
     * arrays must not be longer than the list, and null records are left out of both the key and
     * the map.
     */
    public Map<String, Map<String, String>> getDataMemberOrProp(DimMembPermRecord mainPermRecord,
                                                                List<Dimension> dimensionList,
                                                                MemberPropCache propCache,
                                                                Map<String, List<Long>> viewMap,
                                                                Map<Long, Member> accountIdMemberMap){
        Map<String, Map<String, String>> dataMemberOrPropMap = new HashMap<>(16);
        if(mainPermRecord != null){
            Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
            Iterator<Map.Entry<Integer, DimMembPermDetailRecord[]>> iterator = allDetailRecords.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Integer, DimMembPermDetailRecord[]> next = iterator.next();
                DimMembPermDetailRecord[] value = next.getValue();
                StringBuilder stringBuilder = new StringBuilder();
                Map<String, String> longNumberData = new HashMap<>(dimensionList.size());
                for (int i = 0; i < value.length; i++) {
                    DimMembPermDetailRecord record = value[i];
                    Dimension dimension = dimensionList.get(i);
                    String dimensionNumber = dimension.getNumber();
                    if (record != null) {
                        Long memberId = record.getMemberId();
                        if (record.isMember()) {
                            // Resolves the member through the view list or the account map. The
                            // member must be found, since its number is read straight away.
                            Member member = this.getMemberById(dimension, memberId, viewMap, accountIdMemberMap);
                            stringBuilder.append(member.getNumber()).append("!1").append("#");
                            longNumberData.put(dimensionNumber, member.getLongNumber());
                        } else {
                            CustomPropertyValue propertyValue = propCache.getPropertyValue(memberId);
                            stringBuilder.append(propertyValue.getLongNumber()).append("!2").append("#");
                            longNumberData.put(dimensionNumber, propertyValue.getLongNumber() + "!");
                        }
                    }
                }
                dataMemberOrPropMap.put(stringBuilder.substring(0, stringBuilder.length() - 1), longNumberData);
            }
        }
        return dataMemberOrPropMap;
    }

    /**
     * Groups stored permissions as bucket ("member" or "prop"), then flag key, then level key,
     * then the set of number keys. Non-manage flag keys are "read_write_give_include" taken from
     * the first record's permVal. Manage records are kept only when they carry the manager bit,
     * under the key "true". Level keys join member levels with "!" and write "0" for a property.
     * For example, levels 2 and 3 give "2!3", and a property in the second slot gives "2!0" in the
     * "prop" bucket.
     */
    public Map<String, Map<String, Map<String, Set<String>>>> getRefPermMap(DimMembPermRecord mainPermRecord, String type,
                                                                            List<Dimension> dimensionList,
                                                                            MemberPropCache propCache, Map<String, List<Long>> viewMap,
                                                                            Map<Long, Member> accountIdMemberMap){
        Map<String, Map<String, Map<String, Set<String>>>> refPermMap = new HashMap<>(256);
        boolean isManage = "manage".equals(type);
        if(mainPermRecord != null){
            Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
            Iterator<Map.Entry<Integer, DimMembPermDetailRecord[]>> iterator = allDetailRecords.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Integer, DimMembPermDetailRecord[]> next = iterator.next();
                DimMembPermDetailRecord[] value = next.getValue();
                // Empty arrays are skipped; for all others value[0] must be non-null, because its
                // permVal represents the whole combination.
                if(value.length == 0){
                    continue;
                }
                DimMembPermDetailRecord record = value[0];
                byte permVal = record.getPermVal();
                String permKey = "";
                if(isManage){
                    boolean manage = DimMembPermType.MANAGER.hasPerm(permVal);
                    if(!manage){
                        continue;
                    }
                    permKey = "true";
                } else {
                    boolean read = DimMembPermType.READ.hasPerm(permVal);
                    boolean write = DimMembPermType.WRITE.hasPerm(permVal);
                    boolean give = DimMembPermType.GIVE.hasPerm(permVal);
                    boolean include = DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal);
                    permKey = read + "_" + write + "_" + give + "_" + include;
                }
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder memberLevel = new StringBuilder();
                boolean containProp = false;
                for (int i = 0; i < value.length; i++) {
                    DimMembPermDetailRecord detailRecord = value[i];
                    if (detailRecord != null) {
                        Long memberId = detailRecord.getMemberId();
                        if (detailRecord.isMember()) {
                            // The manage form looks members up directly in the dimension; other
                            // forms resolve them through the views or the account map.
                            Member member = dimensionList.get(i).getMember(memberId);
                            if(!isManage){
                                member = this.getMemberById(dimensionList.get(i), memberId, viewMap, accountIdMemberMap);
                            }
                            memberLevel.append(member.getLevel()).append("!");
                            stringBuilder.append(member.getNumber()).append("!1").append("#");
                        } else {
                            // In manage mode property records add nothing to either builder and
                            // never set containProp.
                            if(!isManage){
                                containProp = true;
                                stringBuilder.append(propCache.getPropertyValue(memberId).getLongNumber()).append("!2").append("#");
                                memberLevel.append("0").append("!");
                            }
                        }
                    }
                }
                Map<String, Map<String, Set<String>>> dataPermMap;
                if(containProp) {
                    dataPermMap = refPermMap.computeIfAbsent("prop", v -> new HashMap<>(256));
                } else {
                    dataPermMap = refPermMap.computeIfAbsent("member", v -> new HashMap<>(256));
                }
                Map<String, Set<String>> memberMap = dataPermMap.get(permKey);
                // A TreeMap is created only for a new flag key, and it is stored back into
                // dataPermMap only when a level key exists.
                if(memberMap == null){
                    // 层级小的在前
                    memberMap = new TreeMap<>(String::compareTo);
                }
                // memberLevel is empty when every record is null, or in manage mode when there are
                // only properties. Such a combination is not stored.
                if(StringUtils.isNotEmpty(memberLevel)){
                    Set<String> strings = memberMap.computeIfAbsent(memberLevel.substring(0, memberLevel.length() - 1), v -> new HashSet<>(16));
                    strings.add(stringBuilder.substring(0, stringBuilder.length() - 1));
                    dataPermMap.put(permKey, memberMap);
                }
            }
        }
        return refPermMap;
    }

    /**
     * Indexes stored combinations made only of members as level key, then "number!1#..." key, then
     * dimension number to Member. getCurrentRefRowMap reads this map to find parent and child
     * combinations.
     */
    public Map<String, Map<String, Map<String, Member>>> getDataLevelKeyMap(DimMembPermRecord mainPermRecord,
                                                                            List<Dimension> dimensionList,
                                                                            Map<String, List<Long>> viewMap,
                                                                            Map<Long, Member> accountIdMemberMap){
        Map<String, Map<String, Map<String, Member>>> dataLevelKeyMap = new HashMap<>(256);
        if(mainPermRecord != null){
            Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
            Iterator<Map.Entry<Integer, DimMembPermDetailRecord[]>> iterator = allDetailRecords.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Integer, DimMembPermDetailRecord[]> next = iterator.next();
                DimMembPermDetailRecord[] value = next.getValue();
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder groupLevel = new StringBuilder();
                boolean containProp = false;
                Map<String, Member> memberMap = new HashMap<>(value.length);
                for (int i = 0; i < value.length; i++) {
                    DimMembPermDetailRecord record = value[i];
                    Dimension dimension = dimensionList.get(i);
                    String dimensionNumber = dimension.getNumber();
                    if (record != null) {
                        Long memberId = record.getMemberId();
                        if (record.isMember()) {
                            Member member = this.getMemberById(dimension, memberId, viewMap, accountIdMemberMap);
                            groupLevel.append(member.getLevel()).append("!");
                            memberMap.put(dimensionNumber, member);
                            stringBuilder.append(member.getNumber()).append("!1").append("#");
                        } else {
                            containProp = true;
                            // One property excludes the whole combination, so the loop stops at
                            // the first property it meets.
                            break;
                        }
                    }
                }
                // A non-empty memberMap guarantees that both builders hold text, so the trailing
                // "!" and "#" can be cut off.
                if(!containProp && memberMap.size() > 0){
                    Map<String, Map<String, Member>> stringMapMap = dataLevelKeyMap.computeIfAbsent(groupLevel.substring(0, groupLevel.length() - 1), v -> new HashMap<>(256));
                    stringMapMap.put(stringBuilder.substring(0, stringBuilder.length() - 1), memberMap);
                }
            }
        }
        return dataLevelKeyMap;
    }

    /**
     * For every dimension except Account, tries the view ids listed for the dimension number in
     * list order and returns the first member found. Account members come from accountIdMemberMap
     * instead. The result is null when nothing matches, and viewMap must hold a list for every
     * non-account dimension passed in.
     */
    public Member getMemberById(Dimension dimension, Long memberId, Map<String, List<Long>> viewMap, Map<Long, Member> accountIdMemberMap){
        Member member = null;
        if(!SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
            List<Long> viewIds = viewMap.get(dimension.getNumber());
            for (Long viewId : viewIds) {
                member = dimension.getMember(viewId, memberId);
                if (member != null) {
                    break;
                }
            }
        } else {
            member = accountIdMemberMap.get(memberId);
        }
        return member;
    }

    /**
     * Stops at the first failure, adds one localized message to the response's base error set and
     * returns false. The checks are, in order, a null request, a model number with no matching
     * epm_model row, and a null permission map. On success the model id is written back into the
     * request, which later steps depend on.
     */
    public boolean baseParamsCheck(DimPermBatchRequest request, DimPermBatchResponse dimPermBatchResponse) {
        Set<String> errorMsg = dimPermBatchResponse.getBaseErrorMsg();
        if(request == null){
            errorMsg.add(ResManager.loadKDString("请求参数为空，请检查", "DimPermImportUtil_1",
                    "epm-eb-formplugin", new Object[0]));
            return false;
        }
        String modelNumber = request.getModelNumber();
        // Looks the model up by its shownumber; only the id is read.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("shownumber", "=", modelNumber).toArray());
        if(dynamicObject == null){
            errorMsg.add(ResManager.loadKDString("体系为空或者不存在，请检查", "DimPermImportUtil_2",
                    "epm-eb-formplugin", new Object[0]));
            return false;
        }
        request.setModelId(dynamicObject.getLong("id"));

        Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap = request.getPermMap();
        if(permMap == null){
            errorMsg.add(ResManager.loadKDString("请求参数权限信息为空，请检查", "DimPermImportUtil_3",
                    "epm-eb-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * Filters the permission map for users or for groups in place. An entry is dropped with a
     * message when its number is empty, when it has no known id, when (for users only) it is the
     * importing user, or when its id is among the model's managers. Ids of kept entries are added
     * to userOrGroupIds, so afterwards the map and the id set describe the same users or groups.
     */
    public void validUserOrGroupExist(Map<String, Long> userOrGroupMap, Set<Long> managersByModel, Set<Long> userOrGroupIds,
                                      Map<String, List<DimPermPojo[]>> userOrGroupPermMap, boolean isUser,
                                      Set<String> errorMsg, Long currentUserId) {

        // A null map means there is nothing to check for this kind, and the method returns without
        // any message.
        if(userOrGroupPermMap == null){
            return;
        }
        // Iterator.remove drops entries during the loop without causing
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, List<DimPermPojo[]>>> entryIterator = userOrGroupPermMap.entrySet().iterator();
        while (entryIterator.hasNext()){
            Map.Entry<String, List<DimPermPojo[]>> entry = entryIterator.next();
            String userNumber = entry.getKey();
            if(StringUtils.isNotEmpty(userNumber)){
                Long userId = userOrGroupMap.get(userNumber);
                if(IDUtils.isNull(userId)){
                    if(isUser){
                        errorMsg.add(String.format(ResManager.loadKDString("用户%1$s为空或者不存在，已跳过对应数据", "DimPermImportUtil_4",
                                "epm-eb-formplugin", new Object[0]), userNumber));
                    } else {
                        errorMsg.add(String.format(ResManager.loadKDString("用户组%1$s为空或者不存在，已跳过对应数据", "DimPermImportUtil_5",
                                "epm-eb-formplugin", new Object[0]), userNumber));
                    }
                    entryIterator.remove();
                } else if(isUser && userId.equals(currentUserId)) {
                    errorMsg.add(String.format(ResManager.loadKDString("用户%1$s与执行引入用户相同", "DimPermImportUtil_6",
                            "epm-eb-formplugin", new Object[0]), userNumber));
                    entryIterator.remove();
                } else if(managersByModel.contains(userId)){
                    if(isUser){
                        errorMsg.add(String.format(ResManager.loadKDString("用户%1$s为当前引入体系的管理员，已跳过对应数据", "DimPermImportUtil_7",
                                "epm-eb-formplugin", new Object[0]), userNumber));
                    } else {
                        errorMsg.add(String.format(ResManager.loadKDString("用户组%1$s为当前引入体系的管理员，已跳过对应数据", "DimPermImportUtil_8",
                                "epm-eb-formplugin", new Object[0]), userNumber));
                    }
                    entryIterator.remove();
                } else {
                    userOrGroupIds.add(userId);
                }
            } else {
                if(isUser){
                    errorMsg.add(String.format(ResManager.loadKDString("用户%1$s为空或者不存在，已跳过对应数据", "DimPermImportUtil_9",
                            "epm-eb-formplugin", new Object[0]), userNumber));
                } else {
                    errorMsg.add(String.format(ResManager.loadKDString("用户组%1$s为空或者不存在，已跳过对应数据", "DimPermImportUtil_10",
                            "epm-eb-formplugin", new Object[0]), userNumber));
                }
                entryIterator.remove();
            }
        }
    }
    /**
     * Loads number-to-id maps for all users and all user groups with unfiltered queries. They are
     * returned under the keys "user" and "group", and when two rows share a number the later one
     * wins.
     */
    public Map<String, Map<String, Long>> getAllUserAndGroupData(){
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryUser", "bos_user", "number,id", new QFilter[0], null);
        Map<String, Long> userMap = new HashMap<>(16);
        Map<String, Long> groupMap = new HashMap<>(16);
        while (dataSet.hasNext()){
            Row next = dataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            userMap.put(number, id);
        }
        DataSet groupDataSet = QueryServiceHelper.queryDataSet("queryGroup", "bos_usergroup", "number,id", new QFilter[0], null);
        while (groupDataSet.hasNext()){
            Row next = groupDataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            groupMap.put(number, id);
        }
        Map<String, Map<String, Long>> userAndGroupData = new HashMap<>(2);
        userAndGroupData.put("user", userMap);
        userAndGroupData.put("group", groupMap);
        return userAndGroupData;
    }
}
