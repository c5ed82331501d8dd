// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Plain in-memory view: keeps the forms, confirms and URLs it was asked to show. */
public class FormView implements IFormView, IPageCache {
    private final FormShowParameter formShowParameter;
    private final Map<String, String> cache = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public static class Confirm {
        public final String msg;
        public final ConfirmCallBackListener callBack;

        Confirm(String msg, ConfirmCallBackListener callBack) {
            this.msg = msg;
            this.callBack = callBack;
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps) {
        // Only msg and callBack are kept here. The detail, options, confirmType and btnNameMaps
        // arguments are ignored, whereas the platform's view uses them to build the confirmation
        // dialog it opens.
        confirms.add(new Confirm(msg, callBack));
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    @Override
    public void put(String key, String value) {
        cache.put(key, value);
    }

    @Override
    public String get(String key) {
        return cache.get(key);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }
}
