// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.form;

import java.util.Map;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps);

    void openUrl(String url);
}
