package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;

/**
 * 预算模板维度（分区）设置：隐藏维面板中每个维度一个成员（可为变量），确定后把模板模型返回给模板设计界面。
 * 模板模型由参数 TemplateModel（序列化文本）传入，模板基本信息按参数 templateId 取模板（eb_templateentity）。
 */
public class BgTemplatePartitionSettingPlugin extends AbstractFormPlugin {

    private static final String CACHE_TEMPLATE = "templateModel";
    private static final String BTN_OK = "btnok";

    ITemplateModel templateModel;

    private final BgTemplatePartitionSettingVarPlugin varPlugin = BgTemplatePartitionSettingVarPlugin.getInstance();

    @Override
    public void initialize() {
        super.initialize();
        templateModel = readTemplateModel(getView());
    }

    /** 模板模型：页面缓存中的，否则参数传入的（没有时为新模型），并带上模板基本信息 */
    private static ITemplateModel readTemplateModel(IFormView view) {
        String cached = view.getPageCache().get(CACHE_TEMPLATE);
        if (cached != null) {
            return FixtemplateSerializerUtil.read(cached);
        }
        String template = view.getFormShowParameter().getCustomParam("TemplateModel");
        ITemplateModel model = template == null ? new FixTemplateModel() : FixtemplateSerializerUtil.read(template);
        Long templateId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("templateId"));
        if (model.getTemplateBaseInfo() == null && IDUtils.isNotNull(templateId)) {
            model.setTemplateBaseInfo(new BgTemplate(BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity")));
        }
        model.setModelId(modelIdOf(view));
        return model;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Set<String> dimNumbers = getDimNumbers();
        varPlugin.loadViewPointEntryVar(templateModel, this, dimNumbers);
        varPlugin.initDataViewpintVar(getVarNumberNameMap(), this, getModel(), dimNumbers);
        cacheTemplateModel();
    }

    /** 体系的维度 */
    private Set<String> getDimNumbers() {
        Set<String> numbers = new LinkedHashSet<>(16);
        for (Dimension dimension : getIModelCacheHelper().getDimensionList()) {
            numbers.add(dimension.getNumber());
        }
        return numbers;
    }

    /** 体系的变量：编码到 id、名称 */
    private Map<String, Map<String, String>> getVarNumberNameMap() {
        Map<String, Map<String, String>> vars = new HashMap<>(16);
        for (DynamicObject var : QueryServiceHelper.query("eb_periodvariable", "id,number,name",
                new QFilter("model", "=", getModelId()).toArray())) {
            Map<String, String> idName = new HashMap<>(2);
            idName.put("id", var.getString("id"));
            idName.put("name", var.getString("name"));
            vars.put(var.getString("number"), idName);
        }
        return vars;
    }

    private void cacheTemplateModel() {
        getPageCache().put(CACHE_TEMPLATE, ObjectSerialUtil.toByteSerialized(templateModel));
    }

    /** 体系中的维度 */
    public IDimension getDimByNumber(String number) {
        Dimension dimension = getIModelCacheHelper().getDimension(number);
        if (dimension == null) {
            return null;
        }
        return new DefaultDimension(dimension.getId(), dimension.getName(), dimension.getNumber(), dimension.getSeq(),
                dimension.getMemberModel());
    }

    /** 面板中每个维度一个文本控件，标识为维度的 sign，标题为维度名称 */
    public void addF7Items(FlexPanelAp panel, List<Map<String, String>> items, boolean lock, boolean quickAddNew) {
        for (Map<String, String> item : items) {
            FieldAp ap = new FieldAp();
            ap.setKey(item.get("sign"));
            ap.setName(new LocaleString(item.get("name")));
            ap.setLock(lock ? "new,edit" : "");
            ap.setQuickAddNew(quickAddNew);
            panel.getItems().add(ap);
        }
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        getView().updateControlMetadata(key, metadata);
    }

    /** 标识是否为体系某维度的成员控件（成员树实体 + 维度顺序号 + s） */
    public boolean checkControlKey(String key) {
        return getDimNumber(key) != null;
    }

    private String getDimNumber(String key) {
        if (key == null) {
            return null;
        }
        for (Dimension dimension : getIModelCacheHelper().getDimensionList()) {
            if (key.equals(dimension.getMemberModel() + dimension.getSeq() + "s")) {
                return dimension.getNumber();
            }
        }
        return null;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (checkControlKey(e.getKey())) {
            varPlugin.getControlViewpointVar(e, getModelId(), this, getModel());
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            confirm();
        } else if (checkControlKey(key)) {
            Set<Long> oldValues = new HashSet<>(2);
            List<Map<String, String>> members = SerializationUtils.fromJsonString(getPageCache().get(key), List.class);
            if (members != null) {
                members.forEach(m -> oldValues.add(IDUtils.toLong(m.get("id"))));
            }
            varPlugin.openSingleViewpointF7(getModelId(), getDimNumber(key), oldValues, this, new CloseCallBack(this, key));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String key = e.getActionId();
        if (!checkControlKey(key) || !(e.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        if (rows.isEmpty()) {
            return;
        }
        ListSelectedRow row = rows.get(0);
        Map<String, String> member = new HashMap<>(4);
        member.put("id", String.valueOf(row.getPrimaryKeyValue()));
        member.put("number", row.getNumber());
        member.put("name", row.getName());
        member.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
        List<Map<String, String>> members = new ArrayList<>(1);
        members.add(member);
        getPageCache().put(key, SerializationUtils.toJsonString(members));
        getModel().setValue(key, row.getName());
    }

    /** 隐藏维填回模板模型，检查维度关系后返回 */
    private void confirm() {
        List<Map<String, String>> all = SerializationUtils.fromJsonString(getPageCache().get("allPoint"), List.class);
        List<Map<String, String>> view = new ArrayList<>(all.size());
        Set<String> visibleDims = new HashSet<>(all.size());
        for (Map<String, String> map : all) {
            if (!varPlugin.fillBack2TemplateModelCheckViewPanelVar(map, view, visibleDims, this)) {
                return;
            }
        }
        for (Map<String, String> map : view) {
            if (!varPlugin.fillBack2TemplateModelPutViewPanelVar(map, this)) {
                return;
            }
        }
        cacheTemplateModel();
        if (BgTemplateDimRelationPlugin.getInstance().invalidHideDimRelation(this)) {
            return;
        }
        getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(templateModel));
        getView().close();
    }
}
