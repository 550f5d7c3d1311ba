// Stand-in for the Cosmic platform's kd.bos.entity.report.ReportColumn: a report column showing one field.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {

    private final String fieldKey;

    public ReportColumn(String fieldKey, LocaleString caption) {
        this.fieldKey = fieldKey;
        setCaption(caption);
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
