// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
}
