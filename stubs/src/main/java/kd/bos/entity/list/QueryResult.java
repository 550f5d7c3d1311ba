// Stand-in for the Cosmic platform's kd.bos.entity.list.QueryResult: the count of rows a list query found.
package kd.bos.entity.list;

public class QueryResult {

    private long dataCount;

    public long getDataCount() {
        return dataCount;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }
}
