/*
 * Builds form metadata and controls at run time for the forecast panel. It registers properties on
 * an entity type, creates basedata edit controls bound to a model and view, and builds flex
 * panels. Basedata fields and font-icon vectors are appended into those panels. Both property
 * registrations add a long property named with an "_id" suffix and marked dbIgnore beside the main
 * property. Layout sizes are fixed pixel strings. A client action pushes updated control metadata
 * to the page.
 */
package kd.epm.eb.formplugin.forecast.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.epm.eb.common.utils.StringUtils;

public class ForecastPanelHelper {


    /**
     * Queues a client "updateControlMetadata" action whose parameters are the control key and its
     * metadata map. A missing "items" entry is filled with an empty array, which changes the
     * caller's map.
     */
    public static void updateControlMetadata(IFormView view, String key, Map<String, Object> ctl) {
        List<Object> paras = new ArrayList<>(2);
        paras.add(key);
        ctl.computeIfAbsent("items", k -> new Object[0]);
        paras.add(ctl);
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        clientViewProxy.addAction("updateControlMetadata", paras);
    }

    /**
     * 注册复合属性,组装两个属性，一个BasedataProp对象，一个LongProp简单对象
     *
     * @param entityType     数据实体
     * @param fieldKey       属性名
     * @param baseDataEntity 引用的基础资料
     */
    public static void registerComplexProp(EntityType entityType, String fieldKey, String baseDataEntity) {
        BasedataProp basedataProp = new BasedataProp();
        basedataProp.setName(fieldKey);
        basedataProp.setBaseEntityId(baseDataEntity);
        // The basedata property takes its complex type from the metadata cache entry of the
        // referenced entity.
        basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(baseDataEntity));
        LongProp idProp = new LongProp();
        // The id property is marked dbIgnore and attached as the reference id both by object and
        // by name. Both properties are then added to the entity type.
        idProp.setName(fieldKey + "_id");
        idProp.setDbIgnore(true);
        basedataProp.setRefIdProp(idProp);
        basedataProp.setRefIdPropName(idProp.getName());
        entityType.addProperty(basedataProp);
        entityType.addProperty(idProp);
    }

    /**
     * 注册字符属性,组装两个属性，一个TextProp对象用于显示，一个LongProp简单对象存储相关ID
     *
     * @param entityType 数据模型
     * @param fieldKey   属性名
     */
    public static void registerSimplePropWithId(EntityType entityType, String fieldKey) {
        // Both the text and the id property are marked dbIgnore, and nothing links the two here;
        // keeping them consistent is left to the caller.
        TextProp textProp = new TextProp();
        textProp.setName(fieldKey);
        textProp.setDbIgnore(true);
        entityType.addProperty(textProp);
        LongProp idProp = new LongProp();
        idProp.setName(fieldKey + "_id");
        idProp.setDbIgnore(true);
        entityType.addProperty(idProp);

    }

    /**
     * 基础数据控件创建
     *
     * @param key       控件key
     * @param dataModel 模型
     * @param view      页面
     * @return BasedataEdit
     */
    public static BasedataEdit createBaseDataCtl(String key, IDataModel dataModel, IFormView view) {
        // Delegates with an empty entry key, so the control gets no entry key.
        return createEntryBaseDataCtl(key, "", dataModel, view);
    }

    /**
     *  根据KEY 创建F7控件
     * @param key 控件Key
     * @param entryKey 分录KEY
     * @param dataModel 模型
     * @param view 视图
     * @return BasedataEdit
     */
    public static BasedataEdit createEntryBaseDataCtl(String key, String entryKey,IDataModel dataModel, IFormView view) {
        // The control is bound to the model and view but is not added to the view here. An empty
        // or null entryKey leaves it as a header-level field.
        BasedataEdit edit = new BasedataEdit();
        edit.setKey(key);
        edit.setModel(dataModel);
        edit.setView(view);
        if (StringUtils.isNotEmpty(entryKey)) {
            edit.setEntryKey(entryKey);
        }
        return edit;
    }

    public static FlexPanelAp createFlexPanel(String key){
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        // Sets only the key, with no size or style.
        flexPanelAp.setKey(key);
        return flexPanelAp;
    }

    public static FlexPanelAp createFlexPanel1(String key){
        // Builds a panel 300px wide with a 20px top margin and hidden overflow.
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("20px");
        sl.setMargin(mg);
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        flexPanelAp.setWidth(new LocaleString("300px"));
        flexPanelAp.setStyle(sl);
        flexPanelAp.setOverflow("hidden");
        return flexPanelAp;
    }

    /**
     * 创建基础数据的控件
     *
     * @param flexPanelAp    流式布局
     * @param fieldKey       控件key
     * @param name           控件名字
     * @param baseDataEntity 引用的基础资料
     * @return FieldAp
     */
    public static FieldAp createBaseDataFieldAp(FlexPanelAp flexPanelAp, String fieldKey, String name, String baseDataEntity) {
        // The field shows its title to the left, offers no quick-add and no detail view, and uses
        // the shared unlocked style.
        FieldAp fieldAp = new FieldAp();
        fieldAp.setName(new LocaleString(name));
        fieldAp.setQuickAddNew(false);
        fieldAp.setKey(fieldKey);
        fieldAp.setShowTitle(true);
        fieldAp.setLabelDirection("h");
        BasedataField baseData = new BasedataField();
        baseData.setViewDetail(false);
        baseData.setBaseEntityId(baseDataEntity);
        fieldAp.setField(baseData);
        // 设置基础数据的样式
        setFieldStyle(fieldAp, false);
        // 基础数据控件加入到流式布局
        flexPanelAp.getItems().add(fieldAp);
        return fieldAp;
    }

    /**
     * 创建锁的控件
     *
     */
    public static VectorAp createVectorFieldAp(FlexPanelAp flexPanelAp, String fieldKey) {
        // The icon keeps the 25px top padding set by the two-argument overload before it is
        // appended to the panel.
        VectorAp vectorAp = createVectorFieldAp(fieldKey,"kdfont kdfont-suoding5");
        // 锁的控件加入到流式布局
        flexPanelAp.getItems().add(vectorAp);
        return vectorAp;
    }

    /**
     * 创建指定字体图标的控件
     *
     */
    public static VectorAp createVectorFieldAp(String fieldKey,String fontClass) {
        // Every vector from this method gets a 25px top padding; the caller decides where to place
        // it.
        Style sl = new Style();
        Padding padding = new Padding();
        padding.setTop("25px");
        sl.setPadding(padding);
        VectorAp vectorAp  = new VectorAp();
        vectorAp.setKey(fieldKey);
        vectorAp.setfontClass(fontClass);
        vectorAp.setStyle(sl);
        return vectorAp;
    }

    /**
     * 设置字段的样式
     *  @param fieldAp fieldAp
     * @param isLock 是否锁定
     */
    private static void setFieldStyle(FieldAp fieldAp, boolean isLock) {
        // Fixes the field at 260px by 40px with a 70px label and centred text. The lock string
        // covering new, edit and view is applied only when isLock is true. The field is marked to
        // fire update events.
        fieldAp.setWidth(new LocaleString("260px"));
        if (isLock) fieldAp.setLock("new,edit,view");
        fieldAp.setFieldTextAlign("center");
        fieldAp.setHeight(new LocaleString("40px"));
        fieldAp.setLabelWidth(new LocaleString("70px"));
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        padding.setLeft("14px");
        margin.setLeft("10px");
        margin.setRight("10px");
        margin.setTop("2px");
        margin.setBottom("2px");
        style.setMargin(margin);
        style.setPadding(padding);
        fieldAp.setStyle(style);
        fieldAp.setFireUpdEvt(true);
    }
}
