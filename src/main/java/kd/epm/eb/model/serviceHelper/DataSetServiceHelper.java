package kd.epm.eb.model.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.NewEbAppUtil;

/**
 * 体系的数据集（eb_dataset）。
 */
public class DataSetServiceHelper {

    private DataSetServiceHelper() {
    }

    /** 体系的默认数据集（最先建立的一个），没有时为 null */
    public static DynamicObject loadDefault(Long modelId) {
        return NewEbAppUtil.getDefaultObj("eb_dataset", modelId, "id,number,name,model,businessmodel,entryentity.datasetdim", null);
    }
}
