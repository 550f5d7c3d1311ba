// Stand-in for the Cosmic platform's kd.bos.list.events.CreateListColumnsListener: hears a list build its columns.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {

    void createListColumns(BeforeCreateListColumnsArgs args);
}
