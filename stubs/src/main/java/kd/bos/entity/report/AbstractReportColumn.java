// Stand-in for the Cosmic platform's kd.bos.entity.report.AbstractReportColumn: a column of a report list.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractReportColumn {

    private LocaleString caption;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
