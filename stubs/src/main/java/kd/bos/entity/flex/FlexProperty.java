// Stand-in for the Cosmic platform's kd.bos.entity.flex.FlexProperty: one dimension of a flexible (auxiliary
// accounting) field: its number, its name and the basedata entity its values come from.
package kd.bos.entity.flex;

public class FlexProperty {

    private final String number;
    private final String glName;
    private final String valueSource;

    public FlexProperty(String number, String glName, String valueSource) {
        this.number = number;
        this.glName = glName;
        this.valueSource = valueSource;
    }

    public String getNumber() {
        return number;
    }

    public String getGLName() {
        return glName;
    }

    public String getValueSource() {
        return valueSource;
    }
}
