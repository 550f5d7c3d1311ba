package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 弹出页面返回给父页面的数据：typeString 为关闭方式（如点击确定按钮时为 "btnok"）
 */
public class ReturnDataToParentPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String typeString;

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }
}
