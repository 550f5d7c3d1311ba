// Stand-in for the Cosmic platform's kd.bos.entity.operate.result.IOperateInfo: one message of an operation result.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();

    Object getPkValue();
}
