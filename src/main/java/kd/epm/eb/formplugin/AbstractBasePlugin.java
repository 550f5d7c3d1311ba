package kd.epm.eb.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;

/**
 * 预算基础资料插件基类：体系、页面上的基础资料等公共处理。
 */
public abstract class AbstractBasePlugin extends kd.bos.base.AbstractBasePlugIn {

    protected static final Log log = LogFactory.getLog(AbstractBasePlugin.class);

    /** 当前体系：页面缓存、表单参数、体系字段依次取，没有时为 0 */
    public Long getModelId() {
        return AbstractFormPlugin.modelIdOf(getView());
    }

    public IModelCacheHelper getIModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    public <T> T getCustomFormParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    /** 当前体系是否新预算（BG）体系 */
    public boolean isNewEbForm() {
        return NewEbAppUtil.isNewEbModel(getModelId());
    }

    /** 页面上基础资料字段所选数据的 id，没有时为 0 */
    public Long getPageF7Id(String key) {
        Object value = getModel().getValue(key);
        return value instanceof DynamicObject ? Long.valueOf(((DynamicObject) value).getLong("id")) : IDUtils.toLong(value);
    }
}
