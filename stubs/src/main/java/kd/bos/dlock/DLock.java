// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

/**
 * Named lock shared by every thread of the process. The thread holding a name may take it again;
 * close gives back every hold this DLock took, from any thread.
 */
public class DLock implements AutoCloseable {
    private static final Map<String, Holder> HELD = new HashMap<>();
    private final String name;
    private int holds;

    private static class Holder {
        Thread thread;
        int count;
    }

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (HELD) {
            while (true) {
                Holder h = HELD.get(name);
                if (h == null) {
                    h = new Holder();
                    h.thread = Thread.currentThread();
                    HELD.put(name, h);
                }
                if (h.thread == Thread.currentThread()) {
                    h.count++;
                    holds++;
                    return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    @Override
    public void close() {
        synchronized (HELD) {
            Holder h = HELD.get(name);
            if (h != null && holds > 0) {
                h.count -= holds;
                if (h.count <= 0) {
                    HELD.remove(name);
                    HELD.notifyAll();
                }
            }
            holds = 0;
        }
    }

    /** Who holds the lock of this name, or null when nobody does. */
    public static String getLockInfo(String name) {
        synchronized (HELD) {
            Holder h = HELD.get(name);
            return h == null ? null : name + " held by thread " + h.thread.getName();
        }
    }
}
