// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Application info read from the data file appmeta/apps.json (app number to its id). */
public class AppMetadataCache {
    private static volatile JSONObject apps;

    public static AppInfo getAppInfo(String appNumber) {
        if (apps == null) {
            try (InputStream in = AppMetadataCache.class.getClassLoader().getResourceAsStream("appmeta/apps.json")) {
                apps = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        JSONObject app = apps.getJSONObject(appNumber);
        return app == null ? null : new AppInfo(app.getString("id"));
    }

    public static class AppInfo {
        private final String id;

        public AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
