// Stand-in for the Cosmic platform's kd.bos.dataentity.metadata.IDataEntityProperty: a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
