/*
 * Builds entry grid metadata at runtime and sends it to the client. The methods fit together this
 * way: createEntry makes the entry, createEntryTextFieldAp appends locked text columns to it,
 * registerSimpleProp adds a text property of the same key to the entity type, createEntryTextCtl
 * builds a text control bound to a view, model and entry, and updateEntry pushes the entry's
 * columns to the client. updateEntry sends only the columns the entry holds when it is called.
 */
package kd.epm.eb.formplugin.forecast.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

import org.apache.commons.lang3.StringUtils;

public class ForecastEntryHelper {
    public static void updateEntry(EntryAp entryAp, IFormView formView) {
        IClientViewProxy clientViewProxy = (IClientViewProxy) formView.getService(IClientViewProxy.class);
        // Builds a control from entryAp at this moment and asks the client proxy to run
        // createGridColumns on the control with the entry's key; columns added to entryAp later
        // reach the client only if this runs again.
        clientViewProxy.preInvokeControlMethod(entryAp.getKey(), "createGridColumns", new Object[]{entryAp.createControl()});
    }

    public static EntryAp createEntry(String key) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(key);
        entryAp.setOrderAndFilter(1);
        entryAp.setAutoRowHeight(true);
        return entryAp;
    }

    public static FieldAp createEntryTextFieldAp(EntryAp entryAp, String fieldKey, String name, String align, String width) {
        EntryFieldAp textFieldAp = new EntryFieldAp();
        textFieldAp.setId(fieldKey);
        textFieldAp.setKey(fieldKey);
        textFieldAp.setName(new LocaleString(name));
        textFieldAp.setFireUpdEvt(true);
        // Locked in both the new and edit states, so the column shows values without letting the
        // user type into it.
        textFieldAp.setLock("new,edit");
        textFieldAp.setTextAlign(align);
        // A null, empty or whitespace-only width falls back to 120px; otherwise the given width
        // string is used unchanged.
        if (StringUtils.isBlank(width)) {
            width = "120px";
        }
        textFieldAp.setWidth(new LocaleString(width));
        TextField textField = new TextField();
        textField.setId(fieldKey);
        textField.setKey(fieldKey);
        textField.setMustInput(false);
        // The field is optional and capped at 20 characters.
        textField.setMaxLength(20);
        textFieldAp.setField((Field) textField);
        // The column is appended to the entry's items, so columns appear in the order this method
        // is called.
        entryAp.getItems().add(textFieldAp);
        return textFieldAp;
    }

    public static void registerSimpleProp(EntityType entityType, String fieldKey) {
        TextProp textProp = new TextProp();
        // The property takes the field key as its name, the same key given to the column, which
        // ties the column to this property.
        textProp.setName(fieldKey);
        textProp.setDbIgnore(true);
        entityType.registerSimpleProperty(textProp);
    }

    public static TextEdit createEntryTextCtl(String key, String entryKey, IDataModel dataModel, IFormView view) {
        TextEdit edit = new TextEdit();
        edit.setKey(key);
        edit.setView(view);
        edit.setModel(dataModel);
        edit.setEntryKey(entryKey);
        return edit;
    }
}
