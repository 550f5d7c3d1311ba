// Stand-in for the Cosmic platform's kd.bos.dataentity.metadata.IDataEntityType: the type of a data entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();

    LocaleString getDisplayName();
}
