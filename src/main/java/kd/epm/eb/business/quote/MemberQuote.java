package kd.epm.eb.business.quote;

/**
 * 成员（及业务模型等对象）的引用检查，同 QuoteCheck
 */
public class MemberQuote extends QuoteCheck {

    private static final MemberQuote INSTANCE = new MemberQuote();

    private MemberQuote() {
    }

    public static MemberQuote get() {
        return INSTANCE;
    }
}
