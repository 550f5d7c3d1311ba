// Stand-in for the Cosmic platform's kd.bos.metadata.form.container.TabPageAp: the description of a tab page.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;

public class TabPageAp extends ContainerAp<Container> {

    @Override
    protected Container createRuntimeControl() {
        return new Container();
    }
}
