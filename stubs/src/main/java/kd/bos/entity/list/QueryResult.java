// Stand-in for the Cosmic platform's kd.bos.entity.list.QueryResult: the result of a list query. The count of rows a
// data provider reports is not kept: the stand-in's list shows every row, with no pager to size.
package kd.bos.entity.list;

public class QueryResult {

    public void setDataCount(long dataCount) {
    }
}
