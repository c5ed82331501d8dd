// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.ext.fi.gl.closeperiod;

/** Registration of a business app with the GL book model (the module only checks that one exists). */
public class BookRegisterInfo {
}
