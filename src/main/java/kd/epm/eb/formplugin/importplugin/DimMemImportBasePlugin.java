package kd.epm.eb.formplugin.importplugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.cube.dimension.ImportAndExport.MemberEntity;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.MemberInfo;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 维度成员的 Excel 引入：模板（第 3 行表头，数据从第 4 行起：编码、名称、[简称]、上级编码、聚合算法，及各维度自己的列），
 * 逐行校验；新成员挂到上级下（上级可在文件中其后的行），已有成员按“追加并更新”（newandcover = 2）更新；
 * 出错的行不引入，错误写在该行末尾，文件引出给用户。表单参数：model（体系 id）、dimensionNumber（维度编码）。
 */
public class DimMemImportBasePlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log log = LogFactory.getLog(DimMemImportBasePlugin.class);
    private static final int FIRST_DATA_ROW = 3;
    private static final String PROP_VALUES = "custompropertyvalues";

    /** 当前行是新成员（否则为系统中已有的成员） */
    protected boolean isadd;
    /** 仅追加 */
    protected boolean addNew;
    /** 追加并更新 */
    protected boolean addAndUpdate;
    protected Long model;
    /** 系统中已有的成员，按编码 */
    protected Map<String, MemberEntity> sysMember;
    /** 当前校验的上级成员 */
    protected DimManagerInfo info;
    protected Map<String, CustomProperty> customProperties;
    protected String mainSubErrorMsg = ResManager.loadKDString("该成员受主体系管控，引入的值须与主体系一致。", "DimMemImportBasePlugin_1", "epm-eb-formplugin");

    private DynamicObject dimension;
    private final Set<Integer> errorRows = new HashSet<>();
    private int errorCol;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btndownload");
        AttachmentPanel attach = getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        getPageCache().put("file_url", (String) ((Map<?, ?>) urls[urls.length - 1]).get("url"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            importData();
        } else if ("btndownload".equals(key)) {
            ImportEntity importEntity = prepareTemplateData();
            FileImportUtils utils = FileImportUtils.getInstance(importEntity);
            String url = utils.saveFileAsUrl(utils.createImportTemplate(), importEntity.getTemplateName());
            getView().getService(IClientViewProxy.class).addAction("download", url);
        }
    }

    protected boolean isAddAndUpdate() {
        return "2".equals(String.valueOf(getModel().getValue("newandcover")));
    }

    protected String getDimensionNumber() {
        return (String) getView().getFormShowParameter().getCustomParam("dimensionNumber");
    }

    private DynamicObject getDimension() {
        if (dimension == null) {
            dimension = QueryServiceHelper.queryOne("epm_dimension", "id,number,membermodel", new QFilter[]{
                    new QFilter("model", "=", getModelId()), new QFilter("number", "=", getDimensionNumber())});
        }
        return dimension;
    }

    private String getMemberEntity() {
        return getDimension().getString("membermodel");
    }

    private void importData() {
        Workbook book;
        try (InputStream in = UploadUtil.getFileInputStream(getPageCache().get("file_url"))) {
            book = WorkbookFactory.create(in);
        } catch (IOException | RuntimeException e) {
            log.error("DimMemImportBasePlugin.importData", e);
            throw new KDBizException(ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "DimMemImportBasePlugin_22", "epm-eb-formplugin"));
        }
        model = getModelId();
        addAndUpdate = isAddAndUpdate();
        addNew = !addAndUpdate;
        sysMember = getStructOfMember();
        errorCol = getHeaderData().size();
        customProperties = getCustomProperties();
        Sheet sheet = book.getSheetAt(0);
        Map<String, MemberEntity> saveData = new LinkedHashMap<>();
        Map<String, MemberEntity> updateData = new LinkedHashMap<>();
        Set<String> saveLowData = new HashSet<>();
        for (int r = FIRST_DATA_ROW; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null || StringUtils.isEmpty(cellText(row, 0)) && StringUtils.isEmpty(cellText(row, 1))) {
                continue;
            }
            String message = readRow(row, saveData, updateData, saveLowData);
            if (StringUtils.isNotEmpty(message)) {
                returnErrorTip(message, row, book);
            }
        }
        Set<Long> parentIds = new HashSet<>();
        isadd = true;
        for (MemberEntity temp : new ArrayList<>(saveData.values())) {
            placeMember(temp, saveData, parentIds, book, new HashSet<>());
        }
        beforeSaveValidateImportData(saveData, updateData, book);
        dropFailedRows(saveData, updateData, book);
        saveImportData(saveData, parentIds);
        updateImportData(updateData);
        if (errorRows.isEmpty()) {
            getView().showSuccessNotification(ResManager.loadResFormat("引入成功：新增%1个，更新%2个成员。", "DimMemImportBasePlugin_2",
                    "epm-eb-formplugin", saveData.size(), updateData.size()));
        } else {
            POIUtils.getCell(sheet, FIRST_DATA_ROW - 1, errorCol).setCellValue(ResManager.loadKDString("错误信息", "DimMemImportBasePlugin_3", "epm-eb-formplugin"));
            POIUtils.downloadFile(getView(), book);
            getView().showTipNotification(ResManager.loadResFormat("新增%1个，更新%2个成员，%3行引入失败，请查看错误详情。", "DimMemImportBasePlugin_4",
                    "epm-eb-formplugin", saveData.size(), updateData.size(), errorRows.size()));
        }
    }

    /** 一行的编码、名称及其它列的校验；新成员放入 saveData（上级编码暂存在 parentnumber），已有成员放入 updateData */
    private String readRow(Row row, Map<String, MemberEntity> saveData, Map<String, MemberEntity> updateData, Set<String> saveLowData) {
        String number = cellText(row, 0);
        isadd = !sysMember.containsKey(number);
        MemberEntity temp = new MemberEntity();
        temp.setNumber(number);
        temp.setRowIndex(row.getRowNum());
        String message = checkNumber(saveData, saveLowData, number, new HashMap<>(0));
        if (StringUtils.isEmpty(message)) {
            message = checkName(saveData, temp, cellText(row, 1));
        }
        if (StringUtils.isEmpty(message)) {
            if (getEndColIndex() > 3) {
                temp.getData().put("simplename", cellText(row, 2));
            }
            message = checkOtherProperties(row, temp, getEndColIndex(), null);
        }
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }
        if (isadd) {
            temp.setParentnumber(cellText(row, getEndColIndex() - 1));
            saveData.put(number, temp);
        } else {
            MemberEntity sys = sysMember.get(number);
            temp.setId(sys.getId());
            temp.setLongnumber(sys.getLongnumber());
            updateData.put(number, temp);
        }
        return "";
    }

    /** 新成员挂到上级下：上级也是文件中的新成员时先挂上级 */
    private void placeMember(MemberEntity temp, Map<String, MemberEntity> saveData, Set<Long> parentIds, Workbook book, Set<String> placing) {
        if (temp.getLongnumber() != null || !placing.add(temp.getNumber())) {
            return;
        }
        String value = temp.getParentnumber();
        MemberEntity parent = StringUtils.isEmpty(value) ? null : saveData.get(value);
        if (parent != null) {
            placeMember(parent, saveData, parentIds, book, placing);
        }
        String message = checkParentNumber(saveData, temp, value, parentIds, value, null);
        if (StringUtils.isNotEmpty(message)) {
            returnErrorTip(message, book.getSheetAt(0).getRow(temp.getRowIndex()), book);
        }
    }

    /** 去掉出错的行，及上级未能引入的新成员 */
    private void dropFailedRows(Map<String, MemberEntity> saveData, Map<String, MemberEntity> updateData, Workbook book) {
        updateData.values().removeIf(m -> errorRows.contains(m.getRowIndex()));
        List<MemberEntity> news = new ArrayList<>(saveData.values());
        news.sort(Comparator.comparingInt(MemberEntity::getLevel));
        for (MemberEntity m : news) {
            if (errorRows.contains(m.getRowIndex())) {
                saveData.remove(m.getNumber());
            } else if (m.getParent() != null && m.getParent().getId() == null && !saveData.containsKey(m.getParent().getNumber())) {
                returnErrorTip(ResManager.loadKDString("上级成员引入失败。", "DimMemImportBasePlugin_5", "epm-eb-formplugin"),
                        book.getSheetAt(0).getRow(m.getRowIndex()), book);
                saveData.remove(m.getNumber());
            }
        }
    }

    private void saveImportData(Map<String, MemberEntity> saveData, Set<Long> parentIds) {
        List<MemberEntity> news = new ArrayList<>(saveData.values());
        news.sort(Comparator.comparingInt(MemberEntity::getLevel));
        List<DynamicObject> objects = new ArrayList<>(news.size());
        Long userId = UserUtils.getUserId();
        Date now = new Date();
        for (MemberEntity m : news) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(getMemberEntity());
            object.set("number", m.getNumber());
            object.set("name", m.getName());
            object.set("model", model);
            object.set("dimension", getDimension().getLong("id"));
            object.set("parent", m.getParent().getId());
            object.set("longnumber", m.getLongnumber());
            object.set("level", m.getLevel());
            object.set("dseq", m.getDseq());
            object.set("isleaf", m.isIsleaf());
            object.set("description", m.getDescription());
            object.set("creator", userId);
            object.set("createtime", now);
            object.set("modifier", userId);
            object.set("modifytime", now);
            saveSelfData(object, m.getData());
            SaveServiceHelper.save(new DynamicObject[]{object});
            m.setId(object.getLong("id"));
            objects.add(object);
        }
        if (!objects.isEmpty()) {
            afterSaveImportData(objects, parentIds);
        }
    }

    private void updateImportData(Map<String, MemberEntity> updateData) {
        for (MemberEntity m : updateData.values()) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(m.getId(), getMemberEntity());
            updateSelfData(object, m);
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
        if (!updateData.isEmpty()) {
            afterUpdateImportData(updateData);
        }
    }

    /** 维度的已有成员，按编码，带上下级关系 */
    protected Map<String, MemberEntity> getStructOfMember() {
        Map<String, MemberEntity> map = new LinkedHashMap<>();
        Map<Long, MemberEntity> byId = new HashMap<>();
        Map<MemberEntity, Long> parentOf = new HashMap<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(getMemberEntity(), getSelectFields(), new QFilter[]{
                new QFilter("model", "=", getModelId()), new QFilter("dimension", "=", getDimension().getLong("id"))}, "level,dseq");
        for (DynamicObject row : rows) {
            MemberEntity m = new MemberEntity();
            m.setId(row.getLong("id"));
            m.setNumber(row.getString("number"));
            m.setName(row.getString("name"));
            m.setLongnumber(row.getString("longnumber"));
            m.setLevel(row.getInt("level"));
            m.setDseq(row.getInt("dseq"));
            m.setIsleaf(row.getBoolean("isleaf"));
            packageSelfProperties(m.getData(), row);
            map.put(m.getNumber(), m);
            byId.put(m.getId(), m);
            parentOf.put(m, row.getLong("parent"));
        }
        parentOf.forEach((m, parentId) -> {
            MemberEntity parent = byId.get(parentId);
            if (parent != null) {
                m.setParent(parent);
                m.setParentnumber(parent.getNumber());
                parent.getChildren().add(m);
            }
        });
        return map;
    }

    protected String getSelectFields() {
        return "id,number,name,parent,longnumber,level,dseq,isleaf,aggoprt";
    }

    /** 已有成员的维度自己的属性 */
    protected void packageSelfProperties(Map<String, Object> data, DynamicObject member) {
    }

    protected String checkNumber(Map<String, MemberEntity> saveData, Set<String> saveLowData, String number,
                                 Map<String, DynamicObject> mainSubNumberValidate) {
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码不能为空。", "DimMemImportBasePlugin_6", "epm-eb-formplugin");
        }
        if (number.indexOf(13) >= 0 || number.indexOf(10) >= 0 || number.contains(" ")) {
            return ResManager.loadKDString("编码存在换行符或者空格。", "DimMemImportBasePlugin_7", "epm-eb-formplugin");
        }
        if (!saveLowData.add(number.toLowerCase())) {
            return ResManager.loadKDString("引入文件中编码重复。", "DimMemImportBasePlugin_8", "epm-eb-formplugin");
        }
        if (!isadd && addNew) {
            return ResManager.loadKDString("编码已存在，追加时不能更新已有成员。", "DimMemImportBasePlugin_9", "epm-eb-formplugin");
        }
        return "";
    }

    protected String checkName(Map<String, MemberEntity> saveData, MemberEntity tempEntity, String value) {
        if (StringUtils.isEmpty(value)) {
            return isadd ? ResManager.loadKDString("名称不能为空。", "DimMemImportBasePlugin_10", "epm-eb-formplugin") : "";
        }
        tempEntity.setName(value);
        return "";
    }

    /** 名称不能与系统中已有的其它成员重复 */
    protected String checkNoRepeatName(MemberEntity tempEntity, String value) {
        if (StringUtils.isEmpty(value)) {
            return "";
        }
        for (MemberEntity m : sysMember.values()) {
            if (value.equals(m.getName()) && !m.getNumber().equals(tempEntity.getNumber())) {
                return ResManager.loadResFormat("名称与成员%1重复。", "DimMemImportBasePlugin_11", "epm-eb-formplugin", m.getNumber());
            }
        }
        return "";
    }

    /** 聚合算法列之后的列：默认只有聚合算法 */
    protected String checkOtherProperties(Row uploadRow, MemberEntity temp, int columnNumber, DynamicObject mainSubData) {
        Cell cell = uploadRow.getCell(columnNumber);
        return checkAggoprt(temp.getData(), getStringValue(cell, getCellTypeEnum(cell)), mainSubData);
    }

    protected String checkAggoprt(Map<String, Object> data, String value, DynamicObject mainSubData) {
        String aggoprt;
        if (StringUtils.isEmpty(value)) {
            aggoprt = isadd ? "1" : null;
        } else if (ResManager.loadKDString("加(+)", "AccountMemberExport_11", "epm-eb-cube").equals(value)) {
            aggoprt = "1";
        } else if (ResManager.loadKDString("减(-)", "AccountMemberExport_12", "epm-eb-cube").equals(value)) {
            aggoprt = "2";
        } else if (ResManager.loadKDString("忽略(~)", "AccountMemberExport_13", "epm-eb-cube").equals(value)) {
            aggoprt = "3";
        } else {
            return ResManager.loadResFormat("聚合算法%1不正确。", "DimMemImportBasePlugin_12", "epm-eb-formplugin", value);
        }
        if (aggoprt != null && !BgmdMainSubControlHelper.getInstance().validateDataWhenImport("aggoprt", aggoprt, mainSubData)) {
            return mainSubErrorMsg;
        }
        if (aggoprt != null) {
            data.put("aggoprt", aggoprt);
        }
        return "";
    }

    /** 自定义属性列：每个属性一列，填属性值编码 */
    protected String checkCustomProperty(Row uploadRow, Map<String, Object> data, int columnNumber, DynamicObject mainSubData) {
        if (customProperties == null || customProperties.isEmpty()) {
            return "";
        }
        Map<Long, Long> values = new LinkedHashMap<>();
        int col = columnNumber;
        for (CustomProperty property : customProperties.values()) {
            String value = POIUtils.getStringValue(uploadRow.getCell(col++));
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            CustomPropertyValue propValue = MemberPropCacheService.getOrCreate(model)
                    .getPropertyValue(getDimensionNumber(), property.getNumber(), value);
            if (propValue == null) {
                return ResManager.loadResFormat("自定义属性%1没有属性值%2。", "DimMemImportBasePlugin_13", "epm-eb-formplugin", property.getName(), value);
            }
            values.put(property.getId(), propValue.getId());
        }
        data.put(PROP_VALUES, values);
        return "";
    }

    /** 维度的自定义属性，按编码 */
    protected Map<String, CustomProperty> getCustomProperties() {
        Map<String, CustomProperty> map = new LinkedHashMap<>();
        for (DynamicObject row : DimensionPropertyServiceHelper.getInstance().queryDimensionPropertys(getModelId(),
                getDimension().getLong("id"), "id,number,name,dseq")) {
            map.put(row.getString("number"), new CustomProperty(row.getLong("id"), row.getString("number"),
                    row.getString("name"), getDimension().getLong("id"), row.getInt("dseq")));
        }
        return map;
    }

    protected void saveCustomPropertyValues(Map<String, Object> data, DynamicObject object) {
        updateCustomPropertyValues(data, object);
    }

    /** 成员的属性值分录（memberpropertyvalue）：引入的属性换成新值 */
    @SuppressWarnings("unchecked")
    protected void updateCustomPropertyValues(Map<String, Object> data, DynamicObject object) {
        Map<Long, Long> values = (Map<Long, Long>) data.get(PROP_VALUES);
        if (values == null || values.isEmpty()) {
            return;
        }
        DynamicObjectCollection rows = object.getDynamicObjectCollection("memberpropertyvalue");
        rows.removeIf(row -> values.containsKey(row.getLong("property")));
        values.forEach((property, value) -> {
            DynamicObject row = rows.addNew();
            row.set("property", property);
            row.set("propertyvalue", value);
        });
    }

    protected String checkParentNumber(Map<String, MemberEntity> saveData, MemberEntity tempEntity, String value,
                                       Set<Long> parentIds, String excelParentNumber, DynamicObject mainSubNumberValidate) {
        if (!isadd) {
            return "";
        }
        String parentNumber = StringUtils.isEmpty(value) ? getDimensionNumber() : value;
        MemberEntity parent = sysMember.containsKey(parentNumber) ? sysMember.get(parentNumber) : saveData.get(parentNumber);
        if (parent == null || parent == tempEntity || parent.getLongnumber() == null) {
            return ResManager.loadResFormat("上级编码%1不存在。", "DimMemImportBasePlugin_14", "epm-eb-formplugin", excelParentNumber);
        }
        String message = checkParentReference(parent);
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }
        tempEntity.setParentnumber(parent.getNumber());
        tempEntity.setLongnumber(parent.getLongnumber() + "!" + tempEntity.getNumber());
        tempEntity.setLevel(parent.getLevel() + 1);
        tempEntity.setDseq(getDseq(parent));
        tempEntity.setParent(parent);
        parent.getChildren().add(tempEntity);
        parent.setIsleaf(false);
        if (parent.getId() != null) {
            parentIds.add(parent.getId());
        }
        return "";
    }

    /** 上级成员能否新增下级；info 为该上级 */
    protected String checkParentReference(MemberEntity parent) {
        MemberInfo member = new MemberInfo();
        member.setId(parent.getId());
        member.setNumber(parent.getNumber());
        member.setName(parent.getName());
        member.setLongnumber(parent.getLongnumber());
        info = new DimManagerInfo(null, null, member, null);
        return "";
    }

    /** 上级下新成员的顺序号 */
    protected int getDseq(MemberEntity parent) {
        return parent.getChildren().stream().mapToInt(MemberEntity::getDseq).max().orElse(0) + 1;
    }

    /** 保存前的校验，出错的行以 returnErrorTip 标出 */
    protected void beforeSaveValidateImportData(Map<String, MemberEntity> saveData, Map<String, MemberEntity> updateData, Workbook errorBook) {
    }

    protected void saveSelfData(DynamicObject object, Map<String, Object> data) {
        object.set("aggoprt", data.get("aggoprt"));
    }

    protected void afterSaveImportData(List<DynamicObject> objects, Set<Long> parentId) {
        if (!parentId.isEmpty()) {
            DynamicObject[] parents = BusinessDataServiceHelper.load(parentId.toArray(), objects.get(0).getDynamicObjectType());
            for (DynamicObject parent : parents) {
                parent.set("isleaf", false);
            }
            SaveServiceHelper.save(parents);
        }
        writeLog(ResManager.loadKDString("成员引入", "DimMemImportBasePlugin_15", "epm-eb-formplugin"),
                ResManager.loadResFormat("新增成员%1个。", "DimMemImportBasePlugin_16", "epm-eb-formplugin", objects.size()));
    }

    protected void updateSelfData(DynamicObject object, MemberEntity memberEntity) {
        if (StringUtils.isNotEmpty(memberEntity.getName())) {
            object.set("name", memberEntity.getName());
        }
        Object aggoprt = memberEntity.getData().get("aggoprt");
        if (aggoprt != null) {
            object.set("aggoprt", aggoprt);
        }
        object.set("modifier", UserUtils.getUserId());
        object.set("modifytime", new Date());
    }

    protected void afterUpdateImportData(Map<String, MemberEntity> updateData) {
        writeLog(ResManager.loadKDString("成员引入", "DimMemImportBasePlugin_15", "epm-eb-formplugin"),
                ResManager.loadResFormat("更新成员：%1。", "DimMemImportBasePlugin_17", "epm-eb-formplugin", String.join(",", updateData.keySet())));
    }

    /** 错误写在该行末尾（红字），该行不引入 */
    protected void returnErrorTip(String message, Row row, Workbook errorBook) {
        errorRows.add(row.getRowNum());
        Cell cell = POIUtils.getCell(row.getSheet(), row.getRowNum(), errorCol);
        String old = POIUtils.getStringValue(cell);
        cell.setCellValue(StringUtils.isEmpty(old) ? message : old + "；" + message);
        POIUtils.setCellStyleOfRed(cell);
    }

    protected CellType getCellTypeEnum(Cell cell) {
        return cell == null ? CellType.BLANK : cell.getCellType();
    }

    protected String getStringValue(Cell cell, CellType type) {
        return type == CellType.BLANK ? "" : POIUtils.getStringValue(cell);
    }

    private String cellText(Row row, int col) {
        return POIUtils.getStringValue(row.getCell(col));
    }

    /** 模板的列，键为列序号 */
    protected Map<String, Header> getHeaderData() {
        String must = ResManager.loadKDString("必填项", "DimMemImportBasePlugin_18", "epm-eb-formplugin");
        Map<String, Header> headers = new LinkedHashMap<>();
        headers.put("0", new Header(ResManager.loadKDString("*编码", "DimMemImportBasePlugin_19", "epm-eb-formplugin"), must));
        headers.put("1", new Header(ResManager.loadKDString("*名称", "DimMemImportBasePlugin_20", "epm-eb-formplugin"), must));
        headers.put("2", new Header(ResManager.loadKDString("上级编码", "DimMemImportBasePlugin_37", "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项，默认根节点", "DimMemImportBasePlugin_21", "epm-eb-formplugin")));
        headers.put("3", new Header(ResManager.loadKDString("聚合算法", "EntityMemberExport_13", "epm-eb-cube"),
                ResManager.loadKDString("非必填项，默认加(+)", "EntityMemberExport_14", "epm-eb-cube")));
        return headers;
    }

    protected ImportEntity prepareTemplateData() {
        ImportEntity importEntity = new ImportEntity();
        importEntity.setSheetHeaderMap(getHeaderData());
        importEntity.setComboBoxList(new HashMap<>(4));
        importEntity.setTemplateName(ResManager.loadKDString("成员导入模板", "DimMemImportBasePlugin_23", "epm-eb-formplugin"));
        importEntity.setSheetTitle(ResManager.loadKDString("成员—导入", "DimMemImportBasePlugin_24", "epm-eb-formplugin"));
        importEntity.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。", "DimMemImportBasePlugin_25", "epm-eb-formplugin"));
        return importEntity;
    }

    /** 聚合算法所在列（其前一列为上级编码） */
    protected int getEndColIndex() {
        return 3;
    }
}
