// Stands in for the Elasticsearch server: an in-memory registry of indices by name, living as long as the JVM. The
// product's kd.epm.eb.common.elasticsearch classes talk to it.
package kd.epm.es.stub;

import java.util.LinkedHashSet;
import java.util.Set;

public final class EsServer {

    private static final EsServer INSTANCE = new EsServer();

    private final Set<String> indices = new LinkedHashSet<>();

    private EsServer() {
    }

    public static EsServer get() {
        return INSTANCE;
    }

    public synchronized boolean existsIndex(String index) {
        return indices.contains(index);
    }

    /** Creates the index; false when it exists already. */
    public synchronized boolean createIndex(String index) {
        return indices.add(index);
    }
}
