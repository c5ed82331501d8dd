// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.mq;

public interface MessagePublisher {
    /** Sends the message when the current transaction commits (at once without one); drops it on rollback. */
    void publishInDbTranscation(String region, Object message);

    void close();
}
