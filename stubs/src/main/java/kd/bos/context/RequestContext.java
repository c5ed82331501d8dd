// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.context;

import java.util.UUID;

/**
 * Who is calling: account, user and trace id of the current thread, inherited by threads it starts.
 * A fresh context takes account and user from system properties kd.accountId / kd.userId (default "1").
 */
public class RequestContext {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }
    };
    private final String accountId = System.getProperty("kd.accountId", "1");
    private String userId = System.getProperty("kd.userId", "1");
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getTraceId() {
        return traceId;
    }
}
