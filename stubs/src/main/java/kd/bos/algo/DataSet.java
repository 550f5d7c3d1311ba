// Stand-in for the Cosmic platform's kd.bos.algo.DataSet: only what this product's plug-ins call.
package kd.bos.algo;

import java.util.Map;

/**
 * A table of rows with a read cursor: hasNext()/next() and iterator() read the rows not read yet.
 * The operations work on the rows not read yet, leave the cursor where it is and return a new DataSet.
 * Expressions (filter) are SQL-like: = == != <> < <= > >=, [not] like, [not] in (...), is [not] null, and, or, not,
 * parentheses, 'strings', numbers, true/false/null; names are fields of the row or keys of the parameter map.
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    boolean isEmpty();

    DataSet copy();

    DataSet filter(String expression);

    DataSet filter(String expression, Map<String, Object> params);

    /** Each entry "field" or "field asc|desc". */
    DataSet orderBy(String[] fields);

    DataSet union(DataSet other);

    DataSet distinct();

    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);

    @Override
    void close();
}
