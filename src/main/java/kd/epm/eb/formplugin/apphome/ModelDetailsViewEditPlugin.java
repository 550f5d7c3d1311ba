package kd.epm.eb.formplugin.apphome;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 应用首页的体系概况：表单参数 KEY_MODEL_ID 的体系的名称（model_name）、维度数（dsum）、成员数（msum）；
 * 点击卡片在应用页面（页面缓存 appPageId）打开该体系的列表。
 */
public class ModelDetailsViewEditPlugin extends AbstractFormPlugin {

    /** 卡片 -> 打开的列表实体 */
    private static final Map<String, String> CARDS = new LinkedHashMap<>();

    static {
        CARDS.put("dimension", "epm_dimension");
        CARDS.put("template", "eb_templateentity");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(CARDS.keySet().toArray(new String[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (modelId == null || modelId == 0L) {
            return;
        }
        getPageCache().put("KEY_MODEL_ID", modelId.toString());
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(modelId);
        if (helper.getModelobj() != null) {
            setText("model_name", helper.getModelobj().getName());
        }
        int dims = 0;
        int members = 0;
        for (Dimension dimension : helper.getDimensionList()) {
            dims++;
            members += helper.getMembers(dimension.getNumber()).size();
        }
        setText("dsum", String.valueOf(dims));
        setText("msum", String.valueOf(members));
    }

    private void setText(String key, String text) {
        Label label = getControl(key);
        if (label != null) {
            label.setText(text);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String entity = CARDS.get(((Control) evt.getSource()).getKey());
        if (entity == null) {
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.setFormId("bos_list");
        parameter.setParentPageId(getPageCache().get("appPageId"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        getView().showForm(parameter);
    }
}
