// Stand-in for the Cosmic platform's kd.bos.mvc.form.FormView: an open form. It holds the plug-ins, the data model,
// the page cache and the controls, fires the platform's events at the plug-ins, and remembers and prints (HostLog)
// what the user would see: messages, notifications, confirmations, forms shown, visibility and locks, data returned,
// closing.
//
// Controls are made on demand by key (no-arg constructor, setKey, setView) as the first of these says:
// 1. the type declared for the key (declareControl: the Host's control:KEY=Class, or what its steps imply);
// 2. the type the first use implies (addClickListeners: Button; addF7SelectListener: BasedataEdit; a list's
//    "billlistap": BillList);
// 3. else a plain kd.bos.form.control.Control.
// A key declared a TextEdit is a plain text field of the form's data (its "name" too, else multi-language).
// A key declared IntegerEdit is an integer field (whole numbers set on it are Integers).
// A key declared BasedataEdit:ENTITY is a reference field of the form's data to that entity (an id set becomes its row).
// ENTRY.KEY declared so is such a field of that entry's rows.
// A class is named by its simple name (looked up in kd.bos.form.control, form.field, form.container, kd.bos.list,
// kd.bos.ext.form.control) or its full name.
//
// Forms shown by a plug-in (showForm) get a view of their own (getView(pageId) finds it) without plug-ins: the Host
// opens a form with its plug-ins only when asked to.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.HostLog;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.store.EntityStore;

public class FormView implements IFormView {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.list.", "kd.bos.ext.form.control."};

    private final FormShowParameter parameter;
    private final FormViewPluginProxy plugins = new FormViewPluginProxy();
    private final AbstractFormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Control> indexed = new HashMap<>();
    private final Set<String> pluginMade = new LinkedHashSet<>();
    private final Map<String, String> controlTypes = new HashMap<>();
    private final Map<String, List<IFormPlugin>> itemListeners = new HashMap<>();
    private final Map<String, ConfirmCallBackListener> confirmations = new LinkedHashMap<>();
    private final List<FormView> shownViews = new ArrayList<>();
    private final Map<String, String> operationTypes = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<Object> actions = new ArrayList<>();
    /** the control types declared on this view, as declared (BasedataEdit:ENTITY included) */
    private final Map<String, String> declared = new LinkedHashMap<>();
    /**
     * Plug-ins of forms that plug-ins show (what the form metadata names; the Host's plugin:FORMID=Class option): such
     * a form opens with them in the platform's order, with the controls declared on the view that showed it.
     */
    private static final Map<String, List<String>> FORM_PLUGINS = new HashMap<>();
    /**
     * The field metadata of the run's forms (the Host's mustinput:KEY and default:KEY=VALUE): the fields required on
     * each form of the run (opened or shown), and the values its new data starts with.
     */
    private static final Set<String> MUST_INPUT = new LinkedHashSet<>();
    private static final Map<String, Object> DEFAULTS = new LinkedHashMap<>();
    private FormView parent;
    private Object returnData;
    private boolean closed;

