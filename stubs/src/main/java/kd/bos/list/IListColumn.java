// Stand-in for the Cosmic platform's kd.bos.list.IListColumn: a column of a list, as BeforeCreateListColumnsArgs
// gives them.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {

    String getListFieldKey();

    void setCaption(LocaleString caption);

    void setVisible(int visible);
}
