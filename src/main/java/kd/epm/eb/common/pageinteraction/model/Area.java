package kd.epm.eb.common.pageinteraction.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.container.FlexPanelAp;

/**
 * 动态页面的区域：页面上已有的容器（key），运行时在其中放入字段。
 */
public class Area implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    private final List<Element> elements = new ArrayList<>(16);

    public Area(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addElement(Element element) {
        elements.add(element);
    }

    public List<Element> getElements() {
        return elements;
    }

    public FlexPanelAp createControlAp() {
        FlexPanelAp ap = new FlexPanelAp();
        ap.setKey(key);
        for (Element element : elements) {
            ap.getItems().add(element.createControlAp());
        }
        return ap;
    }
}
