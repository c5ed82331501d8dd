// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.ext.fi.gl.closeperiod;

/** Registration of a business app with the GL book model: its app number and business book entity. */
public class BookRegisterInfo {
    private final String appNumber;
    private final String bookEntity;

    public BookRegisterInfo(String appNumber, String bookEntity) {
        this.appNumber = appNumber;
        this.bookEntity = bookEntity;
    }
}
