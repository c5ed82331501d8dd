// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(null, new ErrorCode("bos.bizException", message));
    }
}
