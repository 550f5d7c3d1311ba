// Stand-in for the Cosmic platform's kd.bos.dataentity.OperateOption: the options passed to an operation (none of
// them is read by the stand-in's operations).
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }



}
