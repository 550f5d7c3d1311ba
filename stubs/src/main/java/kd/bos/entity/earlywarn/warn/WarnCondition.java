// Stand-in for the Cosmic platform's early-warning condition: the formula a row must satisfy to be warned about.
package kd.bos.entity.earlywarn.warn;

public class WarnCondition {

    private FormulaCondition formulaCondition;

    public FormulaCondition getFormulaCondition() {
        return formulaCondition;
    }

    public void setFormulaCondition(FormulaCondition formulaCondition) {
        this.formulaCondition = formulaCondition;
    }
}
