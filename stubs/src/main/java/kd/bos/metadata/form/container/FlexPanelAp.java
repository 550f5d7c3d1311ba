// Stand-in for the Cosmic platform's kd.bos.metadata.form.container.FlexPanelAp: the description of a flex panel.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;

public class FlexPanelAp extends ContainerAp<Container> {

    public void setOverflow(String overflow) {
        props.put("overflow", overflow);
    }

    @Override
    protected Container createRuntimeControl() {
        return new Container();
    }
}
