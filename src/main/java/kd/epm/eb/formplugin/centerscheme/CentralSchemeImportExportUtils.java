package kd.epm.eb.formplugin.centerscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.excel.BgExcelWriter;

/**
 * 归口方案引入、引出的 Excel 格式（第 3 行为列标题，其下每行一条审批组织/科目/审批人，方案行填方案信息），
 * 以及体系下已有的归口方案（eb_centralscheme）
 */
public class CentralSchemeImportExportUtils {

    private static final CentralSchemeImportExportUtils INSTANCE = new CentralSchemeImportExportUtils();

    public static CentralSchemeImportExportUtils getInstance() {
        return INSTANCE;
    }

    /** 列标题，带 * 的必录 */
    private List<String> getTitles() {
        return Arrays.asList(
                ResManager.loadKDString("归口方案编码*", "CentralSchemeImportExportUtils_0", "epm-eb-formplugin"),
                ResManager.loadKDString("归口方案名称*", "CentralSchemeImportExportUtils_1", "epm-eb-formplugin"),
                ResManager.loadKDString("业务模型编码*", "CentralSchemeImportExportUtils_2", "epm-eb-formplugin"),
                ResManager.loadKDString("业务模型名称", "CentralSchemeImportExportUtils_3", "epm-eb-formplugin"),
                ResManager.loadKDString("归口组织编码*", "CentralSchemeImportExportUtils_4", "epm-eb-formplugin"),
                ResManager.loadKDString("归口组织名称", "CentralSchemeImportExportUtils_5", "epm-eb-formplugin"),
                ResManager.loadKDString("审批编制组织编码*", "CentralSchemeImportExportUtils_6", "epm-eb-formplugin"),
                ResManager.loadKDString("审批编制组织名称", "CentralSchemeImportExportUtils_7", "epm-eb-formplugin"),
                ResManager.loadKDString("审批编制组织范围*", "CentralSchemeImportExportUtils_8", "epm-eb-formplugin"),
                ResManager.loadKDString("审批科目编码*", "CentralSchemeImportExportUtils_9", "epm-eb-formplugin"),
                ResManager.loadKDString("审批科目名称", "CentralSchemeImportExportUtils_10", "epm-eb-formplugin"),
                ResManager.loadKDString("审批科目范围*", "CentralSchemeImportExportUtils_11", "epm-eb-formplugin"),
                ResManager.loadKDString("审批人编码*", "CentralSchemeImportExportUtils_12", "epm-eb-formplugin"),
                ResManager.loadKDString("审批人名称", "CentralSchemeImportExportUtils_13", "epm-eb-formplugin"),
                ResManager.loadKDString("状态*", "CentralSchemeImportExportUtils_14", "epm-eb-formplugin"));
    }

    /** 列标题行与模板不符时为 true */
    public boolean checkTemplateFormat(List<String> titleRow) {
        return !getTitles().equals(titleRow);
    }

    /** 写列标题行（第 3 行）；错误详情文件在最前加一列错误信息 */
    public void modifyTitleRow(BgExcelWriter excelWriter, boolean isErr) {
        List<String> titles = new ArrayList<>(getTitles());
        if (isErr) {
            titles.add(0, ResManager.loadKDString("错误信息", "CentralSchemeImportExportUtils_15", "epm-eb-formplugin"));
        }
        excelWriter.setStarPosition(2, 0);
        excelWriter.createRow(titles);
    }

    /** 第二个 sheet：范围与状态的可填值 */
    public void createDimExplain(BgExcelWriter excelWriter) {
        Workbook workbook = excelWriter.getWorkbook();
        String name = ResManager.loadKDString("填写说明", "CentralSchemeImportExportUtils_16", "epm-eb-formplugin");
        Sheet sheet = workbook.getSheet(name) == null ? workbook.createSheet(name) : workbook.getSheet(name);
        int r = 0;
        for (String range : getRangeApproveEntityList()) {
            Row row = sheet.createRow(r++);
            row.createCell(0).setCellValue(ResManager.loadKDString("范围", "CentralSchemeImportExportUtils_17", "epm-eb-formplugin"));
            row.createCell(1).setCellValue(range);
        }
        for (String status : getStatus()) {
            Row row = sheet.createRow(r++);
            row.createCell(0).setCellValue(ResManager.loadKDString("状态", "CentralSchemeImportExportUtils_18", "epm-eb-formplugin"));
            row.createCell(1).setCellValue(status);
        }
    }

    /** 状态的可填值：启用、关闭 */
    public List<String> getStatus() {
        return Arrays.asList(ResManager.loadKDString("启用", "CentralSchemeImportPlugin_29", "epm-eb-formplugin"),
                ResManager.loadKDString("关闭", "CentralSchemeImportExportUtils_19", "epm-eb-formplugin"));
    }

    /** 审批编制组织范围的可填值：成员范围的名称 */
    public Set<String> getRangeApproveEntityList() {
        Set<String> names = new LinkedHashSet<>(8);
        for (RangeEnum range : RangeEnum.values()) {
            names.add(range.getName());
        }
        return names;
    }

    /** 审批科目范围的可填值，同组织 */
    public Set<String> getRangeApproveAccountList() {
        return getRangeApproveEntityList();
    }

    public CentralSchemeDataOfModel getCentralSchemeDataOfModel(Long modelId) {
        CentralSchemeDataOfModel data = new CentralSchemeDataOfModel();
        Map<Long, String> bizNumbers = new HashMap<>(8);
        for (DynamicObject biz : QueryServiceHelper.query("eb_businessmodel", "id,number",
                new QFilter("model", "=", modelId).toArray())) {
            bizNumbers.put(biz.getLong("id"), biz.getString("number"));
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_centralscheme", "number,name,bizrange",
                new QFilter("model", "=", modelId).toArray())) {
            data.allNames.add(row.getString("name"));
            data.allNumberToSchemeMap.put(row.getString("number"),
                    new SimpleCentralScheme(row.getString("name"), bizNumbers.get(row.getLong("bizrange"))));
        }
        return data;
    }

    /** 体系下已有归口方案的名称，及编码 -> 方案 */
    public static class CentralSchemeDataOfModel {
        private final Set<String> allNames = new HashSet<>(16);
        private final Map<String, SimpleCentralScheme> allNumberToSchemeMap = new HashMap<>(16);

        public Set<String> getAllNames() {
            return allNames;
        }

        public Map<String, SimpleCentralScheme> getAllNumberToSchemeMap() {
            return allNumberToSchemeMap;
        }
    }

    /** 已有归口方案：名称、业务模型编码 */
    public static class SimpleCentralScheme {
        private final String name;
        private final String bizRangeNumber;

        SimpleCentralScheme(String name, String bizRangeNumber) {
            this.name = name;
            this.bizRangeNumber = bizRangeNumber;
        }

        public String getName() {
            return name;
        }

        public String getBizRangeNumber() {
            return bizRangeNumber;
        }
    }
}
