// Stand-in for the Cosmic platform's kd.bos.form.field.BasedataEdit: a reference (basedata) field's editor. Keeps its
// F7 listeners and filters; opens the F7 list of the referenced entity (fireF7Select) and takes the pick back
// (fireF7Closed). The Host has no step that types text into the field, so no fuzzy search is run.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.HostLog;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private String displayProp;
    private int f7Row = -1;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    /** No fuzzy search is run (see the class comment): the listener would hear nothing. */
    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
    }

    /** The filters the F7 list and the fuzzy search always apply. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<QFilter>() : qFilters;
        HostLog.print("control", key + " F7 filters " + this.qFilters);
    }

    public void setQFilter(QFilter qFilter) {
        List<QFilter> list = new ArrayList<>();
        if (qFilter != null) {
            list.add(qFilter);
        }
        setQFilters(list);
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The field's property in the model, or a bare reference property named by the field key. */
    public IDataEntityProperty getProperty() {
        IDataModel model = getModel();
        IDataEntityProperty prop = model == null ? null : model.getProperty(getFieldKey());
        if (prop == null) {
            BasedataProp bare = new BasedataProp();
            bare.setName(getFieldKey());
            prop = bare;
        }
        return prop;
    }

    /** The referenced entity (basedata form id), or null when the model does not say. */
    public String getBaseEntityId() {
        IDataEntityProperty prop = getProperty();
        return prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : null;
    }

    /**
     * Host "f7:KEY" (row -1 for a header field): builds the F7 list parameter, fires every before-F7 listener and,
     * unless one cancelled, shows the list with the edit's and the listeners' filters. Returns the parameter shown,
     * or null when cancelled. The list's close callback names this edit: the view gives the pick to fireF7Closed.
     */
    public ListShowParameter fireF7Select(int row) {
        this.f7Row = row;
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(getBaseEntityId());
        parameter.setLookUp(Boolean.TRUE);
        parameter.setCloseCallBack(new CloseCallBack(this, getFieldKey()));
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row, getProperty(), parameter, "click");
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return null;
        }
        parameter.getListFilterParameter().getQFilters().addAll(qFilters);
        parameter.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        view.showForm(parameter);
        return parameter;
    }

    /**
     * The F7 list closed with {@code returnData} (a ListSelectedRowCollection, a collection or array of ids, an id, or
     * null when nothing was picked): the first id picked becomes the field's value (at the F7's row), then every
     * after-F7 listener hears it.
     */
    public void fireF7Closed(Object returnData) {
        Object pk = firstId(returnData);
        if (pk == null) {
            return;
        }
        IDataModel model = getModel();
        if (f7Row >= 0) {
            model.setValue(getFieldKey(), pk, f7Row);
        } else {
            model.setValue(getFieldKey(), pk);
        }
        AfterF7SelectEvent evt = new AfterF7SelectEvent(this, pk);
        for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
            l.afterF7Select(evt);
        }
    }

    /** The fields the platform's fuzzy search shows: the number and the name, or the display property when set. */
    protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
        FuzzySearch setting = new FuzzySearch();
        String number = refBDType.getNumberProperty() == null ? "number" : refBDType.getNumberProperty();
        String name = displayProp != null ? displayProp
                : refBDType.getNameProperty() == null ? "name" : refBDType.getNameProperty();
        setting.getItems().put(number, number);
        setting.getItems().put(name, name);
        return setting;
    }

    private static Object firstId(Object data) {
        if (data instanceof Collection) {
            Collection<?> c = (Collection<?>) data;
            data = c.isEmpty() ? null : c.iterator().next();
        } else if (data instanceof Object[]) {
            Object[] a = (Object[]) data;
            data = a.length == 0 ? null : a[0];
        }
        if (data instanceof ListSelectedRow) {
            return ((ListSelectedRow) data).getPrimaryKeyValue();
        }
        if (data instanceof DynamicObject) {
            return ((DynamicObject) data).getPkValue();
        }
        return data;
    }
}
