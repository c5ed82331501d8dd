/*
 * Opens a text file for download by saving its UTF-8 bytes in the platform's temporary file cache
 * and opening the returned URL in the view.
 */
package kd.fi.frm.common.util;

import java.io.UnsupportedEncodingException;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;

public class FrmCommonUtil {

    /**
     *
     * @param view     视图
     * @param fileName 文件名
     * @param content  文件内容
     */
    public static void downloadLog(IFormView view, String fileName, String content) {
        try {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, content.getBytes("utf-8"), 5000);
            view.openUrl(url);
        }catch (UnsupportedEncodingException e){
            // UTF-8 is a charset every Java platform supports, so this only rewraps the checked
            // exception as unchecked.
            throw new RuntimeException(e);
        }
    }
}
