// Stand-in for the Cosmic platform's kd.bos.db.DBRoute: only what this product's plug-ins call.
package kd.bos.db;

/** Names the database a statement goes to; the stand-in keeps all routes in one in-memory H2 database. */
public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute permission = new DBRoute("permission");
    public static final DBRoute workflow = new DBRoute("workflow");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
