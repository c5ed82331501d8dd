// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.logging;

/** Messages use {} placeholders for the arguments. */
public interface Log {
    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
