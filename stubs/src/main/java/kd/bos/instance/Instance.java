// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {
    private static final String ID = System.getProperty("kd.instanceId", ManagementFactory.getRuntimeMXBean().getName());

    /** Id of this running process: system property kd.instanceId, else pid@host. */
    public static String getInstanceId() {
        return ID;
    }
}
