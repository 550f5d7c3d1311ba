// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.IEntryOperate: row-level access to a form's entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEntryOperate {

    DynamicObject getEntryRowEntity(String entryKey, int row);
}
