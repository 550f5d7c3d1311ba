// Stand-in for the Cosmic platform's kd.bos.form.field.events.BasedataFuzzySearchListener: listens to fuzzy search results.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {

    void handleData(BasedataFuzzySearchEvent searchEvent);
}
