package kd.epm.eb.business.rpa;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.UploadUtil;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 久其（JoinCheer）导出的 Excel：取其 sheet 名
 */
public class JoinCheerExcelService {

    private static final JoinCheerExcelService INSTANCE = new JoinCheerExcelService();

    public static JoinCheerExcelService getInstance() {
        return INSTANCE;
    }

    public List<String> getSheetNameList(String fileUrl) {
        try (InputStream in = UploadUtil.getFileInputStream(fileUrl); Workbook workbook = WorkbookFactory.create(in)) {
            List<String> names = new ArrayList<>(workbook.getNumberOfSheets());
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                names.add(workbook.getSheetName(i));
            }
            return names;
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("文件解析错误，请重新上传文件。", "JoinCheerExcelService_0", "epm-eb-business"));
        }
    }
}
