// Stand-in for the Cosmic platform's kd.bos.list.events.QueryExceedMaxCountListener: hears QueryExceedMaxCountEvent.
package kd.bos.list.events;

public interface QueryExceedMaxCountListener {

    void queryExceedMaxCount(QueryExceedMaxCountEvent evt);
}
