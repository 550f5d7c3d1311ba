/*
 * Lists templates for the main/sub-model pages, either the sync page (a non-blank sub-model
 * number) or the create page (no number). getData loads rows through the parent template provider
 * and splits the query filters. Filters on properties in
 * MainSubListDataFilterUtil.templateProperties are kept apart and, when present, trigger a second
 * fetch. On the sync page those filters are handed to the sync service with the data. After each
 * load, the row count is written to the page cache under "realCount", which getRealCount then
 * reads back. Selection state lives in a cache helper built on the parent view's page cache.
 */
package kd.epm.eb.formplugin.sonmodel;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelCacheHelper;
import kd.epm.eb.formplugin.sonmodel.sync.service.BgmdMainSubModelSyncService;
import kd.epm.eb.formplugin.template.TemplateListDataProvider;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MainSubModelTemplateListDataProvider extends TemplateListDataProvider {

    /**
     * When non-blank this marks the sync page: filters are narrowed, sync info is rendered, and a
     * missing parent view reports the sync-page message.
     */
    private String subModelNumber;

    private IFormView formView;

    private BillList billList;

    /**
     * Created on first use in getMainSubModelCacheHelper and reused for the life of this provider.
     */
    private MainSubModelCacheHelper mainSubModelCacheHelper;

    public MainSubModelTemplateListDataProvider(String subModelNumber, IFormView formView, BillList billList) {
        this.subModelNumber = subModelNumber;
        this.formView = formView;
        this.billList = billList;
    }

    /**
     * Leaves subModelNumber null, so every branch in this class takes the create-page path.
     */
    public MainSubModelTemplateListDataProvider(IFormView formView, BillList billList) {
        this.formView = formView;
        this.billList = billList;
    }

    /**
     * The limit argument is not passed on; the first fetch asks the parent for up to 10000 rows
     * from start.
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {

        // 所有数据获取回来
        DynamicObjectCollection data = super.getData(start, 10000);

        // 拆分可以使用具体列表执行的查询条件
        List<QFilter> qFilters = this.getQFilters();
        // Each filter goes to exactly one list: user filters if its property is a template
        // property, base filters otherwise.
        List<QFilter> baseFilter = new ArrayList<>(qFilters.size());
        List<QFilter> userFilter = new ArrayList<>(10);
        for (QFilter qFilter : qFilters) {
            String property = qFilter.getProperty();
            if (MainSubListDataFilterUtil.templateProperties.contains(property)) {
                userFilter.add(qFilter);
                continue;
            }
            baseFilter.add(qFilter);
        }

        // 是同步页面使用
        if (StringUtils.isNotBlank(subModelNumber)) {
            // On the sync page the template-property filters are removed here because they are
            // passed to renderSyncInfoToBillList instead.
            this.setQFilters(baseFilter);
        } else {
            this.setQFilters(qFilters);
        }
        // 这里设置是为了模型\分组\分类等属性过滤
        QueryBuilder queryBuilder = this.getQueryBuilder();
        // The query builder always gets only the base filters, whichever page is showing.
        queryBuilder.setFilters(baseFilter.toArray(new QFilter[] {}));
        this.setQueryBuilder(queryBuilder);

        if (CollectionUtils.isNotEmpty(userFilter)) {
            // The refetch limit comes from getRealCount, which returns the count cached by the
            // previous call when one exists, not a fresh count.
            data = super.getData(0, this.getRealCount());
        }

        // 渲染动态数据
        if (StringUtils.isNotBlank(subModelNumber)) {
            new BgmdMainSubModelSyncService().renderSyncInfoToBillList(data, subModelNumber, "eb_templateentity", userFilter);
        }

        // 用户选择框
        this.setUserSelect(data, start);
        // Both the result count and the cached "realCount" are the number of rows actually
        // returned, so the next getRealCount returns this size.
        this.getQueryResult().setDataCount(data.size());

        // 设置最新数量
        formView.getPageCache().put("realCount", data.size() + "");

        return data;
    }

    /**
     * Returns the count cached by getData, parsed as an int; it falls back to the parent's count
     * only when nothing is cached yet.
     */
    @Override
    public int getRealCount() {
        String realCount = formView.getPageCache().get("realCount");
        if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(realCount)){
            return Integer.parseInt(realCount);
        }
        return super.getRealCount();
    }

    private void setUserSelect(DynamicObjectCollection data, int startIndex) {
        if (formView == null) {
            return;
        }
        // startIndex is the page start from getData, passed through so the helper can place
        // selections within the page.
        getMainSubModelCacheHelper().setUserSelect(data, this.billList, getMainSubModelCacheHelper(), startIndex);
    }

    /**
     * Reads the "dataSet" custom parameter as a JSON set; an absent parameter or no view gives an
     * empty set.
     */
    protected Set<Long> getDefaultSelectIdsFromParam() {
        if (formView == null) {
            return Sets.newHashSet();
        }
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        Object dataSet = customParams.get("dataSet");
        if (dataSet != null) {
            return SerializationUtils.fromJsonString(dataSet.toString(), Set.class);
        }
        return Sets.newHashSet();
    }

    protected TreeView getLeftTreeView() {
        return (TreeView) formView.getControl("templatecatalogtree");
    }

    /**
     * Throws before any cache access when there is no parent view, because the helper is built on
     * the parent's page cache keyed by this form's id.
     */
    protected MainSubModelCacheHelper getMainSubModelCacheHelper() {
        String formId = formView.getFormShowParameter().getFormId();
        IFormView parentView = formView.getParentView();

        if (parentView == null) {
            String tips = ResManager.loadKDString("子体系的创建页面不存在。", "MainSubModelTemplateListDataProvider_001", "epm-eb-formplugin");
            if (StringUtils.isNotBlank(subModelNumber)) {
                tips = ResManager.loadKDString("子体系的同步页面不存在。", "MainSubModelTemplateListDataProvider_002", "epm-eb-formplugin");
            }
            throw new KDBizException(tips);
        }

        if (mainSubModelCacheHelper == null) {
            mainSubModelCacheHelper = new MainSubModelCacheHelper(formView.getParentView().getPageCache(), formId);
        }

        return mainSubModelCacheHelper;
    }

    /**
     * Returns "" when the tree has no focused node or the node carries no id; otherwise it returns
     * the id as text.
     */
    protected String getLeftTreeFocusNodeId(TreeView treeView) {
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        if (focusNode == null) {
            return "";
        }
        Object leftFocusTreeNodeId = focusNode.get("id");
        return leftFocusTreeNodeId == null ? "" : leftFocusTreeNodeId + "";
    }

}
