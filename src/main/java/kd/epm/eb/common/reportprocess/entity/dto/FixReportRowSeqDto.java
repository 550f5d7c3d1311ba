package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;

/**
 * 固定表数据区域的行序号设置：序号列（相对区域起始列向左的列数）、起始号、前后缀、合计行是否编号
 */
public class FixReportRowSeqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer seqcol;
    private Integer seqstart;
    private String seqPrefix;
    private String seqSuffix;
    private boolean totalRowNeedSeq;

    public Integer getSeqcol() {
        return seqcol;
    }

    public void setSeqcol(Integer seqcol) {
        this.seqcol = seqcol;
    }

    public Integer getSeqstart() {
        return seqstart;
    }

    public void setSeqstart(Integer seqstart) {
        this.seqstart = seqstart;
    }

    public String getSeqPrefix() {
        return seqPrefix;
    }

    public void setSeqPrefix(String seqPrefix) {
        this.seqPrefix = seqPrefix;
    }

    public String getSeqSuffix() {
        return seqSuffix;
    }

    public void setSeqSuffix(String seqSuffix) {
        this.seqSuffix = seqSuffix;
    }

    public boolean isTotalRowNeedSeq() {
        return totalRowNeedSeq;
    }

    public void setTotalRowNeedSeq(Boolean totalRowNeedSeq) {
        this.totalRowNeedSeq = Boolean.TRUE.equals(totalRowNeedSeq);
    }
}
