// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.form;

public enum MessageBoxResult {
    Cancel, Yes
}
