// Stand-in for the Cosmic platform's kd.bos.entity.validate.ValidateResultCollection: the validation part of an
// operation result; it passes when the operation reported no error.
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResultCollection {

    private final List<IOperateInfo> errors;

    public ValidateResultCollection(List<IOperateInfo> errors) {
        this.errors = errors;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }
}
