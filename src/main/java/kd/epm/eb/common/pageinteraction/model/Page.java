package kd.epm.eb.common.pageinteraction.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

/**
 * 动态页面：若干区域（容器），区域中是运行时构建的字段。
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Area> areas = new ArrayList<>(4);

    public void addArea(Area area) {
        areas.add(area);
    }

    public List<Area> getAreas() {
        return areas;
    }

    /** 按标识（控件、字段的 key）找字段，没有时为 null */
    public Element findElementBySign(String sign) {
        if (sign == null) {
            return null;
        }
        for (Area area : areas) {
            for (Element element : area.getElements()) {
                if (sign.equals(element.getSign())) {
                    return element;
                }
            }
        }
        return null;
    }

    /** 把各区域的控件元数据发给页面，并在页面模型上登记字段 */
    public void updatePage(IFormView view) {
        for (Area area : areas) {
            view.updateControlMetadata(area.getKey(), area.createControlAp().createControl());
        }
        bindCtrlMapping(view);
    }

    /** 在页面模型上登记各字段的属性，使字段的取值、F7 与模型对应 */
    public void bindCtrlMapping(IFormView view) {
        for (Area area : areas) {
            for (Element element : area.getElements()) {
                element.bindProperty(view);
            }
        }
    }
}
