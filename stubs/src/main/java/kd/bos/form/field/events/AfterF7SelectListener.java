// Stand-in for the Cosmic platform's kd.bos.form.field.events.AfterF7SelectListener: listens after a basedata F7 pick.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent evt);
}
