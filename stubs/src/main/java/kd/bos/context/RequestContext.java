// Stand-in for the Cosmic platform's kd.bos.context.RequestContext: who is working (user, account, language,
// login address, trace id). One root context: the stand-in's one user (id 1, its name from the store's bos_user);
// a worker thread runs with its own copy (set()).
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.orm.store.EntityStore;

public class RequestContext implements Cloneable {

    private static final RequestContext ROOT = new RequestContext();
    private static final ThreadLocal<RequestContext> LOCAL = new ThreadLocal<>();

    private final long currUserId = 1L;
    private final String accountId = "eb-standin";
    private final Lang lang = Lang.zh_CN;
    private String loginIP = "127.0.0.1";
    private String traceId = "";

    public static RequestContext get() {
        RequestContext ctx = LOCAL.get();
        return ctx != null ? ctx : ROOT;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext ctx) {
        LOCAL.set(ctx);
    }

    public RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        DynamicObject user = EntityStore.find("bos_user", currUserId);
        return user == null ? "" : user.getString("name");
    }

    public String getAccountId() {
        return accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
