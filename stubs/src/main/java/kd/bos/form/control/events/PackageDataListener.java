// Stand-in for the Cosmic platform's package-data listener of a list (kd.bos.list.BillList.addPackageDataListener):
// hears each row the list packs for the user.
package kd.bos.form.control.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
