// Stand-in for the Cosmic platform's kd.bos.form.events.HyperLinkClickListener: listens to hyperlink clicks of a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
