// Stand-in for the Cosmic platform's before-package-data listener of a list (BillList.addBeforePackageDataListener):
// hears the page of rows a list is about to pack, and may change it.
package kd.bos.form.control.events;

import kd.bos.form.events.BeforePackageDataEvent;

public interface BeforePackageDataListener {

    void beforePackageData(BeforePackageDataEvent e);
}
