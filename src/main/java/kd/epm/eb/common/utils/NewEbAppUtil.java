package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/** The new budgeting application (reporttype BG of epm_model): one default business model and data set per model. */
public class NewEbAppUtil {

    /** The pages of app eb that only models of the new application show. */
    private static final Set<String> NEW_EB_PAGES = new HashSet<>(Arrays.asList("eb_businessmodel", "eb_dataset"));

    public static boolean isNewEbModel(Long modelId) {
        return ApplicationTypeEnum.BG.getIndex().equals(ModelServiceHelper.getReportType(modelId));
    }

    public static boolean isNewEbPage(String formNumber) {
        return formNumber != null && NEW_EB_PAGES.contains(formNumber);
    }

    /** The model's first row (by id) of the entity, with the fields asked; null when it has none. */
    public static DynamicObject getDefaultObj(String entityName, Long modelId, String selectFields, QFilter filter) {
        QFilter qf = new QFilter("model", "=", modelId);
        if (filter != null) {
            qf.and(filter);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, selectFields, qf.toArray(), "id");
        return rows == null || rows.length == 0 ? null : rows[0];
    }

    /** The id of the model's default data set; 0 when it has none. */
    public static Long getDefaultDatasetId(Long modelId) {
        DynamicObject dataset = getDefaultObj("eb_dataset", modelId, "id", null);
        return dataset == null ? 0L : dataset.getLong("id");
    }
}
