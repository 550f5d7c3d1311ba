// Stand-in for the Cosmic platform's kd.bos.list.events.CreateListDataProviderListener: hears a list make its data
// provider, and may give its own.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {

    void createListDataProvider(BeforeCreateListDataProviderArgs args);
}
