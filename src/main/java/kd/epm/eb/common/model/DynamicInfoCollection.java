package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 一组按属性名取值的信息行（属性名在构造时给出，每行按属性顺序给值），可序列化后存入页面缓存。
 */
public class DynamicInfoCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private final String[] props;
    private final List<InfoObject> values = new ArrayList<>(16);

    public DynamicInfoCollection(String name, String[] props) {
        this.name = name;
        this.props = props == null ? new String[0] : props.clone();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 按属性顺序加一行 */
    public InfoObject addInfo(Object... vals) {
        InfoObject info = new InfoObject(vals);
        values.add(info);
        return info;
    }

    public List<InfoObject> getValues() {
        return values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public int size() {
        return values.size();
    }

    /** 删除 prop 的值等于 val 的行 */
    public void removeInfoByOneProp(String prop, Object val) {
        values.removeIf(info -> Objects.equals(info.getValueByPropName(prop), val));
    }

    /** 每行某属性的值 */
    public List<Object> getAllValOfOneProp(String prop) {
        List<Object> list = new ArrayList<>(values.size());
        for (InfoObject info : values) {
            list.add(info.getValueByPropName(prop));
        }

        return list;
    }

    /** 第一行 anotherProp 的值等于 anotherVal 的行的 prop 值 */
    public Object getValOfOnePropByAnotherProp(String prop, String anotherProp, Object anotherVal) {
        for (InfoObject info : values) {
            if (Objects.equals(info.getValueByPropName(anotherProp), anotherVal)) {
                return info.getValueByPropName(prop);
            }
        }

        return null;
    }

    private int indexOf(String prop) {
        for (int i = 0; i < props.length; i++) {
            if (props[i].equals(prop)) {
                return i;
            }
        }

        return -1;
    }

    /** 一行信息 */
    public class InfoObject implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Object[] vals;

        InfoObject(Object[] vals) {
            this.vals = vals == null ? new Object[0] : vals.clone();
        }

        @SuppressWarnings("unchecked")
        public <T> T getValueByPropName(String prop) {
            int index = indexOf(prop);
            return index < 0 || index >= vals.length ? null : (T) vals[index];
        }

        public void setValueByPropName(String prop, Object val) {
            int index = indexOf(prop);
            if (index >= 0 && index < vals.length) {
                vals[index] = val;
            }
        }
    }
}
