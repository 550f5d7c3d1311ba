// Part of the Host (stands in for the Cosmic platform's runtime that loads and calls the product's plug-ins): the
// program's start. It fills the store, opens a form or list with its plug-ins in the platform's order and plays the
// user's steps on it, or calls a web API, a schedule task or a workflow plug-in; every visible thing or change is
// printed (HostLog).
//
//   java -cp "target/classes:target/lib/*" kd.bos.host.Host [--data FILE.json]... KIND ...
//     form FORMID PLUGIN[,PLUGIN...] [OPTION]... [STEP]...
//     list ENTITY[:LISTFORMID] PLUGIN[,PLUGIN...] [OPTION]... [STEP]...
//     api CLASS JSON
//     task CLASS JSON
//     workflow CLASS BUSINESSKEY NODE [JSON]
//     report CLASS JSON [FORMID PLUGINS] (a report list data plug-in queried, under that page when given:
//       {"filter": {FIELD: VALUE}, "headfilter": [{"field", "compare", "value"}], "sort": "FIELD asc",
//       "custom": {KEY: VALUE}, "columns": {FIELD: CAPTION}})
//     warn DATASOURCE HANDLER JSON (an early-warning run: {"entity", "name", "logid", "merge", "formula",
//       "filter": [{"field", "compare", "value"}], "pubnumbers": [..]}; HANDLER "-" = none)
//   PLUGIN "-" = none. OPTIONs: param:KEY=VALUE (custom parameter), app:APPID (opened from the app's home page),
//   parent:FORMID (opened from a form of that id; repeated, each the parent of the next), pk:ID (a bill form that loads the stored row),
//   parentpk:ID, parentparam:KEY=VALUE (after parent:, that parent's stored row and custom parameter),
//   control:KEY=Class (the control class of a key; BasedataEdit:ENTITY a reference field to ENTITY),
//   operation:KEY=TYPE (the type of an operation key), filtercolumn:FIELD (a common filter column of a list's filter
//   panel), mustinput:KEY and default:KEY=VALUE (field metadata of the run's forms: a required field, a default).
//   Before each STEP the plug-ins are made anew (initialize, registerListener), as the platform does per request.
//   STEPs: set:KEY=VALUE, set:ENTRY[ROW].KEY=VALUE, click:KEY, item:KEY, op:KEY[=TYPE], f7:KEY, f7:ENTRY[ROW].KEY,
//   row:ENTRY=ROW, node:TREE=ID, check:TREE=ID (a tree node ticked), link:KEY=ROW (list) or link:ENTRY.KEY=ROW
//   (entry grid), search:KEY=TEXT,
//   upload:KEY=PATH, custom:KEY=EVENT:ARGS, closed:ACTIONID=JSON, confirm:CALLBACKID=Yes|No|OK|Cancel,
//   filter:FIELD=VALUE (a list's filter panel searched), close.
//   VALUEs: 12 -> Long, 1.5 -> BigDecimal, true/false -> Boolean, null, [..] / {..} -> JSON, "text" -> String,
//   @ENTITY:ID -> a copy of that stored row, {"@class": CLASS, ...} -> that object Java-serialized (Base64),
//   anything else -> the String as written.
package kd.bos.host;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo;
import kd.bos.entity.earlywarn.warn.FormulaCondition;
import kd.bos.entity.earlywarn.warn.WarnCondition;
import kd.bos.entity.earlywarn.warn.WarnMessageConfig;
import kd.bos.entity.earlywarn.warn.WarnSchedule;
import kd.bos.entity.earlywarn.warn.YzjPublicNumberInfo;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageHandler;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.form.field.BasedataEdit;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.MobileTreeList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public class Host {

    private static final Pattern ENTRY_FIELD = Pattern.compile("(\\w+)\\[(\\d+)]\\.(\\w+)");
    private static final Pattern LONG = Pattern.compile("-?(0|[1-9]\\d{0,17})");
    private static final Pattern DECIMAL = Pattern.compile("-?(0|[1-9]\\d*)\\.\\d+");
    // the form and pkId a GPT action's url names (IGPTEbAction.buildRedirectUrl)
    private static final Pattern REDIRECT_FORM = Pattern.compile("(?:[?&]formId=|\"billFormId\":\")(\\w+)");
    private static final Pattern REDIRECT_PK = Pattern.compile("(?:[?&]pkId=|\"billPkId\":\")(\\w+)");

    private static final long POOL_WAIT_MILLIS = 60_000;

    private static FormView lastView;

    public static void main(String[] args) {
        int code = run(args);
        if (code != 0) {
            System.exit(code);
        }
    }

    // The view the last form / list run opened (for tests).
    public static FormView lastView() {
        return lastView;
    }

    // Runs one command line; 0 when it went through, 1 on an uncaught exception (printed), 2 on bad usage.
    public static int run(String... args) {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        try {
            while (rest.size() >= 2 && "--data".equals(rest.get(0))) {
                EntityStore.load(new String(Files.readAllBytes(new File(rest.get(1)).toPath()), StandardCharsets.UTF_8));
                rest.remove(0);
                rest.remove(0);
            }
            if (rest.isEmpty()) {
                return usage("no KIND");
            }
            String kind = rest.remove(0);
            switch (kind) {
                case "form":
                case "list":
                    if (rest.size() < 2) {
                        return usage(kind + " needs FORMID and PLUGINs");
                    }
                    openAndPlay(kind, rest);
                    return 0;
                case "api":
                    if (rest.size() != 2) {
                        return usage("api CLASS JSON");
                    }
                    api(rest.get(0), rest.get(1));
                    return 0;
                case "task":
                    if (rest.size() != 2) {
                        return usage("task CLASS JSON");
                    }
                    task(rest.get(0), rest.get(1));
                    return 0;
                case "workflow":
                    if (rest.size() < 3 || rest.size() > 4) {
                        return usage("workflow CLASS BUSINESSKEY NODE [JSON]");
                    }
                    workflow(rest.get(0), rest.get(1), rest.get(2), rest.size() == 4 ? rest.get(3) : "{}");
                    return 0;
                case "report":
                    if (rest.size() != 2 && rest.size() != 4) {
                        return usage("report CLASS JSON [FORMID PLUGINS]");
                    }
                    report(rest);
                    return 0;
                case "gpt":
                    if (rest.size() < 3) {
                        return usage("gpt CLASS ACTION JSON [FORMID PLUGINS] [OPTION|STEP]...");
                    }
                    gpt(rest);
                    return 0;
                case "taskclick":
                    if (rest.size() != 2) {
                        return usage("taskclick CLASS JSON");
                    }
                    taskClick(rest.get(0), rest.get(1));
                    return 0;
                case "skill":
                    if (rest.size() != 4) {
                        return usage("skill CLASS SKILLNUM START END");
                    }
                    skill(rest.get(0), rest.get(1), rest.get(2), rest.get(3));
                    return 0;
                case "warn":
                    if (rest.size() != 3) {
                        return usage("warn DATASOURCE HANDLER JSON");
                    }
                    warn(rest.get(0), rest.get(1), rest.get(2));
                    return 0;
                default:
                    return usage("unknown KIND " + kind);
            }
        } catch (Throwable t) {
            Throwable cause = t;
            while (cause instanceof java.lang.reflect.InvocationTargetException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            HostLog.print("exception", cause.toString());
            cause.printStackTrace();
            return 1;
        } finally {
            awaitPools();
        }
    }

    // The platform's server keeps running after the user's steps: the work the product left in its pools is waited for
    // (at most POOL_WAIT_MILLIS) before the Host ends.
    private static void awaitPools() {
        try {
            if (!kd.bos.thread.ThreadLifeCycleManager.awaitIdle(POOL_WAIT_MILLIS)) {
                HostLog.print("pool", "work still running after " + POOL_WAIT_MILLIS / 1000 + " s");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static int usage(String why) {
        System.err.println("Host: " + why + "\nusage: kd.bos.host.Host [--data FILE.json]... "
                + "(form FORMID PLUGINS [OPTION|STEP]... | list ENTITY[:LISTFORMID] PLUGINS [OPTION|STEP]... "
                + "| api CLASS JSON | task CLASS JSON | report CLASS JSON [FORMID PLUGINS] | "
                + "gpt CLASS ACTION JSON [FORMID PLUGINS] [OPTION|STEP]... | taskclick CLASS JSON | skill CLASS SKILLNUM START END | "
                + "warn DATASOURCE HANDLER JSON | workflow CLASS BUSINESSKEY NODE [JSON])");
        return 2;
    }

    // ---- api, task ----

    @SuppressWarnings("unchecked")
    private static void api(String className, String json) throws ReflectiveOperationException {
        IBillWebApiPlugin api = (IBillWebApiPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        Map<String, Object> params = new HashMap<>((Map<String, Object>) JSON.parseObject(json));
        ApiResult r = api.doCustomService(params);
        HostLog.print("api", r == null ? "null" : JSON.toJSONString(r));
    }

    // The platform's skill runner asks a skill (ISkillRunnable) for its figures over a time span (yyyy-MM-dd HH:mm:ss).
    private static void skill(String className, String skillNum, String start, String end) throws Exception {
        kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable skill = (kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable)
                Class.forName(className).getDeclaredConstructor().newInstance();
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        kd.bos.ext.fi.fatvs.skilldata.SkillRunResult r = skill.pullData(new kd.bos.ext.fi.fatvs.skilldata.SkillRunContext(
                null, skillNum, format.parse(start), format.parse(end)));
        HostLog.print("skill", skillNum + " total=" + r.getTotalCount() + " fail=" + r.getFailCount() + " " + JSON.toJSONString(r.getData()));
    }

    // The GPT page calls an action: on the page of the form opened first (when one is given) for an IGPTFormAction.
    // Then it opens the page the returned url names (formId / billFormId, its pkId the custom parameter pkId) when
    // plugin:FORMID=Class gives that form's plug-ins, with the command's plugin: and control: options (and, no form
    // given first, its other options and steps).
    private static void gpt(List<String> rest) throws ReflectiveOperationException {
        Object plugin = Class.forName(rest.remove(0)).getDeclaredConstructor().newInstance();
        String action = rest.remove(0);
        Map<String, String> params = new HashMap<>();
        JSON.parseObject(rest.remove(0)).forEach((k, v) -> params.put(k, String.valueOf(v)));
        boolean formFirst = !rest.isEmpty() && !rest.get(0).contains(":");
        List<String> pageArgs = new ArrayList<>();
        for (String a : rest) {
            if (!formFirst || a.startsWith("plugin:") || a.startsWith("control:")) {
                pageArgs.add(a);
            }
        }
        String pageId = null;
        if (formFirst) {
            openAndPlay("form", rest);
            pageId = lastView.getPageId();
            lastView.getActionResult().clear(); // the page's actions so far went with their requests
        }
        Map<String, String> result = plugin instanceof IGPTFormAction
                ? ((IGPTFormAction) plugin).invokeAction(pageId, action, params)
                : ((IGPTAction) plugin).invokeAction(action, params);
        HostLog.print("gpt", action + " " + JSON.toJSONString(new TreeMap<>(result)));
        Matcher form = REDIRECT_FORM.matcher(String.valueOf(result.get("url")));
        Matcher pk = REDIRECT_PK.matcher(String.valueOf(result.get("url")));
        if (!form.find() || !pk.find()) {
            return;
        }
        for (String a : pageArgs) {
            if (a.startsWith("plugin:" + form.group(1) + "=")) {
                pageArgs.addAll(0, Arrays.asList(form.group(1), a.substring(a.indexOf('=') + 1),
                        "param:pkId=\"" + pk.group(1) + "\""));
                openAndPlay("form", pageArgs);
                return;
            }
        }
    }

    // The task center's progress form: the job ({"appId", "params", "status"}) given to the click plug-in with a main
    // page as its main view, then click.
    private static void taskClick(String className, String json) throws ReflectiveOperationException {
        AbstractTaskClick click = (AbstractTaskClick) Class.forName(className).getDeclaredConstructor().newInstance();
        SessionManager.getCurrent().clear();
        JSONObject spec = JSON.parseObject(json);
        JobInfo job = new JobInfo();
        job.setAppId(spec.getString("appId"));
        if (spec.containsKey("params")) {
            // the job's parameters as the platform keeps them: whole numbers are Longs
            spec.getJSONObject("params").forEach((k, v) -> job.getParams().put(k, whole(v)));
        }
        TaskInfo taskInfo = new TaskInfo(String.valueOf(EntityStore.nextId()));
        taskInfo.setStatus(spec.getString("status"));
        FormShowParameter main = new FormShowParameter();
        main.setFormId("bos_portal_main");
        lastView = new FormView(main);
        click.setJobFormInfo(new JobFormInfo(job));
        click.setTaskInfo(taskInfo);
        click.setMainView(lastView);
        click.click(new ClickEventArgs(click));
    }

    @SuppressWarnings("unchecked")
    private static void task(String className, String json) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        Map<String, Object> params = new HashMap<>((Map<String, Object>) JSON.parseObject(json));
        task.execute(RequestContext.get(), params);
        HostLog.print("task", className + " done");
    }

    // The engine reaching a node of a bill's process: the node's plug-in is notified with the bill's key, the node and the
    // plug-in's parameters set on that node.
    @SuppressWarnings("unchecked")
    private static void workflow(String className, String businessKey, String node, String json) throws Exception {
        IWorkflowPlugin plugin = (IWorkflowPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        Map<String, Object> params = new HashMap<>((Map<String, Object>) JSON.parseObject(json));
        FlowElement element = new FlowElement(node);
        plugin.notify(new AgentExecution() {
            public String getBusinessKey() {
                return businessKey;
            }

            public FlowElement getCurrentFlowElement() {
                return element;
            }

            public Map<String, Object> getCurrentWFPluginParams() {
                return params;
            }
        });
        HostLog.print("workflow", className + " notified at " + node);
    }

    // As the platform's report list does: the query parameter set, the columns asked for, then the query; each row
    // printed. Filter values: "@ENTITY:ID" the stored row, a list of them a collection of rows, else the JSON value.
    // With a page given, it is opened first with its plug-ins and the query runs under it (beforeQuery, afterQuery).
    private static void report(List<String> rest) throws Throwable {
        AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(rest.get(0))
                .getDeclaredConstructor().newInstance();
        JSONObject spec = JSON.parseObject(rest.get(1), Feature.OrderedField);
        List<AbstractReportFormPlugin> page = new ArrayList<>();
        if (rest.size() == 4) {
            openAndPlay("form", new ArrayList<>(rest.subList(2, 4)));
            lastView.renewPlugins();
            lastView.getPlugins().stream().filter(AbstractReportFormPlugin.class::isInstance)
                    .forEach(p -> page.add((AbstractReportFormPlugin) p));
        }
        ReportQueryParam param = new ReportQueryParam();
        JSONObject filter = spec.getJSONObject("filter");
        for (String key : filter == null ? new ArrayList<String>() : filter.keySet()) {
            param.getFilter().getFilterItems().add(new FilterItemInfo(key, filterValue(filter.get(key)), "="));
        }
        JSONArray head = spec.getJSONArray("headfilter");
        for (int i = 0; head != null && i < head.size(); i++) {
            JSONObject item = head.getJSONObject(i);
            param.getFilter().getTableHeadFilterItems().add(new FilterItemInfo(item.getString("field"),
                    filterValue(item.get("value")), item.getString("compare")));
        }
        param.setSortInfo(spec.getString("sort"));
        if (spec.containsKey("custom")) {
            // the report page hands its custom parameters over as Java objects: a whole number a Long, a list a HashSet
            spec.getJSONObject("custom").forEach((k, v) -> param.getCustomParam().put(k, customValue(v)));
        }
        plugin.setQueryParam(param);
        List<AbstractReportColumn> columns = new ArrayList<>();
        JSONObject captions = spec.getJSONObject("columns");
        for (String key : captions == null ? new ArrayList<String>() : captions.keySet()) {
            columns.add(new ReportColumn(key, new LocaleString(captions.getString(key))));
        }
        for (AbstractReportColumn c : plugin.getColumns(columns)) {
            HostLog.print("report", "column " + (c instanceof ReportColumn ? ((ReportColumn) c).getFieldKey() + " " : "")
                    + c.getCaption());
        }
        page.forEach(p -> p.beforeQuery(param));
        DataSet rows = plugin.query(param, null);
        page.forEach(p -> p.afterQuery(param));
        int count = 0;
        for (Row row : rows) {
            StringBuilder line = new StringBuilder();
            for (String field : rows.getRowMeta().getFieldNames()) {
                line.append(line.length() == 0 ? "" : ", ").append(field).append('=').append(row.get(field));
            }
            HostLog.print("report", line.toString());
            count++;
        }
        HostLog.print("report", count + " rows");
    }

    private static Object customValue(Object v) {
        if (v instanceof JSONArray) {
            HashSet<Object> set = new HashSet<>();
            ((JSONArray) v).forEach(e -> set.add(customValue(e)));
            return set;
        }
        return whole(v);
    }

    private static Object filterValue(Object v) {
        if (v instanceof String && ((String) v).startsWith("@")) {
            return value((String) v);
        }
        if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && filterValue(((JSONArray) v).get(0)) instanceof DynamicObject) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object o : (JSONArray) v) {
                rows.add((DynamicObject) filterValue(o));
            }
            return rows;
        }
        return whole(v);
    }

    // A whole number of a JSON text (an Integer) as the platform holds it: a Long.
    private static Object whole(Object v) {
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }

    // As the platform's early-warning engine runs a schedule: the data source's filter columns and message field trees,
    // buildFilter on the schedule's filter grid, getData; then the message handler builds the messages (one per row, or
    // one for all when merged) and picks the messenger account. Each result is printed.
    private static void warn(String sourceName, String handlerName, String json) throws ReflectiveOperationException {
        IEarlyWarnDataSource source = (IEarlyWarnDataSource) Class.forName(sourceName).getDeclaredConstructor().newInstance();
        JSONObject spec = JSON.parseObject(json, Feature.OrderedField);
        String entity = spec.getString("entity");
        WarnSchedule schedule = new WarnSchedule();
        schedule.setName(new LocaleString(spec.getString("name")));
        schedule.setMessageConfig(new WarnMessageConfig());
        schedule.getMessageConfig().setMergeSendMessage(spec.getBooleanValue("merge"));
        schedule.setWarnCondition(new WarnCondition());
        if (spec.containsKey("formula")) {
            schedule.getWarnCondition().setFormulaCondition(new FormulaCondition(spec.getString("formula")));
        }
        EarlyWarnContext context = new EarlyWarnContext(spec.getLong("logid"), schedule);
        FilterCondition condition = new FilterCondition();
        JSONArray rows = spec.getJSONArray("filter");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            condition.getFilterRow().add(new SimpleFilterRow(row.getString("field"), row.getString("compare"),
                    filterValue(row.get("value"))));
        }
        HostLog.print("warn", "filter columns " + JSON.toJSONString(source.getCommonFilterColumns(entity)));
        HostLog.print("warn", "single message fields " + JSON.toJSONString(source.getSingleMessageFieldTree(entity)));
        HostLog.print("warn", "merge message fields " + JSON.toJSONString(source.getMergeMessageFieldTree(entity)));
        List<QFilter> filters = source.buildFilter(entity, condition, context);
        HostLog.print("warn", "filters " + filters);
        DynamicObjectCollection data = source.getData(entity, filters, context);
        HostLog.print("warn", (data == null ? 0 : data.size()) + " rows");
        if ("-".equals(handlerName)) {
            return;
        }
        IEarlyWarnMessageHandler handler = (IEarlyWarnMessageHandler) Class.forName(handlerName)
                .getDeclaredConstructor().newInstance();
        List<EarlyWarnMessageInfo> messages = new ArrayList<>();
        if (schedule.getMessageConfig().isMergeSendMessage()) {
            context.setWarnDataList(data == null ? new ArrayList<>() : new ArrayList<>(data));
            messages.add(handler.mergeMessageBuilder(context));
        } else {
            for (DynamicObject row : data == null ? new DynamicObjectCollection() : data) {
                messages.add(handler.singleMessageBuilder(row, context));
            }
        }
        for (EarlyWarnMessageInfo m : messages) {
            HostLog.print("warn", "message " + m.getContentUrl() + " mobile " + m.getMobContentUrl());
        }
        List<YzjPublicNumberInfo> accounts = new ArrayList<>();
        JSONArray numbers = spec.getJSONArray("pubnumbers");
        for (int i = 0; numbers != null && i < numbers.size(); i++) {
            accounts.add(new YzjPublicNumberInfo(numbers.getString(i)));
        }
        YzjPublicNumberInfo account = handler.getYZJMessagePublicNumber(accounts);
        HostLog.print("warn", "account " + (account == null ? null : account.getPubNumber()));
    }

    // ---- form, list ----

    private static void openAndPlay(String kind, List<String> rest) throws ReflectiveOperationException {
        SessionManager.getCurrent().clear();
        FormView.declareFormPlugins(null, null);
        String formId = rest.remove(0);
        String pluginNames = rest.remove(0);
        FormShowParameter p;
        if ("list".equals(kind)) {
            ListShowParameter lp = new ListShowParameter();
            String[] ids = formId.split(":", 2);
            lp.setBillFormId(ids[0]);
            if (ids.length > 1) {
                lp.setFormId(ids[1]);
            }
            p = lp;
        } else {
            p = hasOption(rest, "pk:") ? new BillShowParameter() : new FormShowParameter();
            p.setFormId(formId);
        }
        List<String> steps = new ArrayList<>();
        Map<String, String> controls = new HashMap<>();
        Map<String, String> operations = new HashMap<>();
        List<String> filterColumns = new ArrayList<>();
        List<FormView> parents = new ArrayList<>();
        for (String a : rest) {
            if (a.startsWith("param:")) {
                String[] kv = keyValue(a.substring(6));
                p.setCustomParam(kv[0], value(kv[1]));
            } else if (a.startsWith("app:")) {
                // opened from the app's home page: the form's app, and the home page its parent view
                FormShowParameter home = new FormShowParameter();
                home.setFormId("bos_apphome");
                home.setAppId(a.substring(4));
                p.setAppId(home.getAppId());
                p.setParentPageId(new FormView(home).getPageId());
            } else if (a.startsWith("parent:")) {
                // opened from a form of that id, which becomes its parent view (repeated: each the parent of the next)
                FormShowParameter parent = new FormShowParameter();
                parent.setFormId(a.substring(7));
                parent.setParentPageId(p.getParentPageId());
                parents.add(new FormView(parent));
                p.setParentPageId(parent.getPageId());
            } else if (a.startsWith("parentpk:")) {
                // the parent view (parent:FORMID, given before) shows that stored row, as pk: does
                FormView parent = parents.get(parents.size() - 1);
                ((AbstractFormDataModel) parent.getModel()).setDataEntity(
                        EntityStore.copy(EntityStore.find(parent.getEntityId(), value(a.substring(9)))));
            } else if (a.startsWith("parentparam:")) {
                // a custom parameter of the parent view (parent:FORMID, given before)
                String[] kv = keyValue(a.substring(12));
                parents.get(parents.size() - 1).getFormShowParameter().setCustomParam(kv[0], value(kv[1]));
            } else if (a.startsWith("parentcache:")) {
                // a value the parent view (parent:FORMID, given before) keeps in its page cache
                String[] kv = keyValue(a.substring(12));
                SessionManager.getCurrent().getView(p.getParentPageId()).getPageCache().put(kv[0], kv[1]);
            } else if (a.startsWith("pk:")) {
                ((BillShowParameter) p).setPkId(value(a.substring(3)));
                p.setStatus(OperationStatus.EDIT);
            } else if (a.startsWith("status:")) {
                p.setStatus(OperationStatus.valueOf(a.substring(7)));
            } else if (a.startsWith("control:")) {
                String[] kv = keyValue(a.substring(8));
                controls.put(kv[0], kv[1]);
            } else if (a.startsWith("operation:")) {
                String[] kv = keyValue(a.substring(10));
                operations.put(kv[0], kv[1]);
            } else if (a.startsWith("plugin:")) {
                String[] kv = keyValue(a.substring(7));
                FormView.declareFormPlugins(kv[0], Arrays.asList(kv[1].split(",")));
            } else if (a.startsWith("mustinput:")) {
                FormView.declareMustInput(a.substring(10));
            } else if (a.startsWith("default:")) {
                String[] kv = keyValue(a.substring(8));
                FormView.declareDefault(kv[0], value(kv[1]));
            } else if (a.startsWith("filtercolumn:")) {
                filterColumns.add(a.substring(13));
            } else {
                steps.add(a);
            }
        }
        for (FormView parent : parents) {
            // a parent whose form plugin:FORMID=Class names opens with those plug-ins, as the user had it open
            parent.openWithFormPlugins();
        }
        FormView view = "list".equals(kind) ? new ListView((ListShowParameter) p) : new FormView(p);
        lastView = view;
        for (String s : steps) {
            impliedControl(view, s);
        }
        for (Map.Entry<String, String> e : controls.entrySet()) {
            view.declareControl(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : operations.entrySet()) {
            view.declareOperation(e.getKey(), e.getValue());
        }
        for (String c : filterColumns) {
            ((ListView) view).declareFilterColumn(c);
        }
        if (!"-".equals(pluginNames)) {
            for (String name : pluginNames.split(",")) {
                view.addPlugin((IFormPlugin) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                FormMetadataCache.getFormConfig(p.getFormId()).getPlugins().add(new Plugin(name.trim()));
            }
        }
        if (!view.open()) {
            return;
        }
        FormView target = view;
        for (String s : steps) {
            HostLog.print("step", s);
            if (s.startsWith("view:")) {
                // the following steps act on the open form last shown with that form id (view: alone: the opened form)
                target = s.length() == 5 ? view : shownView(view, s.substring(5));
                continue;
            }
            target.renewPlugins();
            step(target, s);
        }
    }

    private static FormView shownView(FormView view, String formId) {
        FormView found = null;
        for (FormView v : view.getShownViews()) {
            if (formId.equals(v.getFormId())) {
                found = v;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no form " + formId + " was shown");
        }
        return found;
    }

    private static boolean hasOption(List<String> args, String prefix) {
        for (String a : args) {
            if (a.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // The control type a step implies for its key (a control:KEY=Class option overrides it).
    private static void impliedControl(FormView view, String step) {
        int colon = step.indexOf(':');
        if (colon < 0) {
            return;
        }
        String name = step.substring(0, colon);
        String arg = step.substring(colon + 1);
        String key = arg.split("=", 2)[0];
        Matcher m = ENTRY_FIELD.matcher(key);
        if (m.matches()) {
            key = m.group(3);
        }
        boolean list = view instanceof ListView && ListView.LIST_KEY.equals(key);
        switch (name) {
            case "f7": view.declareControl(key, "BasedataEdit"); break;
            case "row": if (!list) { view.declareControl(key, "EntryGrid"); } break;
            case "node":
            case "expand":
            case "check": view.declareControl(key, "TreeView"); break;
            case "search": view.declareControl(key, "Search"); break;
            case "upload": view.declareControl(key, "AttachmentPanel"); break;
            case "custom": view.declareControl(key, "CustomControl"); break;
            case "link":
                if (key.contains(".")) {
                    view.declareControl(key.substring(0, key.indexOf('.')), "EntryGrid");
                }
                break;
            default:
        }
    }

    static void step(FormView view, String step) {
        if ("close".equals(step)) {
            view.close();
            return;
        }
        int colon = step.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("bad step " + step);
        }
        String name = step.substring(0, colon);
        String arg = step.substring(colon + 1);
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        switch (name) {
            case "set": {
                String[] kv = keyValue(arg);
                Matcher m = ENTRY_FIELD.matcher(kv[0]);
                if (m.matches()) {
                    int row = Integer.parseInt(m.group(2));
                    if (row == model.getEntryRowCount(m.group(1))) {
                        model.createNewEntryRow(m.group(1));
                    }
                    model.setEntryValue(m.group(1), m.group(3), value(kv[1]), row);
                } else {
                    model.setValue(kv[0], value(kv[1]));
                }
                break;
            }
            case "click":
                view.getControl(arg).fireClick();
                break;
            case "item":
                view.fireItemClick(arg);
                break;
            case "op": {
                String[] kv = arg.split("=", 2);
                if (kv.length > 1) {
                    view.declareOperation(kv[0], kv[1]);
                }
                view.invokeOperation(kv[0]);
                break;
            }
            case "f7": {
                Matcher m = ENTRY_FIELD.matcher(arg);
                if (m.matches()) {
                    model.setEntryCurrentRowIndex(m.group(1), Integer.parseInt(m.group(2)));
                    ((BasedataEdit) view.getControl(m.group(3))).fireF7Select(Integer.parseInt(m.group(2)));
                } else {
                    ((BasedataEdit) view.getControl(arg)).fireF7Select(-1);
                }
                break;
            }
            case "row": {
                String[] kv = keyValue(arg);
                int row = Integer.parseInt(kv[1]);
                if (view.getControl(kv[0]) instanceof BillList) {
                    ((BillList) view.getControl(kv[0])).fireRowClick(row);
                } else {
                    model.setEntryCurrentRowIndex(kv[0], row);
                    ((EntryGrid) view.getControl(kv[0])).fireRowClick(row);
                }
                break;
            }
            case "cell": {
                Matcher m = ENTRY_FIELD.matcher(arg);
                if (!m.matches()) {
                    throw new IllegalArgumentException("write cell:ENTRY[ROW].KEY");
                }
                model.setEntryCurrentRowIndex(m.group(1), Integer.parseInt(m.group(2)));
                ((EntryGrid) view.getControl(m.group(1))).fireCellClick(Integer.parseInt(m.group(2)), m.group(3));
                break;
            }
            case "node": {
                String[] kv = keyValue(arg);
                if (view.getControl(kv[0]) instanceof MobileTreeList) {
                    ((MobileTreeList) view.getControl(kv[0])).fireNodeLoad(kv[1]);
                } else {
                    ((TreeView) view.getControl(kv[0])).fireNodeClick(kv[1]);
                }
                break;
            }
            case "expand": {
                String[] kv = keyValue(arg);
                ((TreeView) view.getControl(kv[0])).fireNodeExpand(kv[1]);
                break;
            }
            case "check": {
                String[] kv = keyValue(arg);
                ((TreeView) view.getControl(kv[0])).fireNodeCheck(kv[1], true);
                break;
            }
            case "link": {
                String[] kv = keyValue(arg);
                int row = Integer.parseInt(kv[1]);
                int dot = kv[0].indexOf('.');
                if (dot > 0) {
                    ((EntryGrid) view.getControl(kv[0].substring(0, dot))).fireHyperLinkClick(kv[0].substring(dot + 1), row);
                } else if (view instanceof ListView) {
                    ((ListView) view).fireHyperLinkClick(kv[0], row);
                } else {
                    throw new IllegalArgumentException("link:KEY=ROW is for a list; on a form write link:ENTRY.KEY=ROW");
                }
                break;
            }
            case "search": {
                String[] kv = keyValue(arg);
                ((Search) view.getControl(kv[0])).fireSearch(kv[1]);
                break;
            }
            case "upload": {
                String[] kv = keyValue(arg);
                ((AttachmentPanel) view.getControl(kv[0])).fireUpload(kv[1]);
                break;
            }
            case "custom": {
                String[] kv = keyValue(arg);
                String[] ea = kv[1].split(":", 2);
                view.fireCustomEvent(kv[0], ea[0], ea.length > 1 ? ea[1] : "");
                break;
            }
            case "closed": {
                String[] kv = keyValue(arg);
                view.fireClosedCallBack(kv[0], returnData(view, kv[0], kv[1]));
                break;
            }
            case "filter": {
                String[] kv = keyValue(arg);
                ((ListView) view).fireFilterSearch(kv[0], value(kv[1]));
                break;
            }
            case "confirm": {
                String[] kv = keyValue(arg);
                view.answerConfirm(kv[0], MessageBoxResult.valueOf(kv[1]));
                break;
            }
            case "remove": {
                String[] kv = arg.split("=", 2);
                ((F7SelectedList) view.getControl(kv[0])).fireRemove(kv.length > 1 ? kv[1] : null);
                break;
            }
            case "selectall":
                ((BillList) view.getControl(arg)).fireSelectAll();
                break;
            case "clearselection":
                ((BillList) view.getControl(arg)).fireClearSelection();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    // What a closed form returns: a list of objects its rows (see below); for a list (an F7) the ids given become its
    // selected rows; else the JSON value.
    // The product's member F7 (a list shown with the custom parameter f7Parameter) returns, for each member picked,
    // its data as the member tree gives it: memberid, number, name, pid (its parent's id) and the F7's viewid.
    private static Object returnData(FormView view, String actionId, String json) {
        Object data = value(json);
        FormView child = view.shownWith(actionId);
        if (data instanceof JSONArray && !((JSONArray) data).isEmpty()
                && ((JSONArray) data).stream().allMatch(o -> o instanceof JSONObject)) {
            // a form that returns rows (the product's member range F7): a DynamicObjectCollection of rows with the
            // fields the objects give, their values as filter values are
            DynamicObjectCollection rows = new DynamicObjectCollection(
                    new DynamicObjectType(child == null ? actionId : child.getFormId()), null);
            for (Object o : (JSONArray) data) {
                DynamicObject row = rows.addNew();
                ((JSONObject) o).forEach((k, v) -> row.set(k, filterValue(v)));
            }
            return rows;
        }
        if (!(child instanceof ListView) || data == null || data instanceof Map) {
            return data;
        }
        String entity = ((ListView) child).getBillFormId();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : data instanceof Collection ? (Collection<?>) data : Arrays.asList(data)) {
            Object pk = id instanceof Integer ? Long.valueOf((Integer) id) : id;
            ListSelectedRow r = new ListSelectedRow(pk);
            DynamicObject stored = EntityStore.find(entity, pk);
            if (stored != null) {
                r.setNumber(stored.getString("number"));
                r.setName(stored.getString("name"));
                r.getDataMap().putAll(stored.values());
                if (child.getFormShowParameter().getCustomParam("f7Parameter") != null) {
                    r.getDataMap().put("memberid", stored.getPkValue());
                    r.getDataMap().put("number", r.getNumber());
                    r.getDataMap().put("name", r.getName());
                    Object pid = stored.get("parent_id");
                    r.getDataMap().put("pid", pid == null ? 0L : pid);
                    r.getDataMap().put("viewid", child.getFormShowParameter().getCustomParam("viewId"));
                }
            }
            rows.add(r);
        }
        return rows;
    }

    private static String[] keyValue(String s) {
        String[] kv = s.split("=", 2);
        if (kv.length < 2) {
            throw new IllegalArgumentException("expected KEY=VALUE: " + s);
        }
        return kv;
    }

    // A value written on the command line (see the class comment).
    static Object value(String s) {
        if ("null".equals(s)) {
            return null;
        }
        if ("true".equals(s) || "false".equals(s)) {
            return Boolean.valueOf(s);
        }
        if (LONG.matcher(s).matches()) {
            return Long.valueOf(s);
        }
        if (DECIMAL.matcher(s).matches()) {
            return new BigDecimal(s);
        }
        if (s.startsWith("@") && s.indexOf(':') > 1) {
            String entity = s.substring(1, s.indexOf(':'));
            Object id = value(s.substring(s.indexOf(':') + 1));
            DynamicObject row = EntityStore.find(entity, id);
            if (row == null) {
                throw new IllegalArgumentException("no stored " + entity + " row with id " + id);
            }
            return EntityStore.copy(row);
        }
        if (s.startsWith("[") || s.startsWith("{") || s.startsWith("\"") && s.endsWith("\"") && s.length() > 1) {
            Object json = JSON.parse(s);
            return json instanceof JSONObject && ((JSONObject) json).containsKey("@class") ? EntityStore.serialized((JSONObject) json) : json;
        }
        return s;
    }
}
