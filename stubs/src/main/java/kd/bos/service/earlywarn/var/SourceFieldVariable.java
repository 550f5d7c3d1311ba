// Stand-in for the Cosmic platform's kd.bos.service.earlywarn.var.SourceFieldVariable: a formula variable that is a
// field of the source entity (a dotted path through references, e.g. "model.number").
package kd.bos.service.earlywarn.var;

public class SourceFieldVariable implements IVariableMode {

    private final String fullPropName;

    public SourceFieldVariable(String fullPropName) {
        this.fullPropName = fullPropName;
    }

    public String getFullPropName() {
        return fullPropName;
    }
}
