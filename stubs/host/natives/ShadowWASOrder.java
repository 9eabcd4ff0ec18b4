// Stand-in for the native library "was" (WASOrder), which can't be had: keeps orders (uid,
// expiresTime) by uid in a JSON file of the app's private storage.
package host.natives;

import com.google.android.sdk.WASOrder;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@Implements(WASOrder.class)
public class ShadowWASOrder {
    static File storeFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "was_orders.json");
    }

    private static synchronized JSONObject read() throws IOException {
        File file = storeFile();
        if (!file.exists()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("order store is damaged", e);
        }
    }

    private static synchronized void write(JSONObject orders) throws IOException {
        Files.write(storeFile().toPath(), orders.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected static void native_save(WASOrder.Order order) throws IOException {
        if (order == null || order.getUid() == null) {
            throw new IOException("an order needs a uid");
        }
        JSONObject orders = read();
        try {
            orders.put(order.getUid(), order.getExpiresTime());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        write(orders);
    }

    @Implementation
    protected static WASOrder.Order native_load(String uid) throws IOException {
        JSONObject orders = read();
        if (uid == null || !orders.has(uid)) {
            return null;
        }
        return new WASOrder.Order(uid, orders.optLong(uid));
    }

    @Implementation
    protected static void native_remove(String uid) {
        try {
            JSONObject orders = read();
            orders.remove(uid);
            write(orders);
        } catch (IOException e) {
            // Like the library, remove reports nothing.
        }
    }
}
