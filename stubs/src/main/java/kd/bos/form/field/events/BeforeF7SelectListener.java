// Stand-in for the Cosmic platform's kd.bos.form.field.events.BeforeF7SelectListener: listens before a basedata F7 opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
