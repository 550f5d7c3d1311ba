// Stand-in for the Cosmic platform's early-warning formula condition: a boolean expression over the source entity's
// fields, e.g. "amount > 100 and status = 'C'" (see kd.bos.service.earlywarn.formula.EWFormulaHandler).
package kd.bos.entity.earlywarn.warn;

public class FormulaCondition {

    private final String expression;

    public FormulaCondition(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
