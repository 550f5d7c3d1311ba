package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.EventObject;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 参数设置树的一个节点的参数页面（显示在参数设置页面的容器中，表单参数 nodeid）：体系（model）的参数取自
 * t_eb_param_setting（参数设置页面保存）；改值时页面缓存 dataChange 为 true，改过的参数记入 ParamShowPageCachePojo。
 */
public abstract class AbstractParamShowPlugin extends AbstractFormPlugin {

    protected static final Log log = LogFactory.getLog(AbstractParamShowPlugin.class);

    private boolean loading;

    /** 用户可设置参数的体系：默认为用户管理的体系 */
    public Set<Long> getPermModelList() {
        return MemberPermHelper.getLimitedModelListByUser();
    }

    /** 按保存的参数（getParamSettings），没有时按默认值填值 */
    protected abstract void setDefaultValue();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Set<Long> models = new TreeSet<>(getPermModelList());
        Long modelId = modelIdOf(getView());
        if (!models.contains(modelId)) {
            modelId = models.isEmpty() ? null : models.iterator().next();
        }
        loading = true;
        try {
            getModel().setValue("model", modelId);
        } finally {
            loading = false;
        }
        loadParams();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (loading) {
            return;
        }
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            loadParams();
            return;
        }
        getPageCache().put("dataChange", "true");
        ParamShowPageCachePojo pojo = CacheUtils.get(getPageCache(), ParamShowPageCachePojo.class);
        if (pojo == null) {
            pojo = new ParamShowPageCachePojo();
        }
        pojo.getPropertyChangedKeyStringSet().add(key);
        CacheUtils.put(getPageCache(), pojo);
    }

    private void loadParams() {
        loading = true;
        try {
            setDefaultValue();
        } finally {
            loading = false;
        }
        getPageCache().put("dataChange", "false");
    }

    /** 页面上选的体系，没有时为 0 */
    @Override
    public Long getModelId() {
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        return model == null ? 0L : model.getLong("id");
    }

    /** 本节点、当前体系保存的参数（JSON），没有时为 null */
    protected String getParamSettings() {
        Long nodeId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("nodeid"));
        String sql = "select fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?";
        try (DataSet ds = DB.queryDataSet(getClass().getName(), BgBaseConstant.epm, sql, new Object[]{nodeId, getModelId()})) {
            return ds.hasNext() ? ds.next().getString("fparams") : null;
        }
    }
}
