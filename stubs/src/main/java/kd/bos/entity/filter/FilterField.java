// Stand-in for the Cosmic platform's kd.bos.entity.filter.FilterField: a field a filter can be set on: its path
// ("org.number"), caption and the property at the end of the path.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {

    private final String fieldName;
    private final LocaleString caption;
    private final IDataEntityProperty fieldProp;

    public FilterField(String fieldName, IDataEntityProperty fieldProp, LocaleString caption) {
        this.fieldName = fieldName;
        this.caption = caption;
        this.fieldProp = fieldProp;
    }

    public String getFieldName() {
        return fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
