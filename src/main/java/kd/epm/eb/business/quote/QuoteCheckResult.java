package kd.epm.eb.business.quote;

import java.io.Serializable;

/**
 * 引用检查结果：是否被引用，及引用方的说明
 */
public class QuoteCheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean hasQuote;
    private final String msg;

    public QuoteCheckResult(boolean hasQuote, String msg) {
        this.hasQuote = hasQuote;
        this.msg = msg;
    }

    public boolean isHasQuote() {
        return hasQuote;
    }

    public String getMsg() {
        return msg;
    }
}
