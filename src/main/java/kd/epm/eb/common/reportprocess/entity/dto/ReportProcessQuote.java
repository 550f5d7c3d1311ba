package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * 报表流程的一条引用（eb_reportprocessquote）：引用方的两个 id，编制方案引用时为方案与其分配，任务引用时为任务列表与任务流程
 */
public class ReportProcessQuote implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long sourceId1;
    private final long sourceId2;

    public ReportProcessQuote(long sourceId1, long sourceId2) {
        this.sourceId1 = sourceId1;
        this.sourceId2 = sourceId2;
    }

    public long getSourceId2() {
        return sourceId2;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReportProcessQuote)) {
            return false;
        }
        ReportProcessQuote other = (ReportProcessQuote) o;
        return sourceId1 == other.sourceId1 && sourceId2 == other.sourceId2;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceId1, sourceId2);
    }
}
