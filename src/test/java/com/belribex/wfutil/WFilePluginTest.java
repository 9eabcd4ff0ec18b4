/*
 * Round-trips the wf archive format through two channels. Under a writer id, the writer gathers
 * folders, files and raw bytes into chunk paths, and finish writes the archive. Under a reader id,
 * the reader opens that archive by path or from its bytes, then lists or loads chunks. Each id
 * keeps its state between calls, so put, finish, then setDataSource, list and load must come in
 * that order, and reset or release clears that state.
 */
package com.belribex.wfutil;

import com.belribex.AppTest;

import org.json.JSONArray;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WFilePluginTest extends AppTest {
    private static final String WRITER = "com.belribex.wfutil/wf_writer";
    private static final String READER = "com.belribex.wfutil/wf_reader";

    /**
     * Turns alternating key and value arguments into a map; keys must be Strings, and an odd count
     * throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private Object write(String method, Object... pairs) {
        return host.call(WRITER, method, args(pairs)).value;
    }

    private Object read(String method, Object... pairs) {
        return host.call(READER, method, args(pairs)).value;
    }

    /**
     * Reads the JSON array a list call answers into a set of paths, with each folder marked by a
     * trailing slash, so entry order doesn't matter; a folder entry flat/sub becomes flat/sub/.
     */
    private static Set<String> list(Object json) throws Exception {
        JSONArray array = new JSONArray((String) json);
        Set<String> chunks = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            chunks.add(array.getJSONObject(i).getString("path") + (array.getJSONObject(i).getBoolean("isDir") ? "/" : ""));
        }
        return chunks;
    }

    @Test
    public void writtenArchiveReadsBack() throws Exception {
        File dir = Files.createTempDirectory("wf").toFile();
        File folder = new File(dir, "filter");
        new File(folder, "sub").mkdirs();
        Files.write(new File(folder, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(folder, "sub/b.txt").toPath(), "b".getBytes());
        File single = new File(dir, "c.bin");
        Files.write(single.toPath(), new byte[]{1, 2, 3});
        String out = new File(dir, "out.wf").getPath();

        // Without skipInputTopFolder the folder keeps its own name under the parent path, so its
        // files sit under res/filter/.
        assertEquals(0, write("putFolder", "wfId", "w", "chunkParentPath", "res", "input", folder.getPath()));
        // With skipInputTopFolder the folder's contents go straight under flat, giving flat/a.txt
        // and flat/sub/.
        assertEquals(0, write("putFolder", "wfId", "w", "chunkParentPath", "flat", "input", folder.getPath(), "skipInputTopFolder", true));
        assertEquals(0, write("putFile", "wfId", "w", "chunkParentPath", "", "input", single.getPath()));
        assertEquals(0, write("putData", "wfId", "w", "chunkParentPath", "meta", "chunkName", "info.json", "input", "{}".getBytes()));
        // A put answers 0 on success and a negative code when the input file is missing; the
        // archive still finishes afterwards.
        assertTrue((Integer) write("putFile", "wfId", "w", "chunkParentPath", "", "input", "/no/such/file") < 0);
        assertEquals(out, write("finish", "wfId", "w", "output", out));

        assertEquals(true, read("setDataSource", "wfId", "r", "wfPath", out));
        assertNotNull(read("version", "wfId", "r"));
        // A listing gives only the direct children of the parent path: res holds just filter/, not
        // the files below it.
        assertEquals(Set.of("res/", "flat/", "c.bin", "meta/"), list(read("list", "wfId", "r", "chunkParentPath", "")));
        assertEquals(Set.of("res/filter/"), list(read("list", "wfId", "r", "chunkParentPath", "res")));
        assertEquals(Set.of("flat/a.txt", "flat/sub/"), list(read("list", "wfId", "r", "chunkParentPath", "flat")));
        assertArrayEquals("b".getBytes(), (byte[]) read("load", "wfId", "r", "chunkPath", "res/filter/sub/b.txt"));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) read("load", "wfId", "r", "chunkPath", "c.bin"));
        assertNull(read("load", "wfId", "r", "chunkPath", "missing"));

        // A second reader id opens the same archive from its bytes, independently of r.
        assertEquals(true, read("setDataSourceWithWFData", "wfId", "bytes", "wfData", Files.readAllBytes(new File(out).toPath())));
        assertArrayEquals("{}".getBytes(), (byte[]) read("load", "wfId", "bytes", "chunkPath", "meta/info.json"));
        // reset leaves the id with no source, so a later load answers null.
        read("reset", "wfId", "bytes");
        assertNull(read("load", "wfId", "bytes", "chunkPath", "meta/info.json"));
        // After release the id is gone, and version answers null.
        read("release", "wfId", "r");
        assertNull(read("version", "wfId", "r"));
    }

    @Test
    public void notAnArchiveIsRefusedAndReleaseStartsAfresh() throws Exception {
        File text = File.createTempFile("plain", ".txt");
        Files.write(text.toPath(), "not an archive".getBytes());
        assertEquals(false, read("setDataSource", "wfId", "r", "wfPath", text.getPath()));
        assertEquals(false, read("setDataSource", "wfId", "r", "wfPath", "/no/such.wf"));

        // release on the writer drops the chunk put before it, so the later finish writes an
        // archive whose root lists as an empty JSON array.
        write("putData", "wfId", "w", "chunkParentPath", "", "chunkName", "x", "input", new byte[]{9});
        write("release", "wfId", "w");
        String out = File.createTempFile("empty", ".wf").getPath();
        write("finish", "wfId", "w", "output", out);
        read("setDataSource", "wfId", "r", "wfPath", out);
        assertEquals("[]", read("list", "wfId", "r", "chunkParentPath", ""));
        // finish answers null when the output's folder doesn't exist.
        assertNull(write("finish", "wfId", "w", "output", "/no/such/dir/out.wf"));
    }
}
