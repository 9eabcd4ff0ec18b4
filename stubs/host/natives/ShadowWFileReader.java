// Stand-in for the native library "friday" (WFileReader), which can't be had: reads a WF archive
// (see WFArchive), lists the children of a chunk path and loads a chunk's bytes.
package host.natives;

import com.google.android.sdk.WFileReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(WFileReader.class)
public class ShadowWFileReader {
    private final Map<String, byte[]> chunks = new LinkedHashMap<>();
    private String version;

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup() {
        native_reset();
    }

    @Implementation
    protected void native_finalize() {
        native_reset();
    }

    @Implementation
    protected void native_setDataSource(String path) throws IOException {
        if (path == null) {
            throw new IOException("no path");
        }
        native_setDataSource(Files.readAllBytes(new File(path).toPath()));
    }

    @Implementation
    protected void native_setDataSource(byte[] data) throws IOException {
        if (data == null) {
            throw new IOException("no data");
        }
        String[] readVersion = new String[1];
        Map<String, byte[]> read = WFArchive.read(data, readVersion);
        native_reset();
        chunks.putAll(read);
        version = readVersion[0];
    }

    @Implementation
    protected String native_getVersion() {
        return version;
    }

    @Implementation
    protected byte[] native_load(String path) {
        byte[] bytes = chunks.get(WFArchive.trim(path));
        return bytes == null ? null : bytes.clone();
    }

    /** The direct children of a chunk path, filled in as the native side fills them. */
    @Implementation
    protected WFileReader.WFileChunk[] native_list(String parent) {
        String p = WFArchive.trim(parent);
        List<WFileReader.WFileChunk> children = new ArrayList<>();
        for (Map.Entry<String, byte[]> chunk : chunks.entrySet()) {
            if (!chunk.getKey().isEmpty() && WFArchive.parentOf(chunk.getKey()).equals(p)) {
                WFileReader.WFileChunk child = new WFileReader.WFileChunk();
                ReflectionHelpers.setField(child, "path", chunk.getKey());
                ReflectionHelpers.setField(child, "isDir", chunk.getValue() == null);
                children.add(child);
            }
        }
        return children.toArray(new WFileReader.WFileChunk[0]);
    }

    @Implementation
    protected void native_reset() {
        chunks.clear();
        version = null;
    }
}
