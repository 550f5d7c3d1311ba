/*
 * Builds a field-path expression for one bill through a chain of dropdowns. combofield0 shows the
 * bill and is locked. combofield1 lists the bill's fields. combofield2 lists sub-fields of a
 * base-data or flex field picked in combofield1. combofield3 is opened only beneath the
 * "entries.assgrp" group. Each level's options (field key to display name) and its base-data
 * targets are kept in the page cache under "property" and "basedata" as Base64-serialized maps;
 * they are read back into fresh copies and written again after every change. Each selection
 * rebuilds the "model."-prefixed expression and its readable subject, and confirm validates both
 * before returning them to the parent view.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * @Description 单据的条件过滤设置
 */
public class AddbillQFilter extends AbstractListPlugin {


    /**
     * Keys of the cascading combo fields; each ends in a single digit that getComboxLevel parses,
     * so the next level's key is "combofield" plus the level plus one.
     */
    private static final String COMBOFILED0 = "combofield0";
    private static final String COMBOFILED1 = "combofield1";
    private static final String COMBOFILED2 = "combofield2";
    private static final String COMBOFILED3 = "combofield3";
    private static final String COMBOFILED = "combofield";
    /**
     * Prefix of the separator controls; iconapN sits between combofieldN and combofieldN+1 and is
     * shown or hidden together with it.
     */
    private static final String ICONAP = "iconap";
    /**
     * Model fields holding the built path and its readable name; returnDataToParent sends both
     * back to the caller.
     */
    private static final String EXPRESSION = "expression";
    private static final String SUBJECT = "subject";
    /**
     * Prepended by setSelectValue to the dotted path, giving values such as
     * "model.entryentity.material".
     */
    private static final String Model = "model";
    /**
     * Selected values that mark a flex (accounting item) group; for these, the stored base-data
     * value is parsed as an int flex type id instead of being read as an entity number.
     */
    private static final String ASSGRPMAIN = "entries.maincfassgrp";
    private static final String ASSGRP = "entries.assgrp";
    /**
     * Used only in setCombxValue, to log a failure while building options.
     */
    private static Log log = LogFactory.getLog(AddbillQFilter.class);


    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only confirm is acted on in click; any other key falls through the switch without action
        // here.
        this.addClickListeners(new String[]{"confirm", "cancel"});
    }

    /**
     * Fills the first two levels in a fixed order. The cache must hold combofield1's maps before
     * showNextComBx, initNextComBoxValue and setSelectValue read them back.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, String> billMessage = this.getBillMessage();
        // The bill map has one entry, so combofield0 gets a single item, which is also selected as
        // its default.
        this.setCombxValue(billMessage, COMBOFILED0, true);
        //单据设置为不可编辑
        this.setFiledEnable(COMBOFILED0);

        this.setComFlexVisable(COMBOFILED1, true);
        //模型业务字段写入一级下拉框中
        List<IDataEntityProperty> propertyValue = this.getPropertyValue(billMessage.keySet().toArray()[0].toString());
        //获取text,value 数据
        Map<String, Map<String, String>> nodeNumberAndNameMap = this.getNodeNumberAndNameMap(COMBOFILED1);
        //获取basedata ，type类型
        Map<String, Map<String, String>> baseDataKey = this.getBaseDataKey(COMBOFILED1);
        // Passing false makes flex fields in entries record their flex type id, so a flex group in
        // combofield1 can open a next level.
        this.getField(propertyValue, nodeNumberAndNameMap.get(COMBOFILED1), baseDataKey.get(COMBOFILED1), false);
        //排序
        this.sortNumberAndNameMap(nodeNumberAndNameMap, COMBOFILED1);
        //缓存
        this.putValueToChache(nodeNumberAndNameMap, baseDataKey);
        // The sorted map gives item text from the display names and item values from the field
        // keys; the first key becomes the default selection.
        this.setCombxValue(nodeNumberAndNameMap.get(COMBOFILED1), COMBOFILED1, true);
        // Shows or hides combofield2 depending on whether the default field has a base-data
        // target, and clears its value.
        this.showNextComBx(COMBOFILED1);
        // Loads the sub-fields of the default field into the cache under "combofield2.<value of
        // combofield1>".
        this.initNextComBoxValue(COMBOFILED1);

        // For combofield2, setCombxValue ignores the passed map and builds options from the filter
        // fields of combofield1's field; false leaves the value empty.
        this.setCombxValue(this.getNodeNumberAndNameMap(this.getNumberAndNameKey(COMBOFILED1, this.getNextComboxName(COMBOFILED1))).get(this.getNumberAndNameKey(COMBOFILED1, this.getNextComboxName(COMBOFILED1))), this.getNextComboxName(COMBOFILED1), false);
        // Writes the expression for the default first-level field, for example "model.billno",
        // before the user changes anything.
        this.setSelectValue(COMBOFILED1);
        // Also stores the next level's options under the bare key "combofield2", which is the key
        // propertyChanged reads when combofield2 itself changes.
        this.getNextComboxMessage(COMBOFILED1);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Confirm validates and closes; if checkValue throws, the form stays open with nothing
        // returned.
        switch (key) {
            case ("confirm"):
                this.returnDataToParent();
                break;
            default:
                break;
        }
    }


    /**
     * Only combofield1 and combofield2 can open a further level; combofield3 is always a leaf.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case (COMBOFILED1):
            case (COMBOFILED2):
                this.getNextComboxMessage(key);
                //二级下拉框仅在一级选中核算项目时继续展开
                if ((COMBOFILED2.equals(key)) && !ASSGRP.equals(this.getComboxValue(COMBOFILED1))) {
                    // A second-level pick under anything other than the flex group ends the chain:
                    // only the expression is refreshed and no third combo is prepared.
                    this.setSelectValue(key);
                    break;
                }
                // showNextComBx clears the next combo before setSelectValue runs, so the
                // expression stops at the level just chosen; loading the next level's options
                // comes after.
                this.showNextComBx(key);
                this.setSelectValue(key);
                this.initNextComBoxValue(key);
                // The cache key combines the next combo's name with this combo's value, for
                // example "combofield3.<value of combofield2>". When the next combo is
                // combofield3, the cached map becomes its options and no default is set.
                this.setCombxValue(this.getNodeNumberAndNameMap(this.getNumberAndNameKey(key, this.getNextComboxName(key))).get(this.getNumberAndNameKey(key, this.getNextComboxName(key))), this.getNextComboxName(key), false);
                break;
            case (COMBOFILED3):
                // Leaf level: only the expression and subject are rebuilt.
                this.setSelectValue(key);
                break;
            default:
                break;
        }
    }

    /**
     * 获取当前下拉框的下一级下拉框VALUE
     */
    private void getNextComboxMessage(String key) {
        // Reads the selected value and fills the next level's option and base-data maps, stored
        // under the next combo's bare name such as "combofield2".
        String value = this.getComboxValue(key);
        String nextComboxName = this.getNextComboxName(key);
        //basedata,type
        Map<String, Map<String, String>> baseDataKey = this.getBaseDataKey(nextComboxName);
        //property 数据
        Map<String, Map<String, String>> nodeNumberAndNameMap = this.getNodeNumberAndNameMap(nextComboxName);
        // Only a value recorded as base data or flex at this level has children; otherwise the
        // maps are rewritten to the cache unchanged.
        if (baseDataKey.get(key).containsKey(value)) {
            String billNumber = baseDataKey.get(key).get(value);
            // For a flex group the stored value is a flex type id, for example "12", and the
            // children are its flex properties.
            if ((ASSGRP.equals(value)) || ASSGRPMAIN.equals(value)) {
                List<FlexProperty> flexProperties = FlexEntityMetaUtils.getFlexProperties(Integer.parseInt(billNumber));
                this.getFlexField(flexProperties, nodeNumberAndNameMap.get(nextComboxName), baseDataKey.get(nextComboxName));
            } else {
                // For base data the stored value is an entity number whose fields become the
                // children, with entry fields prefixed by their entry name.
                List<IDataEntityProperty> propertyValue = this.getPropertyValue(billNumber);
                this.getField(propertyValue, nodeNumberAndNameMap.get(nextComboxName), baseDataKey.get(nextComboxName), true);
            }

        }

        // Writes both fresh copies back; getNodeNumberAndNameMap and getBaseDataKey return
        // deserialized copies, so changes are lost without this call.
        this.putValueToChache(nodeNumberAndNameMap, baseDataKey);
    }

    /**
     * 属性表排序
     * <p>
     * 备注：key值是node的键值，不是属性本身的number。例如 entries.assgrp.bd_department,这里entries和entryentity都不固定，
     * <p>
     * 所以排序的时候是用key值排序而不是node值。
     *
     * @param nodeNumberAndNameMap
     */
    private void sortNumberAndNameMap(Map<String, Map<String, String>> nodeNumberAndNameMap, String key) {
        // Sorts one level's options by field key, so entry fields such as "entryentity.qty" sort
        // together after header fields that come earlier alphabetically.
        Map<String, String> map = nodeNumberAndNameMap.get(key);
        List<Map.Entry<String, String>> infoIds =
                new ArrayList<>(map.entrySet());
        Collections.sort(infoIds, new Comparator<Map.Entry<String, String>>() {

            @Override
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {

                // Plain String order, which is case-sensitive and compares characters one by one,
                // not by display name.
                return (o1.getKey().compareTo(o2.getKey()));
            }
        });

        this.putSortDataToMap(infoIds, key, nodeNumberAndNameMap);

    }


    /**
     * 将排序好的数据再写入map中
     *
     * @param infoIds
     * @param key
     * @param nodeNumberAndNameMap
     */
    private void putSortDataToMap(List<Map.Entry<String, String>> infoIds, String key, Map<String, Map<String, String>> nodeNumberAndNameMap) {
        // LinkedHashMap keeps the sorted order when the options are later turned into combo items;
        // the sorted map replaces the old entry under the same key.
        Map<String, String> map = new LinkedHashMap<>(infoIds.size());

        for (Map.Entry<String, String> mapEntry : infoIds) {
            map.put(mapEntry.getKey(), mapEntry.getValue());
        }
        nodeNumberAndNameMap.put(key, map);
    }

    /**
     * 生成属性 map 的key值
     *
     * @param key 原key值
     * @return
     */
    public String getNumberAndNameKey(String key, String nextComboxKey) {
        // Example: with combofield1 set to "entryentity.material", the key for combofield2 is
        // "combofield2.entryentity.material"; an empty value gives "combofield2.".
        String comboxValue = this.getComboxValue(key);
        return nextComboxKey + "." + comboxValue;
    }

    /**
     * 动态初始化下一个下拉框的选项
     *
     * @param key
     */
    private void initNextComBoxValue(String key) {

        // With nothing selected there is no next level to load.
        String value = this.getComboxValue(key);
        if (StringUtil.isEmptyString(value)) {
            return;
        }
        //basedata 和type 数据
        Map<String, Map<String, String>> baseDataKeys = this.getBaseDataKey(key);
        Map<String, String> baseDataKey = baseDataKeys.get(key);
        // Plain fields have no base-data entry, so they stop here and leave the next level's cache
        // untouched.
        if (!baseDataKey.containsKey(value)) {
            return;
        }
        // Options are cached per parent value, so switching back to an earlier choice reuses the
        // same key.
        String nextComboxName = this.getNextComboxName(key) + "." + this.getComboxValue(key);
        //获取text,value 数据
        Map<String, Map<String, String>> nodeNumberAndNameMap = this.getNodeNumberAndNameMap(nextComboxName);
        String billNumber = baseDataKey.get(value);
        if ((ASSGRP.equals(value)) || ASSGRPMAIN.equals(value)) {
            List<FlexProperty> flexProperties = FlexEntityMetaUtils.getFlexProperties(Integer.parseInt(billNumber));
            // Here the flex value sources are written into this level's own base-data map, not
            // into a map for the next level.
            this.getFlexField(flexProperties, nodeNumberAndNameMap.get(nextComboxName), baseDataKey);
        } else {
            //分录字段
            List<IDataEntityProperty> propertyValue = this.getPropertyValue(billNumber);
            // true stops flex fields of the referenced entity from being marked as expandable.
            this.getField(propertyValue, nodeNumberAndNameMap.get(nextComboxName), baseDataKey, true);
        }
        // The sorted copy replaces the entry before caching, so the later combo items come out in
        // key order.
        this.sortNumberAndNameMap(nodeNumberAndNameMap, nextComboxName);
        nodeNumberAndNameMap.put(nextComboxName, nodeNumberAndNameMap.get(nextComboxName));
        // Saves the whole outer base-data map, including this level's updated inner map.
        this.putValueToChache(nodeNumberAndNameMap, baseDataKeys);

    }


    /**
     * 跟新缓存中的数据
     *
     * @param nodeNumberAndNameMap property
     * @param baseDataKey          basedata
     */
    private void putValueToChache(Map<String, Map<String, String>> nodeNumberAndNameMap, Map<String, Map<String, String>> baseDataKey) {
        // Serializes the whole outer maps, so every level's options are replaced together on each
        // call.
        getPageCache().put("basedata", SerializationUtils.serializeToBase64(baseDataKey));
        getPageCache().put("property", SerializationUtils.serializeToBase64(nodeNumberAndNameMap));
    }


    /**
     * 是否展示下一个下拉框
     *
     * @param comboxKey
     */
    private void showNextComBx(String comboxKey) {
        //获得下一个下拉框的key
        String nextCombox = this.getNextComboxName(comboxKey);
        //获得下一个分隔符的key
        String nextIconap = this.getNextIconapName(comboxKey);
        //获得选中的value
        String comboxValue = this.getComboxValue(comboxKey);
        //如果basedata map中包含此value说明是基础资料或者核算项目
        if ((this.getBaseDataKey(comboxKey).get(comboxKey)).containsKey(comboxValue)) {
            //展示下一个分隔符和下拉框
            this.getView().setVisible(true, nextIconap, nextCombox);
        } else {
            //影藏下一个分隔符和下拉框
            this.getView().setVisible(false, nextIconap, nextCombox);
        }
        //设置下一个下拉框的值为null;
        this.getModel().setValue(nextCombox, null);

    }

    /**
     * 获得下一个下拉框的key
     *
     * @param comboxKey  当前key
     * @return  下一个下拉框的key
     */
    private String getNextComboxName(String comboxKey) {
        // Example: "combofield1" gives "combofield2". A key whose last character is not a digit
        // throws from getComboxLevel.
        int comboxLevel = this.getComboxLevel(comboxKey);
        String nextCombox = COMBOFILED + (comboxLevel + 1);
        return nextCombox;
    }

    /**
     * 获得上一个下拉框的key
     *
     * @param comboxKey  当前key
     * @return  上一个下拉框的key
     */
    private String getPerComboxName(String comboxKey) {
        // Example: "combofield2" gives "combofield1"; setSelectValue uses it to find the previous
        // combo's value.
        int comboxLevel = this.getComboxLevel(comboxKey);
        String nextCombox = COMBOFILED + (comboxLevel - 1);
        return nextCombox;
    }

    /**
     * 获得下一个分隔符的key
     *
     * @param comboxKey
     * @return
     */
    private String getNextIconapName(String comboxKey) {
        int comboxLevel = this.getComboxLevel(comboxKey);
        // Separator N goes with combo N+1, so "combofield1" yields "iconap1".
        String nextIconap = ICONAP + comboxLevel;
        return nextIconap;
    }

    /**
     * 获取控件的值
     *
     * @param key
     * @return
     */
    private String getComboxValue(String key) {
        // A null value becomes an empty string, so callers test for emptiness instead of null.
        Object value = this.getModel().getValue(key);
        if (value != null) {
            return value.toString();
        }
        return "";
    }

    /**
     * 获取combox 的等级
     *
     * @param key
     * @return
     */
    private int getComboxLevel(String key) {
        // Only the last character is read, so levels above 9 cannot be told apart from 0 to 9.
        String level_s = key.substring(key.length() - 1);
        try {
            int level = Integer.parseInt(level_s);
            return level;
        } catch (Exception e) {
            // A non-digit last character surfaces as a business exception carrying the parse
            // message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 选中的属性单独处理
     */
    private void setSelectValue(String combox) {
        // Rebuilds the expression and subject from combofield1 up to the given level, skipping
        // levels with no selection.
        int comboxLevel = this.getComboxLevel(combox);
        StringBuilder sb_ex = new StringBuilder();
        StringBuilder sb_su = new StringBuilder();
        // The subject starts with the bill's display name, the part after "!!" in the entityNumber
        // parameter.
        sb_su.append(getBillMessage().values().toArray()[0]);

        for (int i = 1; i <= comboxLevel; i++) {
            String key = COMBOFILED + i;
            String mapKey;
            if (i >= 2) {
                // Options for level i are cached under "combofieldi.<value of level i-1>",
                // matching the keys built in initNextComBoxValue.
                mapKey = this.getNumberAndNameKey(this.getPerComboxName(key), key);
            } else {
                mapKey = key;
            }
            String comboxValue = this.getComboxValue(key);
            Map<String, String> nodeNumberAndNameMap = this.getNodeNumberAndNameMap(mapKey).get(mapKey);
            if (!StringUtil.isEmptyString(comboxValue)) {
                sb_ex.append(".").append(comboxValue);
                // Example: with combofield1 "entryentity.material" and combofield2 "number", the
                // expression becomes "model.entryentity.material.number" and the subject becomes
                // the bill name followed by the two looked-up display names.
                sb_su.append(".").append(nodeNumberAndNameMap.get(comboxValue));
            }
        }
        if (sb_ex.length() > 0) {
            // If no level is selected, the fields keep their old values instead of being set to a
            // bare "model".
            sb_ex.insert(0, Model);
            this.getModel().setValue(EXPRESSION, sb_ex.toString());
            this.getModel().setValue(SUBJECT, sb_su.toString());
        }
    }


    /**
     * 获取缓存中的数据
     *
     * @param key
     * @return nodeNumberAndNameMap
     */
    public Map<String, Map<String, String>> getNodeNumberAndNameMap(String key) {
        Map<String, Map<String, String>> nodeNumberAndNameMap;
        // Each call returns a new deserialized copy of all levels, and the requested key always
        // has an inner map, empty when nothing was cached for it.
        String property = this.getPageCache().get("property");
        if (StringUtils.isEmpty(property)) {
            Map<String, String> map = new HashMap<>(16);
            nodeNumberAndNameMap = new HashMap<>(24);
            nodeNumberAndNameMap.put(key, map);
        } else {
            nodeNumberAndNameMap = (Map<String, Map<String, String>>) SerializationUtils.deSerializeFromBase64((String) property);
            // A missing key is added only to this copy; the cache changes only when
            // putValueToChache is called.
            if (nodeNumberAndNameMap.get(key) == null) {
                Map<String, String> map = new HashMap<>(16);
                nodeNumberAndNameMap.put(key, map);
            }
        }
        return nodeNumberAndNameMap;
    }

    /**
     * 获取缓存中的数据
     *
     * @param key
     * @return baseDataList
     */
    public Map<String, Map<String, String>> getBaseDataKey(String key) {
        Map<String, Map<String, String>> baseDataList;
        // Same copy-on-read pattern as the option map; the inner map holds field key to base
        // entity number, flex type id or flex value source.
        String baseData = this.getPageCache().get("basedata");
        if (StringUtils.isEmpty(baseData)) {
            Map<String, String> numberAndEntry = new HashMap<>(8);
            baseDataList = new HashMap<>(16);
            baseDataList.put(key, numberAndEntry);
        } else {
            baseDataList = (Map<String, Map<String, String>>) SerializationUtils.deSerializeFromBase64((String) baseData);
            if (baseDataList.get(key) == null) {
                Map<String, String> numberAndEntry = new HashMap<>(8);
                baseDataList.put(key, numberAndEntry);
            }
        }
        return baseDataList;
    }


    /**
     * 获取模型中的单据字段
     *
     * @param properties
     * @param nodeNumberAndNameMap
     */
    private void getField(List<IDataEntityProperty> properties, Map<String, String> nodeNumberAndNameMap, Map<String, String> baseDataKey, boolean isNeedFlexPropValue) {
        // Fields without a name or display name are skipped; otherwise each field becomes key to
        // display name, for example "billno" to "Bill No".
        for (IDataEntityProperty property : properties) {
            String number = property.getName();
            LocaleString displayName = property.getDisplayName();
            if ((number != null) && (displayName != null)) {
                String name = displayName.getLocaleValue();
                nodeNumberAndNameMap.put(number, name);
                // Entry fields replace their plain key with "entry.field" and a matching
                // "Entry.Field" display name.
                if (property.getParent() instanceof EntryType) {
                    nodeNumberAndNameMap.remove(number);
                    number = property.getParent().getName() + "." + number;
                    name = property.getParent().getDisplayName().getLocaleValue() + "." + name;
                    // A field in a sub-entry also gets its parent entry's key in front, for
                    // example "entryentity.subentryentity.qty".
                    if (property.getParent() instanceof SubEntryType && property.getParent().getParent() != null) {
                        number = property.getParent().getParent().getName() + "." + number;
                        name = property.getParent().getParent().getDisplayName().getLocaleValue() + "." + name;
                    }
                    nodeNumberAndNameMap.put(number, name);

                    //核算项目
                    if (property instanceof FlexProp) {
                        // Only flex fields inside entries are recorded, and only when
                        // isNeedFlexPropValue is false.
                        int flexTypeId = ((FlexProp) property).getFlexTypeId();
                        //核算项目
                        if (!isNeedFlexPropValue) {
                            // Stored as text; initNextComBoxValue and getNextComboxMessage parse
                            // it back with Integer.parseInt.
                            baseDataKey.put(number, String.valueOf(flexTypeId));
                        }

                    } else if (property instanceof BasedataProp) {
                        //基础资料
                        String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                        if (!StringUtil.isEmptyString(baseEntityId)) {
                            baseDataKey.put(number, baseEntityId);
                        }
                    }
                } else if (property instanceof BasedataProp) {
                    // Header base-data fields are recorded under their plain key; an empty base
                    // entity id leaves the field as a leaf.
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    if (!StringUtil.isEmptyString(baseEntityId)) {
                        baseDataKey.put(number, baseEntityId);
                    }
                }
            }
        }
    }

    /**
     * 获取模型中的核算字段
     *
     * @param properties
     * @param nodeNumberAndNameMap
     */
    private void getFlexField(List<FlexProperty> properties, Map<String, String> nodeNumberAndNameMap, Map<String, String> baseDataKey) {

        // Each flex property with a number and a GL name becomes an option, and its value source
        // is recorded as its base-data target.
        for (FlexProperty property : properties) {
            String glNumber = property.getNumber();
            String glName = property.getGLName();
            String valueSource = property.getValueSource();
            if ((glNumber != null) && (glName != null)) {
                nodeNumberAndNameMap.put(glNumber, glName);
                baseDataKey.put(glNumber, valueSource);
            }

        }
    }

    /**
     * 获取单据模型上的属性
     *
     * @param fieldtable
     * @return
     */
    private List<IDataEntityProperty> getPropertyValue(String fieldtable) {
        Collection<IDataEntityProperty> values;
        try {
            // Any metadata failure, such as an unknown entity number, is rethrown as a business
            // exception carrying the original message.
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(fieldtable);
            values = mainType.getAllFields().values();
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        List<IDataEntityProperty> collect = values.stream().collect(Collectors.toList());
        return collect;
    }


    /**
     * 设置字段不可编辑
     *
     * @param filedKey
     */
    private void setFiledEnable(String filedKey) {
        this.getView().setEnable(false, filedKey);
    }

    /**
     * 设置ComBox默认值
     *
     * @param filedKey
     * @param value
     */
    private void setDefaultValue(String filedKey, String value, Boolean isSet) {
        // With isSet false the combo keeps no selection; this is used for levels the user must
        // pick themselves.
        if (isSet) {
            this.getModel().setValue(filedKey, value);
        }

    }

    /**
     * 获取单据映射信息
     */
    private Map<String, String> getBillMessage() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityNumber = (String) formShowParameter.getCustomParam("entityNumber");
        Map<String, String> message = new HashMap<>(16);
        // Expects "key!!name"; without "!!" the map stays empty.
        if (entityNumber.contains("!!")) {
            message.put(entityNumber.substring(0, entityNumber.indexOf("!!")), entityNumber.substring(entityNumber.indexOf("!!") + 2));
        }
        return message;
    }

    /**
     * 设置下拉框的值
     */
    private void setCombxValue(Map<String, String> billMessage, String number, boolean isSetDefaultValue) {

        // Options for combofield2 come from the bill metadata, while other levels take them from
        // the passed map.
        ComboEdit control = (ComboEdit) this.getControl(number);
        List<ComboItem> items = new ArrayList<>(16);
        try {
            // 字段属性
            if (COMBOFILED2.equals(number)) {
                Map<String, String> billMap = this.getBillMessage();
                // The bill's entity number is the only key of the bill map, so this reads that
                // single entry.
                String fieldTable = billMap.keySet().toArray()[0].toString();
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(fieldTable);
                String com1Value = getComboxValue(COMBOFILED1);
                IDataEntityProperty dataEntityProperty =
                        BgRegisterUtils.getField(mainType, com1Value, new StringBuilder());
                IFieldHandle fieldHandle = (IFieldHandle) dataEntityProperty;
                List<FilterField> list = fieldHandle.createFilterFields(mainType);
                // A null list returns before setComboItems, so the control keeps its existing
                // options.
                if (list == null) {
                    return;
                }
                for (FilterField field : list) {
                    // Keeps names with at most two dot parts: "material.number" is kept and
                    // "material.unit.name" is skipped.
                    if (field == null || field.getFieldName() != null && field.getFieldName().split("\\.").length > 2) {
                        continue;
                    }
                    if (field.getFieldProp() instanceof BasedataProp) {
                        //跳过基础资料字段
                        continue;
                    }
                    // Both text and value keep only what follows the last dot, so
                    // "material.number" becomes "number".
                    String caption = this.getLastText(field.getCaption().toString());
                    String value = this.getLastText(field.getFieldName());
                    items.add(new ComboItem(new LocaleString(caption), value));
                }
            } else {
                // 单据属性
                for (Map.Entry<String, String> mapEntry : billMessage.entrySet()) {
                    // Map value is the item text and map key the stored value, so field keys are
                    // what the model saves.
                    ComboItem comboItem = new ComboItem(new LocaleString(mapEntry.getValue()), mapEntry.getKey());
                    items.add(comboItem);
                }
            }
        } catch (Exception e) {
            // On failure the user sees a tip, the error is logged, and the items gathered so far
            // are still applied.
            this.getView().showTipNotification(ResManager.loadKDString("生成字段属性时发生错误", "AddbillQFilter_0", "epm-eb-formplugin", new Object[0]));
            log.error(ResManager.loadKDString("生成字段属性时发生错误", "AddbillQFilter_0", "epm-eb-formplugin", new Object[0]), e);
        }

        control.setComboItems(items);
        // The first item becomes the default only when items exist and isSetDefaultValue is true.
        if (items.size() > 0) {
            this.setDefaultValue(number, items.get(0).getValue(), isSetDefaultValue);
        }
    }

    /**
     * 修改控件的visible属性
     */
    private void setComFlexVisable(String filedKey, Boolean isVisible) {
        this.getView().setVisible(isVisible, new String[]{filedKey});
    }


    /**
     * 点击确定时，回设表达式和科目名称
     */
    private void returnDataToParent() {
        // Runs first; any failed rule throws, so nothing is returned and the view stays open.
        this.checkValue();
        Object expression = this.getModel().getValue(EXPRESSION);
        Object subject = this.getModel().getValue(SUBJECT);
        Map<String, Object> mapData = new HashMap<>(16);
        mapData.put(EXPRESSION, expression);
        mapData.put(SUBJECT, subject);
        // The parent receives a map with "expression" and "subject" keys.
        this.getView().returnDataToParent(mapData);
        this.getView().close();
    }

    /**
     * 校验用户配置的属性字段是否正确
     * 1. 不允许用户选择基础资料字段
     * 2. 返回时验证返回属性是否存在
     */
    private void checkValue() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityNumber = (String) formShowParameter.getCustomParam("entityNumber");
        if (entityNumber != null && entityNumber.contains("!!")) {
            entityNumber = entityNumber.substring(0, entityNumber.indexOf("!!"));
        }
        // Voucher bills skip every check below.
        if ("gl_voucher".equals(entityNumber)) {
            return;
        }

        Map<String, String> baseDataKey = this.getBaseDataKey(COMBOFILED1).get(COMBOFILED1);
        String firstField = this.getComboxValue(COMBOFILED1);
        Map<String, String> billMessage = this.getBillMessage();
        String fieldTable = billMessage.keySet().toArray()[0].toString();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(fieldTable);

        DynamicProperty property = null;
        String checkField = null;

        // A combofield1 value found in the base-data map has children, so a second-level choice is
        // required before returning.
        if (baseDataKey.containsKey(firstField)) {
            String secondField = this.getComboxValue(getNextComboxName(COMBOFILED1));
            // 第一级属性是基础资料，则判定第二级属性值是否为空，是抛出异常提示。
            if (StringUtil.isEmptyString(secondField)) {
                throw new KDBizException(ResManager.loadKDString("属性表达式需要选到叶子节点，请往下选择。", "AddbillQFilter_1", "epm-eb-formplugin", new Object[0]));
            }
            property = getProp(mainType, firstField);
            if (property == null) {
                throw new KDBizException(ResManager.loadResFormat("未找到该字段，请核实。", "AddbillQFilter_5", "epm-eb-formplugin", new Object[0]));
            }
            // Example: first field "entryentity.material" resolving to property "material", with
            // second field "number", gives checkField "material.number".
            checkField = property.getName() + "." + secondField;
        } else {
            property = getProp(mainType, firstField);
            if (property == null) {
                throw new KDBizException(ResManager.loadResFormat("未找到该字段，请核实。", "AddbillQFilter_5", "epm-eb-formplugin", new Object[0]));
            }
            checkField = property.getName();
        }

        // A property with an empty alias is rejected.
        if (property != null && StringUtils.isEmpty(property.getAlias())) {
            throw new KDBizException(ResManager.loadResFormat("字段“%s”无实体字段，不能作为条件字段。", "AddbillQFilter_4", "epm-eb-formplugin", new Object[]{property.getName()}));
        }

        // For base-data fields, the chosen sub-field must be one of the field's filter fields and
        // must not itself be base data.
        if (property instanceof BasedataProp) {
            IFieldHandle fieldHandle = (IFieldHandle) property;
            List<FilterField> list = fieldHandle.createFilterFields(mainType);
            String finalFieldKey = checkField;
            // The match is by exact field name, so checkField must use the same
            // "property.subfield" form that createFilterFields produces.
            Optional<FilterField> first =
                    list.stream().filter(k -> k.getFieldName().equals(finalFieldKey)).findFirst();
            if (first.isPresent()) {
                FilterField field = first.get();
                IDataEntityProperty fieldProp = field.getFieldProp();
                if (fieldProp instanceof BasedataProp) {
                    //末级属性不允许为基础资料属性
                    throw new KDBizException(ResManager.loadKDString("末级属性不允许选择基础资料属性，请重新选择。", "AddbillQFilter_3", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                throw new KDBizException(ResManager.loadResFormat("未找到属性“%s”,请在元数据确认，“引用属性”有添加此属性。", "AddbillQFilter_2", "epm-eb-formplugin",
                        new Object[]{finalFieldKey}));
            }

        }
    }

    private DynamicProperty getProp(MainEntityType mainType, String key) {
        // Resolves a dotted key against the bill's entities: "entryentity.qty" looks up qty in
        // entryentity.
        if (key.contains(".")) {
            String entityKey = key.substring(0, key.indexOf("."));
            String propName = key.substring(key.indexOf(".") + 1);
            if (propName.contains(".")) {
                // With more than one dot, the first segment is dropped and the rest resolved
                // again; "a.b.c" finds c in entity b.
                return getProp(mainType, propName);
            } else {
                // An unknown entity name yields null, which checkValue reports as a missing field.
                if (mainType.getAllEntities().containsKey(entityKey) && mainType.getAllEntities().get(entityKey) != null) {
                    return mainType.getAllEntities().get(entityKey).getProperty(propName);
                }
                return null;
            }
        }
        // A key without a dot is looked up directly on the main entity type.
        return mainType.getProperty(key);
    }

    /**
     * @description 获取最后一个点后的文本内容
     * @param text
     * @return java.lang.String
     */
    private String getLastText(String text) {
        // Example: "entryentity.material.number" gives "number"; text without a dot is returned
        // unchanged.
        if(!text.contains(".")) { return text;}
        int index = text.lastIndexOf(".");
        return text.substring(index+1);
    }
}
