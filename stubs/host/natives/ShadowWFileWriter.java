// Stand-in for the native library "friday" (WFileWriter), which can't be had: collects chunks
// (folders, files, data) under chunk paths and writes them as a WF archive (see WFArchive).
package host.natives;

import com.google.android.sdk.WFileWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(WFileWriter.class)
public class ShadowWFileWriter {
    private final Map<String, byte[]> chunks = new LinkedHashMap<>();

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup() {
        chunks.clear();
    }

    @Implementation
    protected void native_finalize() {
        chunks.clear();
    }

    /** Every file under the folder, beneath root/<folder name>, or beneath root when skipped. */
    @Implementation
    protected int native_putFolder(String root, String path, boolean skipTopFolder) {
        File folder = path == null ? null : new File(path);
        if (folder == null || !folder.isDirectory()) {
            return -1;
        }
        String base = skipTopFolder ? WFArchive.trim(root) : WFArchive.chunkPath(root, folder.getName());
        return putTree(base, folder);
    }

    private int putTree(String base, File folder) {
        File[] children = folder.listFiles();
        if (children == null) {
            return -2;
        }
        for (File child : children) {
            String chunk = WFArchive.chunkPath(base, child.getName());
            int status = child.isDirectory() ? putTree(chunk, child) : putBytes(chunk, child);
            if (status != 0) {
                return status;
            }
        }
        return 0;
    }

    private int putBytes(String chunk, File file) {
        try {
            chunks.put(chunk, Files.readAllBytes(file.toPath()));
            return 0;
        } catch (IOException e) {
            return -2;
        }
    }

    @Implementation
    protected int native_putFile(String root, String path) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            return -1;
        }
        return putBytes(WFArchive.chunkPath(root, file.getName()), file);
    }

    @Implementation
    protected int native_putData(String root, String name, byte[] content) {
        if (WFArchive.trim(name).isEmpty() || content == null) {
            return -1;
        }
        chunks.put(WFArchive.chunkPath(root, name), content.clone());
        return 0;
    }

    @Implementation
    protected String native_finish(String path) throws IOException {
        if (path == null) {
            throw new IOException("no output path");
        }
        WFArchive.write(path, chunks);
        return path;
    }

    @Implementation
    protected void native_reset() {
        chunks.clear();
    }
}
