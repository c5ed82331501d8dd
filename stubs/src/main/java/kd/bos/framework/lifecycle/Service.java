// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.framework.lifecycle;

public interface Service {
    String getName();

    boolean isStarted();

    void start();

    void stop();
}