    public FormView() {
        this(new FormShowParameter());
    }

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId(SessionManager.newPageId());
        }
        this.model = new FormDataModel(getEntityId() == null ? "" : getEntityId(), this);
        SessionManager.getCurrent().register(this);
        // the form's metadata (EntityStore.metadata): its controls' types by key, as control:
        JSONObject form = EntityStore.metadata("forms").getJSONObject(getFormId());
        for (String key : form == null ? new ArrayList<String>() : form.keySet()) {
            declareControl(key, form.getString(key));
        }
    }

    // ---- plug-ins and the open sequence ----

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.getPlugIns().add(plugin);
    }

    // The platform makes the form's plug-ins anew for each request (each user step): new instances given the view,
    // initialize, registerListener; the listeners the old ones registered go with them.
    public void renewPlugins() {
        for (Control c : controls.values()) {
            c.clearListeners();
        }
        // a control a plug-in made (onGetControl) is asked of the new plug-ins again
        controls.keySet().removeAll(pluginMade);
        pluginMade.clear();
        itemListeners.clear();
        List<IFormPlugin> old = new ArrayList<>(plugins.getPlugIns());
        plugins.getPlugIns().clear();
        for (IFormPlugin p : old) {
            addPlugin(newPlugin(p.getClass().getName()));
        }
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
    }

    // A new instance of a plug-in class, made by its no-arg constructor as the platform makes them.
    private static IFormPlugin newPlugin(String className) {
        try {
            return (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // A callback's plug-in as it is now: the current instance of its class on this view, else itself.
    private Object current(Object plugin) {
        IFormPlugin p = plugin == null ? null : plugins.getPlugin(plugin.getClass().getName());
        return p != null ? p : plugin;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins.getPlugIns();
    }

    protected void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins.getPlugIns())) {
            event.accept(p);
        }
    }

    // Opens the form the platform's way; false when a plug-in cancelled the opening.
    public boolean open() {
        HostLog.print("open", parameter.describe() + " page=" + getPageId());
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            HostLog.print("cancelled", "open " + getFormId() + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            closed = true;
            return false;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        fire(p -> p.loadCustomControlMetas(metas));
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(model.getDataEntityType());
        fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            model.setDataEntity(new DynamicObject(typeArgs.getNewEntityType()));
        }
        createData();
        fire(p -> p.beforeBindData(new EventObject(this)));
        bindData();
        fire(p -> p.afterBindData(new EventObject(this)));
        return true;
    }

    // A bill opened with the id of a stored row loads it; any other form makes new data.
    private void createData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject stored = EntityStore.isEmptyId(pk) ? null : EntityStore.find(getEntityId(), pk);
        if (stored != null) {
            model.setDataEntity(EntityStore.copy(stored));
            applyFieldMetadata(false);
            LoadDataEventArgs load = new LoadDataEventArgs(this, model.getDataEntity());
            fire(p -> p.loadData(load));
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            BizDataEventArgs create = new BizDataEventArgs(this);
            fire(p -> p.createNewData(create));
            if (create.getDataEntity() != null) {
                model.setDataEntity(create.getDataEntity());
            }
            applyFieldMetadata(create.getDataEntity() == null);
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
    }

    // Binding the data to the controls: a list queries its rows here; an entry grid is shown with its first page.
    protected void bindData() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof EntryGrid) {
                ((EntryGrid) c).bindData();
            }
        }
    }

    // ---- identity ----

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        if (parent == null && parameter.getParentPageId() != null) {
            return SessionManager.getCurrent().getView(parameter.getParentPageId());
        }
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    // The main page is the first view of the chain of parents.
    @Override
    public IFormView getMainView() {
        IFormView v = this;
        while (v.getParentView() != null) {
            v = v.getParentView();
        }
        return v;
    }

    public boolean isDestory() {
        return closed;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IDataModel.class) {
            return (T) model;
        }
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == FormViewPluginProxy.class) {
            return (T) plugins;
        }
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void addAction(String action, Object arg) {
                    FormView.this.addAction(action, arg);
                }

                @Override
                public void preInvokeControlMethod(String key, String methodName, Object... args) {
                    FormView.this.addAction("InvokeControlMethod", key + "." + methodName + Arrays.deepToString(args));
                }

                @Override
                public void setFieldProperty(String key, String property, Object value) {
                    Map<String, Object> p = new LinkedHashMap<>();
                    p.put("k", key);
                    p.put(property, value);
                    keepAction("setFieldProperty", p);
                }
            };
        }
        return null;
    }

    private void addAction(String action, Object arg) {
        keepAction(action, arg);
        HostLog.print("client", action + " " + arg);
    }

    private void keepAction(String action, Object arg) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("a", action);
        a.put("p", arg);
        actions.add(a);
    }

    @Override
    public List<Object> getActionResult() {
        return actions;
    }

    // ---- controls ----

    // (null: a new run, the forms' plug-ins and field metadata forgotten)
    public static void declareFormPlugins(String formId, List<String> classNames) {
        if (classNames == null) {
            FORM_PLUGINS.clear();
            MUST_INPUT.clear();
            DEFAULTS.clear();
        } else {
            FORM_PLUGINS.put(formId, classNames);
        }
    }

    public static void declareMustInput(String key) {
        MUST_INPUT.add(key);
    }

    public static void declareDefault(String key, Object value) {
        DEFAULTS.put(key, value);
    }

    // The run's field metadata on this form's data: the required fields marked so (one the data does not know yet
    // made), and new data given the default values.
    private void applyFieldMetadata(boolean newData) {
        DynamicObject data = model.getDataEntity();
        for (String key : MUST_INPUT) {
            if (data.getDataEntityType().getProperties().get(key) == null) {
                data.getDataEntityType().addProperty(new FieldProp(key, Object.class));
            }
            if (data.getDataEntityType().getProperties().get(key) instanceof IFieldHandle) {
                ((IFieldHandle) data.getDataEntityType().getProperties().get(key)).setMustInput(true);
            }
        }
        if (newData) {
            // a plain loop: a lambda linked here would shift the identity hash codes that plug-ins' hash sets order by
            for (Map.Entry<String, Object> d : DEFAULTS.entrySet()) {
                data.set(d.getKey(), d.getValue());
            }
        }
    }

    public void declareControl(String key, String type) {
        declared.put(key, type);
        int dot = key.indexOf('.');
        String entry = dot > 0 ? key.substring(0, dot) : null;
        if (entry != null && type.indexOf(':') < 0 && !"ComboEdit".equals(type)) {
            // ENTRY.KEY=Class: a field of that entry's rows, read without a row from the entry's current row
            model.declareEntryField(entry, key.substring(dot + 1));
            return;
        }
        key = key.substring(dot + 1);
        int colon = type.indexOf(':');
        if (colon > 0) {
            // BasedataEdit:ENTITY, a reference field of the form's data: an id set on it becomes that entity's row
            // (ENTRY.KEY: a field of that entry's rows)
            // (MulBasedataEdit:ENTITY: a multi-select reference field, set from a list of ids)
            DynamicProperty prop;
            if (type.startsWith("MulBasedataEdit")) {
                prop = new MulBasedataProp();
                ((MulBasedataProp) prop).setBaseEntityId(type.substring(colon + 1));
            } else {
                prop = new BasedataProp();
                ((BasedataProp) prop).setBaseEntityId(type.substring(colon + 1));
            }
            prop.setName(key);
            fieldsOf(entry).addProperty(prop);
            type = type.substring(0, colon);
        } else if ("ComboEdit".equals(type)) {
            // a combo field of the form's data (ENTRY.KEY: of that entry's rows, read without a row from the entry's
            // current row), its value the text of the item picked
            ComboProp prop = new ComboProp();
            prop.setName(key);
            fieldsOf(entry).addProperty(prop);
            if (entry != null) {
                model.declareEntryField(entry, key);
            }
        }
        controlTypes.put(key, type);
        controlTypes.put(key.toLowerCase(), type);
        if ("IntegerEdit".equals(type)) {
            // an integer field on the form: whole numbers set on it are Integers
            IntegerProp prop = new IntegerProp();
            prop.setName(key);
            model.getDataEntity().getDataEntityType().addProperty(prop);
        }
        if ("MuliLangTextEdit".equals(type)) {
            model.getDataEntity().getDataEntityType().learn(key, new kd.bos.dataentity.entity.OrmLocaleValue());
        }
        IDataEntityProperty known = model.getDataEntity().getDataEntityType().getProperties().get(key);
        if ("TextEdit".equals(type) && (known == null || known.getPropertyType() == String.class
                || ILocaleString.class.isAssignableFrom(known.getPropertyType()))) {
            // a plain text field on the form (not multi-language, even when named "name" or known so from stored rows)
            TextProp prop = new TextProp();
            prop.setName(key);
            model.getDataEntity().getDataEntityType().addProperty(prop);
        } else if ("CheckBoxEdit".equals(type)) {
            // a check box on the form: false until set
            model.getDataEntity().set(key, Boolean.FALSE);
        }
    }

    // The fields of the form's data, or (an entry given) of that entry's rows.
    private DynamicObjectType fieldsOf(String entry) {
        return entry == null ? model.getDataEntity().getDataEntityType()
                : model.getDataEntity().getDynamicObjectCollection(entry).getDynamicObjectType();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controlFor(key, null);
    }

    // The control of a key, made on first ask with the declared type, else defaultType, else Control.
    public Control controlFor(String key, String defaultType) {
        // the platform's control keys are lower case: a key asked in another case finds the same control
        key = key == null ? null : key.toLowerCase();
        Control c = controls.get(key);
        if (c != null) {
            return c;
        }
        String type = controlTypes.containsKey(key) ? controlTypes.get(key) : defaultType;
        c = indexed.containsKey(key) ? indexed.get(key) : newControl(type == null ? "Control" : type);
        c.setKey(key);
        c.setView(this);
        OnGetControlArgs args = new OnGetControlArgs(this, key, c);
        fire(p -> p.onGetControl(args));
        if (args.getControl() != null && args.getControl() != c) {
            c = args.getControl();
            pluginMade.add(key);
        }
        controls.put(key, c);
        return c;
    }

    private static Control newControl(String type) {
        List<String> names = new ArrayList<>();
        if (type.contains(".")) {
            names.add(type);
        } else {
            for (String p : CONTROL_PACKAGES) {
                names.add(p + type);
            }
        }
        for (String name : names) {
            try {
                return (Control) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make control " + name, e);
            }
        }
        throw new IllegalArgumentException("no control class " + type);
    }

    // Controls built at run time (e.g. a container's new items) join the form's index: asked for by key, they are
    // given out (after onGetControl) like the others.
    @Override
    public void createControlIndex(List<Control> items) {
        for (Control c : items) {
            if (c.getKey() != null) {
                c.setView(this);
                controls.remove(c.getKey().toLowerCase());
                indexed.put(c.getKey().toLowerCase(), c);
            }
            if (c instanceof Container) {
                createControlIndex(((Container) c).getItems());
            }
        }
    }

    public void addItemClickListener(String key, IFormPlugin plugin) {
        List<IFormPlugin> list = itemListeners.computeIfAbsent(key, k -> new ArrayList<>());
        if (!list.contains(plugin)) {
            list.add(plugin);
        }
    }

    // The Host's item:KEY: a toolbar / menu item was clicked. The item is looked up in the toolbars the plug-ins
    // listen to (KEY may be "TOOLBAR.ITEM"; else the toolbar is the only or first one listened to).
    public void fireItemClick(String itemKey) {
        String toolbar = null;
        String item = itemKey;
        int dot = itemKey.indexOf('.');
        if (dot > 0 && itemListeners.containsKey(itemKey.substring(0, dot))) {
            toolbar = itemKey.substring(0, dot);
            item = itemKey.substring(dot + 1);
        } else if (!itemListeners.isEmpty()) {
            toolbar = itemListeners.keySet().iterator().next();
        }
        List<IFormPlugin> listeners = toolbar == null ? new ArrayList<>() : new ArrayList<>(itemListeners.get(toolbar));
        Object source = toolbar == null ? this : getControl(toolbar);
        String opKey = operationTypes.containsKey(item) ? item : "";
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, item, opKey);
        for (IFormPlugin p : listeners) {
            p.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(source, item, opKey);
        for (IFormPlugin p : listeners) {
            p.itemClick(click);
        }
        if (!opKey.isEmpty()) {
            invokeOperation(opKey);
        }
    }

    // The Host's custom:KEY=EVENT:ARGS.
    public void fireCustomEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        fire(p -> p.customEvent(args));
    }

    // ---- what the user sees ----

    private void show(String kind, String text) {
        HostLog.print(kind, text);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
        HostLog.print("enable", String.join(",", keys) + " = " + enable);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "[" + row + "]", enable);
        }
        HostLog.print("enable", String.join(",", keys) + " row " + row + " = " + enable);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            this.visible.put(k, visible);
        }
        HostLog.print("visible", String.join(",", keys) + " = " + visible);
    }

    // What setVisible / setEnable last said about a key (null when never set).
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    @Override
    public void showMessage(String msg) {
        show("message", msg);
    }

    public void showMessage(String msg, String detail, MessageTypes type) {
        show("message", msg + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showTipNotification(String msg) {
        show("tip", msg);
    }

    @Override
    public void showTipNotification(String msg, Integer millis) {
        show("tip", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        show("error", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        show("success", msg);
    }

    @Override
    public void showSuccessNotification(String msg, Integer millis) {
        show("success", msg);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        StringBuilder sb = new StringBuilder(result.isSuccess() ? "success" : "failed");
        if (result.getMessage() != null) {
            sb.append(": ").append(result.getMessage());
        }
        for (IOperateInfo e : result.getAllErrorInfo()) {
            sb.append(" | ").append(e.getMessage());
        }
        show("operation", sb.toString());
    }

    @Override
    public void showLoading(LocaleString text) {
        HostLog.print("loading", String.valueOf(text));
    }

    @Override
    public void hideLoading() {
        HostLog.print("loading", "done");
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        String id = listener == null ? "" : listener.getCallBackId();
        confirmations.put(id, listener);
        show("confirm", msg + " [" + options + "] callback=" + id);
    }

    // The Host's confirm:CALLBACKID=Yes|No|OK|Cancel: the user answered a confirmation.
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        if (!confirmations.containsKey(callBackId)) {
            throw new IllegalStateException("no confirmation with callback id " + callBackId + " is shown; shown: "
                    + confirmations.keySet());
        }
        ConfirmCallBackListener l = confirmations.remove(callBackId);
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, callBackId, result);
        if (l != null && l.getPlugin() != null) {
            ((IFormPlugin) current(l.getPlugin())).confirmCallBack(evt);
        } else {
            fire(p -> p.confirmCallBack(evt));
        }
    }

    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(getPageId());
        FormView child = p instanceof kd.bos.list.ListShowParameter
                ? new kd.bos.mvc.list.ListView((kd.bos.list.ListShowParameter) p) : new FormView(p);
        child.parent = this;
        shownViews.add(child);
        show("form", p.describe());
        if (FORM_PLUGINS.containsKey(p.getFormId())) {
            declared.forEach(child::declareControl);
            child.openWithFormPlugins();
        } else {
            child.applyFieldMetadata(true);
        }
    }

    // Opens the form with the plug-ins its metadata names (plugin:FORMID=Class), when it names any.
    public void openWithFormPlugins() {
        List<String> names = FORM_PLUGINS.get(getFormId());
        if (names != null) {
            for (String name : names) {
                addPlugin(newPlugin(name));
            }
            open();
        }
    }

    // The forms this view showed, oldest first.
    public List<FormView> getShownViews() {
        return shownViews;
    }

    // The Host's closed:ACTIONID=JSON: the form shown with that CloseCallBack action id closed, returning data (an F7
    // list's callback is its field's edit, which sets the picked value).
    public void fireClosedCallBack(String actionId, Object data) {
        FormView child = shownWith(actionId);
        if (child == null) {
            throw new IllegalStateException("no open form was shown with close callback " + actionId);
        }
        child.returnData = data;
        child.closed = true;
        HostLog.print("closed", child.getFormId() + " callback=" + actionId + " data=" + data);
        child.parent.childClosed(child);
    }

    // The open form this view showed with that close callback, else one a form in its containers showed (a sub-page's F7).
    public FormView shownWith(String actionId) {
        FormView child = null;
        for (FormView v : shownViews) {
            CloseCallBack cb = v.parameter.getCloseCallBack();
            if (!v.closed && cb != null && actionId.equals(cb.getActionId())) {
                child = v;
            }
        }
        for (FormView v : shownViews) {
            if (child == null && v.parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
                child = v.shownWith(actionId);
            }
        }
        return child;
    }

    private void childClosed(FormView child) {
        CloseCallBack cb = child.parameter.getCloseCallBack();
        if (cb == null) {
            return;
        }
        if (cb.getPlugin() instanceof BasedataEdit) {
            ((BasedataEdit) cb.getPlugin()).fireF7Closed(child.returnData);
            return;
        }
        ClosedCallBackEvent evt = new ClosedCallBackEvent(child, cb.getActionId(), child.returnData);
        if (cb.getPlugin() instanceof IFormPlugin) {
            ((IFormPlugin) current(cb.getPlugin())).closedCallBack(evt);
        } else {
            fire(p -> p.closedCallBack(evt));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        HostLog.print("return", String.valueOf(data instanceof Object[] ? Arrays.asList((Object[]) data) : data));
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    // Closing (the user's close button, or a plug-in's close()): beforeClosed may cancel it; then the form is closed,
    // its plug-ins released, and the parent's plug-ins hear closedCallBack when the form was shown with a CloseCallBack.
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            HostLog.print("cancelled", "close " + getFormId());
            return;
        }
        closed = true;
        HostLog.print("close", getFormId());
        fire(p -> p.pageRelease(new EventObject(this)));
        fire(IFormPlugin::destory);
        if (parent != null) {
            parent.childClosed(this);
        }
    }

    @Override
    public void activate() {
        HostLog.print("activate", getFormId());
    }

    // Updating the client shows nothing new here: the values are in the model already.
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        HostLog.print("metadata", key + " " + metadata);
    }

    @Override
    public void addCustomControls(String... keys) {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    // ---- operations ----

    // The type of the operation of a key (as form metadata would say); the key itself when not declared.
    public void declareOperation(String key, String type) {
        operationTypes.put(key, type);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        String type = operationTypes.getOrDefault(operateKey, operateKey);
        return FormOperate.create(operateKey, type, this).invokeOperation();
    }

    // beforeDoOperation (cancellable), the operation's work, afterDoOperation with its result.
    public OperationResult runOperation(AbstractOperate op) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            r.setMessage(before.getCancelMessage());
            HostLog.print("operation", op.getOperateKey() + " cancelled"
                    + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return r;
        }
        OperationResult result = op.execute(before.getListSelectedData());
        HostLog.print("operation", op.getOperateKey() + " " + result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, op.getOperateKey(), result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    // The rows an operation acts on: those selected in a list; none on a form.
    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }
}
