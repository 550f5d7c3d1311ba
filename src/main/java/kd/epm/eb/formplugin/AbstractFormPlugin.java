package kd.epm.eb.formplugin;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 预算表单插件基类：体系、页面缓存、操作日志、维度成员F7等公共处理。
 */
public abstract class AbstractFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(AbstractFormPlugin.class);

    /** 体系：页面缓存、表单参数中的键，表单上的字段 */
    private static final String[] MODEL_CACHE_KEYS = {"KEY_MODEL_ID", "model", "modelId"};
    private static final String[] MODEL_PARAM_KEYS = {"KEY_MODEL_ID", "model", "modelId", "modelid"};
    private static final String MODEL_FIELD = "model";

    /** 当前体系：页面缓存、表单参数、体系字段依次取，没有时为 0 */
    public Long getModelId() {
        return modelIdOf(getView());
    }

    public IModelCacheHelper getIModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    public Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public String getBizAppId() {
        return appIdOf(getView());
    }

    public String getBizEntityNumber() {
        return getView().getEntityId();
    }

    /** 是否做体系校验（体系处于管理员模式时拦截操作），不涉及体系的页面返回 false */
    public boolean isCheckModel() {
        return true;
    }

    public <T> T getCustomFormParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    public <T> T getFormCustomParam(String key) {
        return getCustomFormParam(key);
    }

    /** 字段值；prop 不为空时取基础资料字段的属性（如 "id"、"number"） */
    public Object getValue(String key, String prop) {
        Object value = getModel().getValue(key);
        if (prop == null || value == null) {
            return value;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).get(prop) : null;
    }

    /** 当前体系是否新预算（BG）体系 */
    public boolean isNewEbForm() {
        return NewEbAppUtil.isNewEbModel(getModelId());
    }

    public boolean isEmpty(Object obj) {
        return isEmptyObj(obj);
    }

    public boolean notEmpty(Object obj) {
        return !isEmptyObj(obj);
    }

    public boolean isEmptyStr(String str) {
        return StringUtils.isEmpty(str);
    }

    public boolean isNotEmptyColl(Collection<?> coll) {
        return coll != null && !coll.isEmpty();
    }

    /** 放入页面缓存：字符串原样，其他按 JSON；null 时移除 */
    public void putCache(String key, Object value) {
        if (value == null) {
            getPageCache().remove(key);
        } else {
            getPageCache().put(key, value instanceof String ? (String) value : SerializationUtils.toJsonString(value));
        }
    }

    /** 取页面缓存，没有时取默认值并放入缓存 */
    @SuppressWarnings("unchecked")
    public <T> T getCache(String key, Class<T> clazz, Supplier<T> defValue) {
        String str = getPageCache().get(key);
        if (StringUtils.isEmpty(str)) {
            T value = defValue == null ? null : defValue.get();
            putCache(key, value);
            return value;
        }
        return clazz == String.class ? (T) str : SerializationUtils.fromJsonString(str, clazz);
    }

    /**
     * obj 不为空时放入缓存并返回，为空时取缓存中的对象。pageId 为空时用本页面缓存，否则用该页面的缓存；
     * json 为 true 时按 JSON 存取（clazz 为类型），否则按 Java 序列化存取；ignoreEmpty 为 true 时空集合不覆盖缓存。
     */
    public Object getOrCacheObj(Object obj, String pageId, String key, boolean json, Class<?> clazz, boolean ignoreEmpty) {
        return orCacheObj(obj, pageId, key, json, clazz, ignoreEmpty, false);
    }

    /** 同 getOrCacheObj，缓存中也没有时返回 clazz 的新实例 */
    public Object getOrCacheObjWithDef(Object obj, String pageId, String key, boolean json, Class<?> clazz, boolean ignoreEmpty) {
        return orCacheObj(obj, pageId, key, json, clazz, ignoreEmpty, true);
    }

    private Object orCacheObj(Object obj, String pageId, String key, boolean json, Class<?> clazz, boolean ignoreEmpty, boolean withDef) {
        IFormView view = StringUtils.isEmpty(pageId) ? null : getView().getView(pageId);
        IPageCache cache = view == null ? getPageCache() : view.getPageCache();
        if (obj != null && !(ignoreEmpty && isEmptyObj(obj))) {
            cache.put(key, json ? SerializationUtils.toJsonString(obj) : SerializationUtils.serializeToBase64(obj));
            return obj;
        }
        String str = cache.get(key);
        if (StringUtils.isNotEmpty(str)) {
            return json ? SerializationUtils.fromJsonString(str, clazz) : SerializationUtils.deSerializeFromBase64(str);
        }
        if (!withDef || clazz == null) {
            return obj;
        }
        try {
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            log.error(e);
            return obj;
        }
    }

    /** 点击的控件（或工具栏项）标识 */
    public String getClickCtrlKey(EventObject evt) {
        if (evt instanceof ItemClickEvent) {
            return ((ItemClickEvent) evt).getItemKey();
        }
        Object source = evt.getSource();
        return source instanceof Control ? ((Control) source).getKey() : null;
    }

    public void addSearchListener(SearchEnterListener listener, String... keys) {
        for (String key : keys) {
            ((Search) controlOf(key, "Search")).addEnterListener(listener);
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener, String... keys) {
        for (String key : keys) {
            ((TreeView) controlOf(key, "TreeView")).addTreeNodeClickListener(listener);
        }
    }

    private Control controlOf(String key, String type) {
        return getView() instanceof FormView ? ((FormView) getView()).controlFor(key, type) : getView().getControl(key);
    }

    /** 写操作日志（当前应用、当前表单） */
    public void writeLog(String opName, String opDesc) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), opName, opDesc);
    }

    public void writeFailLog(String opName, String opDesc) {
        writeLog(opName, failDesc(opDesc));
    }

    /** 字段对应的维度编码：体系中编码与字段标识相同（不区分大小写）的维度，没有时为字段标识 */
    public String getCurrentDimNumber(String controlKey) {
        Long modelId = getModelId();
        if (IDUtils.isNotNull(modelId)) {
            for (Dimension dimension : getIModelCacheHelper().getDimensionList()) {
                if (dimension.getNumber().equalsIgnoreCase(controlKey)) {
                    return dimension.getNumber();
                }
            }
        }
        return controlKey;
    }

    /** 维度成员字段的 F7 改为成员 F7：成员属于字段对应的维度，按业务模型取视图 */
    protected void switchDimNewF7(BeforeF7SelectEvent evt, Long bizModelId) {
        switchDimNewF7(evt, bizModelId, null);
    }

    /** 同上，另外只列属于这些数据集的成员（科目） */
    protected void switchDimNewF7(BeforeF7SelectEvent evt, Long bizModelId, List<Long> dataSetIds) {
        Long modelId = getModelId();
        DynamicObject dimension = NewF7Utils.getDimension(modelId, getCurrentDimNumber(evt.getProperty().getName()));
        if (dimension == null) {
            return;
        }
        MemberF7Parameter param = NewF7Utils.singleF7(modelId, dimension);
        param.setBusModelId(bizModelId);
        if (dataSetIds != null) {
            param.addCustomCommFilter(new QFilter("dataset", "in", dataSetIds));
        }
        NewF7Utils.openF7(evt, param);
    }

    // ---- 与列表、基础资料插件基类共用 ----

    public static Long modelIdOf(IFormView view) {
        IPageCache cache = view.getPageCache();
        for (String key : MODEL_CACHE_KEYS) {
            Long id = IDUtils.toLong(cache.get(key));
            if (IDUtils.isNotNull(id)) {
                return id;
            }
        }
        FormShowParameter param = view.getFormShowParameter();
        for (String key : MODEL_PARAM_KEYS) {
            Object value = param.getCustomParam(key);
            Long id = value instanceof DynamicObject ? Long.valueOf(((DynamicObject) value).getLong("id")) : IDUtils.toLong(value);
            if (IDUtils.isNotNull(id)) {
                return id;
            }
        }
        Object model = view.getModel() == null ? null : view.getModel().getValue(MODEL_FIELD);
        return model instanceof DynamicObject ? Long.valueOf(((DynamicObject) model).getLong("id")) : IDUtils.toLong(model);
    }

    static String appIdOf(IFormView view) {
        FormShowParameter param = view.getFormShowParameter();
        String appId = param.getAppId();
        if (StringUtils.isEmpty(appId) && param.getFormConfig() != null) {
            appId = param.getFormConfig().getAppId();
        }
        return appId;
    }

    public static boolean isEmptyObj(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof LocaleString) {
            return StringUtils.isBlank(((LocaleString) obj).getLocaleValue());
        }
        if (obj instanceof CharSequence) {
            return StringUtils.isBlank(obj.toString());
        }
        if (obj instanceof Long) {
            return (Long) obj == 0L;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    static String successDesc(String opDesc) {
        return ResManager.loadResFormat("成功。%1", "AbstractFormPlugin_0", "epm-eb-formplugin", opDesc == null ? "" : opDesc);
    }

    static String failDesc(String opDesc) {
        return ResManager.loadResFormat("失败。%1", "AbstractFormPlugin_1", "epm-eb-formplugin", opDesc == null ? "" : opDesc);
    }
}
