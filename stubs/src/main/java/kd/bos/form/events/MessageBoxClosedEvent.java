// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private final MessageBoxResult result;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.result = result;
    }

    public MessageBoxResult getResult() {
        return result;
    }
}
