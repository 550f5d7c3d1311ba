package kd.epm.eb.common.pageinteraction;

import java.io.Serializable;

/**
 * 子页面发给父页面的指令：来源页面、目标页面、要父页面执行的方法及其参数
 */
public class CommandParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String source;
    private String target;
    private String method;
    private Object[] args;

    public CommandParam() {
    }

    public CommandParam(String source, String target, String method, Object[] args) {
        this.source = source;
        this.target = target;
        this.method = method;
        this.args = args;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public String getMethod() {
        return method;
    }

    public Object[] getArgs() {
        return args;
    }
}
