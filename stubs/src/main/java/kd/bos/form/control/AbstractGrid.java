// Stand-in for the Cosmic platform's kd.bos.form.control.AbstractGrid: base of grids; its items are the column editors.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public abstract class AbstractGrid extends Container {
}
