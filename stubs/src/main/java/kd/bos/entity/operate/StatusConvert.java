// Stand-in for the Cosmic platform's kd.bos.entity.operate.StatusConvert: enable / disable of base data; the list
// plug-ins of this product write the status themselves, so the operation has no work of its own here.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class StatusConvert extends FormOperate {
}
