// Stand-in for the Cosmic platform's pager listener of a list (BillList.addPagerClickListener).
package kd.bos.form.control.events;

import kd.bos.form.events.PagerClickEvent;

public interface PagerClickListener {

    void pagerClick(PagerClickEvent e);
}
