// Part of the stand-in for the native library "friday" (WFileWriter, WFileReader), which can't be
// had: a WF archive is a ZIP whose first entry ".wf-version" holds the format's version, followed by
// an entry per chunk (folders end in "/").
package host.natives;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class WFArchive {
    static final String VERSION_ENTRY = ".wf-version";
    static final String VERSION = "1.0";

    /** Chunk paths without leading or trailing slashes; "" is the root. */
    static String chunkPath(String parent, String name) {
        String p = trim(parent);
        String n = trim(name);
        return p.isEmpty() ? n : n.isEmpty() ? p : p + "/" + n;
    }

    static String trim(String path) {
        String p = path == null ? "" : path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /** Writes the files (chunk path to bytes) with every folder above them. */
    static void write(String path, Map<String, byte[]> files) throws IOException {
        TreeSet<String> folders = new TreeSet<>();
        for (String file : files.keySet()) {
            for (String p = parentOf(file); !p.isEmpty(); p = parentOf(p)) {
                folders.add(p);
            }
        }
        try (OutputStream out = new FileOutputStream(path); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(VERSION_ENTRY));
            zip.write(VERSION.getBytes(StandardCharsets.UTF_8));
            for (String folder : folders) {
                zip.putNextEntry(new ZipEntry(folder + "/"));
            }
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
            }
        }
    }

    /** Reads an archive: its version, and every chunk (folders map to null). */
    static Map<String, byte[]> read(byte[] data, String[] version) throws IOException {
        Map<String, byte[]> chunks = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry = zip.getNextEntry();
            if (entry == null || !VERSION_ENTRY.equals(entry.getName())) {
                throw new IOException("not a WF archive");
            }
            version[0] = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            while ((entry = zip.getNextEntry()) != null) {
                chunks.put(trim(entry.getName()), entry.isDirectory() ? null : zip.readAllBytes());
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("not a WF archive", e);
        }
        return chunks;
    }

    private WFArchive() {}
}
