// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * In-process queues. Consumers are read once from every classpath resource mq-consumers.properties
 * (lines "queue=consumer class"); a message goes to its queue's consumer in the publishing thread.
 */
public class MQFactory {
    private static final Log LOG = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();
    private Map<String, MessageConsumer> consumers;

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            private boolean closed;

            @Override
            public void publishInDbTranscation(String msgRegion, Object message) {
                if (closed) {
                    throw new IllegalStateException("publisher of " + queue + " is closed");
                }
                TX.afterCommit(() -> deliver(queue, message));
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    private void deliver(String queue, Object message) {
        MessageConsumer consumer = consumers().get(queue);
        String id = UUID.randomUUID().toString();
        if (consumer == null) {
            LOG.warn("no consumer for queue {}, message {} dropped", queue, id);
            return;
        }
        MessageAcker acker = messageId -> { };
        try {
            // The consumer runs synchronously in the thread that committed, and its exceptions are
            // only logged. The platform's queue sends messages through a broker and delivers them
            // asynchronously.
            consumer.onMessage(message, id, false, acker);
        } catch (RuntimeException e) {
            LOG.error("consumer of queue " + queue + " failed", e);
        }
    }

    private synchronized Map<String, MessageConsumer> consumers() {
        if (consumers == null) {
            Map<String, MessageConsumer> map = new HashMap<>();
            try {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                cl = cl != null ? cl : MQFactory.class.getClassLoader();
                Enumeration<URL> urls = cl.getResources("mq-consumers.properties");
                while (urls.hasMoreElements()) {
                    Properties p = new Properties();
                    try (InputStream in = urls.nextElement().openStream()) {
                        p.load(in);
                    }
                    for (String queue : p.stringPropertyNames()) {
                        Class<?> c = Class.forName(p.getProperty(queue).trim(), true, cl);
                        map.put(queue, (MessageConsumer) c.getDeclaredConstructor().newInstance());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create MQ consumer", e);
            }
            consumers = map;
        }
        return consumers;
    }
}
