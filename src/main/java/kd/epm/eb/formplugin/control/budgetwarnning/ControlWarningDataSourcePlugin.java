/*
 * Supplies early-warning data for budget control warning schemes (bgc_controlwarnningscheme).
 * buildFilter turns the schedule's filter condition into QFilters against that entity. getData
 * rejects schedules that send merged messages. It then asks getFormulaIds for the scheme ids that
 * satisfy the schedule's formula, and passes those ids, the log id, the schedule name and the
 * filters to ControlWarningDataSourceHelper. getFormulaIds returns null when there is no formula
 * expression and an empty set when no scheme matches; only the empty set makes getData return an
 * empty collection without calling the helper.
 */
package kd.epm.eb.formplugin.control.budgetwarnning;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.earlywarn.formula.EWFormulaHandler;
import kd.bos.service.earlywarn.var.IVariableMode;
import kd.bos.service.earlywarn.var.SourceFieldVariable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.warning.ControlWarningDataSourceHelper;

public class ControlWarningDataSourcePlugin implements IEarlyWarnDataSource {
    private static final Log log = LogFactory.getLog(ControlWarningDataSourcePlugin.class);

    @Override
    public List<QFilter> buildFilter(String entityNumber, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        // With no filter rows the result is an empty list, so no constraint is added.
        if (null == filterCondition || filterCondition.getFilterRow() == null || filterCondition.getFilterRow().isEmpty())
            return new ArrayList<>();
        // A null or empty entity number is accepted; any other entity number throws.
        if (!StringUtils.isEmpty(entityNumber) && !"bgc_controlwarnningscheme".equals(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("预警对象数据源只配置为预警方案(bgc_controlwarnningscheme)", "ControlWarningDataSourcePlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        // Metadata always comes from the scheme entity, whatever entityNumber was passed.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bgc_controlwarnningscheme");
        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
        filterBuilder.buildFilter();
        QFilter filter = filterBuilder.getQFilter();
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(1);
        // FilterBuilder may produce no QFilter, and the list then stays empty.
        if (filter != null) {
            filters.add(filter);
        }
        return filters;
    }

    @Override
    public DynamicObjectCollection getData(String entityNumber, List<QFilter> qFilterList, EarlyWarnContext earlyWarnContext) {
        // Without a context or schedule the result is null, not an empty collection.
        if (earlyWarnContext != null && earlyWarnContext.getWarnSchedule() != null) {

            // Merged sending is refused before any data is loaded.
            if (earlyWarnContext.getWarnSchedule().getMessageConfig() != null
                    && earlyWarnContext.getWarnSchedule().getMessageConfig().isMergeSendMessage()) {
                throw new KDBizException(ResManager.loadKDString("预算控制预警平台不支持合并消息发送", "ControlWarningDataSourcePlugin_0",
                        "epm-eb-formplugin", new Object[0]));
            }
            Set<Long> formulaIds = getFormulaIds(earlyWarnContext);
            log.info("budget-control-warning-log : formulaIds:" + JSONUtils.toString(formulaIds));
            // A null result (no formula) is passed on to the helper as null; only an empty set,
            // meaning the formula matched no scheme, returns early.
            if (formulaIds != null && formulaIds.isEmpty()) {
                return new DynamicObjectCollection();
            }
            // A null schedule name becomes an empty string; otherwise its locale value is used.
            return getDataHelper().getData(earlyWarnContext.getEarlyWarnLogId(),
                    earlyWarnContext.getWarnSchedule().getName() == null ? "" :
                            earlyWarnContext.getWarnSchedule().getName().getLocaleValue(),
                    qFilterList, formulaIds);
        }
        return null;
    }

    /**
     * Returns a new helper on each call, and subclasses can override it to supply another one.
     */
    protected ControlWarningDataSourceHelper getDataHelper() {
        return new ControlWarningDataSourceHelper();
    }

    protected Set<Long> getFormulaIds(EarlyWarnContext earlyWarnContext) {
        if (earlyWarnContext != null && earlyWarnContext.getWarnSchedule() != null && earlyWarnContext.getWarnSchedule().getWarnCondition() != null) {

            // A missing formula or a blank expression returns null rather than an empty set.
            if (earlyWarnContext.getWarnSchedule().getWarnCondition().getFormulaCondition() == null
                    || StringUtils.isEmpty(earlyWarnContext.getWarnSchedule()
                    .getWarnCondition().getFormulaCondition().getExpression())) {
                return null;
            }
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bgc_controlwarnningscheme");

            // The cast requires the scheme entity's metadata to be a BillEntityType.
            EWFormulaHandler formulaHandler = new EWFormulaHandler(earlyWarnContext, (BillEntityType) mainEntityType);
            Set<String> formulaFields = addFormulaSourceFields(formulaHandler.getVars());
            // The null filter loads every scheme record, restricted to the fields the formula
            // references.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper
                    .load("bgc_controlwarnningscheme",
                            StringUtils.join(formulaFields, ","), null);
            Set<Long> pkValues = filterAndFillData(formulaFields, dynamicObjects, formulaHandler);
            return pkValues;
        }
        return null;
    }


    /**
     * Evaluates the formula on each loaded row and collects the ids of rows where it yields true.
     */
    private Set<Long> filterAndFillData(Set<String> formulaFields, DynamicObject[] dynamicObjects,
                                        EWFormulaHandler formulaHandler) {
        Set<Long> pkList = Sets.newHashSet();
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return pkList;
        }
        Map<String, DynamicProperty> fieldProps = new HashMap<>(formulaFields.size());
        // Properties are resolved once from the first row's type, on the assumption that every row
        // shares it.
        IDataEntityType dataEntityType = dynamicObjects[0].getDataEntityType();
        for (String field : formulaFields) {
            DynamicProperty dynamicProperty = getFieldProp(field, dataEntityType);
            // A field that cannot be resolved is stored with a null property.
            fieldProps.put(field, dynamicProperty);
        }
        try {
            for (DynamicObject row : dynamicObjects) {
                // The result is cast to Boolean, so a non-boolean or null result throws and is
                // handled by the catch below.
                if ((Boolean) formulaHandler.getValue(fieldProps, row)) {
                    pkList.add(row.getLong("id"));
                }
            }
        } catch (Exception exp) {
            // Any evaluation failure is logged with its cause, then rethrown as a business
            // exception with a generic message.
            log.error(exp);
            throw new KDBizException(ResManager.loadKDString("表达式执行出错，请检查表达式。",
                    "DefaultEarlyWarnBillDataSource_0", "bos-earlywarn", new Object[0]));
        }
        return pkList;
    }

    // Resolves a dotted field path, walking through basedata properties to the last key.
    private DynamicProperty getFieldProp(String field, IDataEntityType dataEntityType) {
        // An empty path yields null.
        if (StringUtils.isEmpty(field)) {
            return null;
        }
        String[] keys = StringUtil.split(field, ".");
        // A plain name is looked up directly on the root entity type.
        if (keys.length == 1) {
            
            IDataEntityProperty prop = (IDataEntityProperty)dataEntityType.getProperties().get(field);
            return prop == null ? null : (DynamicProperty) prop;
        }
        IDataEntityType propertyType = dataEntityType;
        IDataEntityProperty property = null;
        // For example, with "org.name", "org" must be a BasedataProp, and "name" is then looked up
        // in its complex type; a non-basedata key before the last one yields null.
        for (int i = 0; i < keys.length; i++) {
            
            property = (IDataEntityProperty) propertyType.getProperties().get(keys[i]);
            // The last key's lookup is returned as is, even when it is null.
            if (i == keys.length - 1) {
                break;
            }
            if (! (property instanceof BasedataProp)) {
                property = null;
                break;
            }
            propertyType = ((BasedataProp) property).getComplexType();
        }
        return property == null ? null : (DynamicProperty) property;
    }
    
    /**
     * Only source-field variables contribute, by their full dotted property name; the set removes
     * duplicates.
     */
    private Set<String> addFormulaSourceFields(List<IVariableMode> vars) {
        Set<String> formulaFields = new HashSet<>();
        for (IVariableMode variable : vars) {
            if (variable instanceof SourceFieldVariable) {
                SourceFieldVariable srcField = (SourceFieldVariable) variable;
                String  fldString = srcField.getFullPropName();
                formulaFields.add(fldString);
            }
        }
        return formulaFields;
    }

    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String entityNumber) {
        // entityNumber is ignored, and the columns come from a new helper instance.
        return new ControlWarningDataSourceHelper().getCommonFilterColumns();
    }

    @Override
    public TreeNode getSingleMessageFieldTree(String entityNumber) {
        // No field tree is offered for single messages; the merge variant below likewise returns
        // null.
        return null;
    }

    @Override
    public TreeNode getMergeMessageFieldTree(String entityNumber) {
        return null;
    }
}
