package kd.epm.eb.business.utils;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;

/**
 * 自定义成员范围 F7：选择维度成员及其范围（仅自身、所有下级……）、属性与变量。
 * 界面的自定义参数：modelId、dimension（维度编码）、dimensionName、viewId，rangeF7Param 为参数对象的序列化串
 * （SerializationUtils.serializeToBase64）；选择后回调参数中的 closeCallBack。
 */
public class CustomF7utils {

    private static final Log log = LogFactory.getLog(CustomF7utils.class);

    private static final String FORM_RANGE = "eb_memberrangef7";

    /** 打开体系中维度的成员范围 F7（viewId 为维度视图，可为空） */
    public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, IFormView view, RangeF7Param param) {
        RangeF7Param rangeParam = param == null ? new RangeF7Param() : param;
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_RANGE);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Dimension dimension = modelId == null ? null : ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        if (dimension != null) {
            showParameter.setCaption(dimension.getName());
            showParameter.setCustomParam("dimensionName", dimension.getName());
        }
        showParameter.setCustomParam("modelId", modelId);
        showParameter.setCustomParam("dimension", dimNumber);
        showParameter.setCustomParam("viewId", viewId);
        showParameter.setCustomParam("rangeF7Param", SerializationUtils.serializeToBase64(rangeParam));
        showParameter.setCloseCallBack(rangeParam.getCloseCallBack());
        log.info("open member range F7: model " + modelId + ", dimension " + dimNumber + ", view " + viewId);
        view.showForm(showParameter);
    }
}
