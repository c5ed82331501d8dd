// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

/** Reads form metadata from the data file formmeta/&lt;form number&gt;.json on the classpath. */
public class MetadataDao {
    private static final Map<String, FormMetadata> BY_ID = new ConcurrentHashMap<>();

    public static String getIdByNumber(String number, MetaCategory category) {
        FormMetadata meta = load(number);
        return meta == null ? null : meta.getId();
    }

    public static FormMetadata readMeta(String id, MetaCategory category) {
        // Only forms already loaded by getIdByNumber in this process can be found here, and
        // category is ignored. The platform's DAO reads stored metadata by id without needing that
        // earlier lookup.
        return id == null ? null : BY_ID.get(id);
    }

    private static FormMetadata load(String number) {
        try (InputStream in = MetadataDao.class.getClassLoader().getResourceAsStream("formmeta/" + number + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            FormMetadata meta = new FormMetadata(json.getString("id"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; items != null && i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                meta.getItems().add(new ControlAp<>(item.getString("key"), item.getString("visible")));
            }
            BY_ID.put(meta.getId(), meta);
            return meta;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read form metadata " + number, e);
        }
    }
}
