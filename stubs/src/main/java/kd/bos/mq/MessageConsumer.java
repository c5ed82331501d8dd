// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.mq;

/** Receives the messages of a queue; registered by a line "queue=class name" in a classpath file mq-consumers.properties. */
public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
