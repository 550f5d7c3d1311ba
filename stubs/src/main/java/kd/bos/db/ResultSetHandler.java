// Stand-in for the Cosmic platform's kd.bos.db.ResultSetHandler: reads the result of DB.query.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
