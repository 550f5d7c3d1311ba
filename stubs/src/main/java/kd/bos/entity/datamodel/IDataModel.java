// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.IDataModel: the data of an open form (header values and
// entry rows by key).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel extends IEntryOperate {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int insertEntryRow(String entryKey, int row);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void moveEntryRowUp(String entryKey, int row);

    void moveEntryRowDown(String entryKey, int row);

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);

    void createNewData();
}
