package io.github.obleno.dmc4recomp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The game's files in {@code <external files>/game}: imports (a picked .zip, a picked folder or
 * the OBB), the check against what the last import wrote, the packaged shaders and the saves.
 *
 * <p>The list of the last import lives beside the game folder, in {@code game-files.txt}: one
 * {@code size<TAB>relative path} line per file written. A failed import keeps the previous list.
 */
final class GameFiles {
    private static final String TAG = "GameFiles";
    /** Bytes between two progress reports within one file. */
    private static final long STEP = 8L << 20;

    /** Import progress: the file being written and the fraction of the source read so far. */
    interface Progress { void on(String name, float fraction); }

    /** Result of {@link #verify()}. */
    static final class Check {
        /**
         * Names are relative paths as they appear in the list, in list order.
         */
        final List<String> missing = new ArrayList<>(), wrongSize = new ArrayList<>();
        /** Files in the list. */
        int expected;
        /** Listed bytes of the missing and wrong-size files. */
        long repairBytes;

        boolean ok() { return missing.isEmpty() && wrongSize.isEmpty(); }

        /** Up to n bad names, missing ones first, joined with ", ". */
        String sample(int n) {
            List<String> bad = new ArrayList<>(missing);
            bad.addAll(wrongSize);
            // n larger than the number of bad names just returns all of them; n = 0 gives "".
            return String.join(", ", bad.subList(0, Math.min(n, bad.size())));
        }
    }

    private final Context ctx;
    private final File ext;

    GameFiles(Context ctx) {
        this.ctx = ctx;
        this.ext = ctx.getExternalFilesDir(null);
    }

    File gameDir() { return new File(ext, "game"); }

    boolean gameReady() { return new File(gameDir(), "default.xex").isFile(); }

    private File manifest() { return new File(ext, "game-files.txt"); }

    private File savesDir() { return new File(ext, "saves"); }

    // --- import

    void unzip(Uri uri, Progress p) throws IOException {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("arquivo n\u00e3o encontrado");
            // The size is 0 when the provider doesn't report one, and then the reported fraction
            // stays at 0.
            writeManifest(extract(in, sizeOf(uri), gameDir(), p));
        }
    }

    void unzip(File zip, Progress p) throws IOException {
        try (InputStream in = new FileInputStream(zip)) {
            writeManifest(extract(in, zip.length(), gameDir(), p));
        }
    }

    /** Copies a folder picked with ACTION_OPEN_DOCUMENT_TREE into the game folder. */
    void copyTree(Uri tree, Progress p) throws IOException {
        List<String[]> docs = new ArrayList<>();
        // All files are listed first, so the meter knows the total before any copying. The total
        // is the provider's COLUMN_SIZE sum, not the bytes actually read.
        Meter m = new Meter(p, listTree(tree, DocumentsContract.getTreeDocumentId(tree), "", docs));
        File dest = gameDir();
        // The canonical root is what inside() checks against and what relative() strips, so both
        // need this exact string.
        String root = mkdirs(dest).getCanonicalPath();
        Map<String, Long> wrote = new LinkedHashMap<>();
        for (String[] d : docs) {
            File f = inside(dest, root, d[1]);
            m.start(d[1]);
            Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, d[0]);
            try (InputStream in = ctx.getContentResolver().openInputStream(doc)) {
                if (in == null) throw new IOException("arquivo n\u00e3o encontrado: " + d[1]);
                long n = write(in, f, m);
                // The key is the canonical path below root, the same form verify() later resolves
                // against gameDir().
                wrote.put(relative(root, f), n);
            }
        }
        // Throwing here keeps the previous list, because writeManifest is never reached.
        if (wrote.isEmpty()) throw new IOException("a pasta est\u00e1 vazia");
        writeManifest(wrote);
    }

    /** Adds the files under the document parent to out ({id, relative path}); returns their bytes. */
    private long listTree(Uri tree, String parent, String prefix, List<String[]> out)
            throws IOException {
        String[] cols = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};
        Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        long bytes = 0;
        try (Cursor c = ctx.getContentResolver().query(kids, cols, null, null, null)) {
            if (c == null) throw new IOException("n\u00e3o foi poss\u00edvel ler a pasta");
            while (c.moveToNext()) {
                // Display names are joined with "/" to form the path below the picked folder.
                String id = c.getString(0), rel = prefix + c.getString(1);
                if (Document.MIME_TYPE_DIR.equals(c.getString(2))) {
                    bytes += listTree(tree, id, rel + "/", out);
                } else {
                    out.add(new String[] {id, rel});
                    bytes += c.getLong(3);
                }
            }
        }
        return bytes;
    }

    /**
     * Extracts every entry of the zip read from in into dest and returns the files written
     * (relative path to size). total is the zip's size, 0 when unknown.
     */
    private static Map<String, Long> extract(InputStream in, long total, File dest, Progress p)
            throws IOException {
        Meter m = new Meter(p, total);
        // Counts the compressed bytes, so the fraction follows the zip and not the output.
        InputStream counted = new FilterInputStream(in) {
            @Override public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                // -1 at end of stream is not counted.
                if (n > 0) m.add(n);
                return n;
            }
        };
        String root = mkdirs(dest).getCanonicalPath();
        Map<String, Long> wrote = new LinkedHashMap<>();
        // The buffer sits above the counter, so progress runs at most 64 KiB ahead of
        // decompression.
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(counted, 64 * 1024))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // Backslash separators become "/", so such entries land in subfolders and their
                // "..\\" segments are caught by inside().
                String name = e.getName().replace('\\', '/');
                // Directory entries are checked too, so a "../" folder is refused before it is
                // created.
                File f = inside(dest, root, name);
                if (e.isDirectory()) {
                    mkdirs(f);
                    continue;
                }
                m.start(name);
                // No meter here: the counting stream already reports the compressed bytes, and
                // passing m would count them twice.
                long n = write(zin, f, null);
                // A repeated entry name overwrites the file and the size, but keeps the name's
                // first position in the map.
                wrote.put(relative(root, f), n);
            }
        }
        // A file that is not a zip reads as one with no entries.
        if (wrote.isEmpty()) throw new IOException("o .zip est\u00e1 vazio ou \u00e9 inv\u00e1lido");
        return wrote;
    }

    /** dir/rel as a canonical file; refused when it lands outside dir (zip-slip, "../"). */
    private static File inside(File dir, String root, String rel) throws IOException {
        File f = new File(dir, rel).getCanonicalFile();
        String path = f.getPath();
        // The separator suffix stops a sibling such as "game2" from passing as inside "game".
        if (!path.equals(root) && !path.startsWith(root + File.separator)) {
            throw new IOException("entrada fora da pasta: " + rel);
        }
        return f;
    }

    private static String relative(String root, File f) {
        return f.getPath().substring(root.length() + 1);
    }

    /** The picked file's size; 0 when the provider doesn't tell. */
    private long sizeOf(Uri uri) {
        String[] cols = {OpenableColumns.SIZE};
        try (Cursor c = ctx.getContentResolver().query(uri, cols, null, null, null)) {
            // A negative size is treated as unknown (0).
            return c != null && c.moveToFirst() && !c.isNull(0) ? Math.max(0, c.getLong(0)) : 0;
        } catch (RuntimeException e) { // a provider may reject the column
            return 0;
        }
    }

    // --- check

    private void writeManifest(Map<String, Long> files) throws IOException {
        // The new list goes to a temp file and is only renamed over the old one once fully
        // written. A crash mid-write therefore leaves the previous list.
        File tmp = new File(ext, "game-files.txt.tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, Long> e : files.entrySet()) {
                // verify() splits at the first tab; the size never contains one, so a tab in the
                // name survives.
                w.write(e.getValue() + "\t" + e.getKey() + "\n");
            }
        }
        if (!tmp.renameTo(manifest())) throw new IOException("n\u00e3o foi poss\u00edvel gravar " + manifest());
    }

    /** Compares the game folder with the last import's list; null when there is no list. */
    Check verify() {
        File list = manifest();
        if (!list.isFile()) return null;
        Check c = new Check();
        File dir = gameDir();
        try (BufferedReader r = reader(list)) {
            String line;
            while ((line = r.readLine()) != null) {
                int tab = line.indexOf('\t');
                // Lines without a tab are skipped and not counted in expected.
                if (tab < 0) continue;
                // One unparsable size makes the whole check return null, as if there were no list.
                long size = Long.parseLong(line.substring(0, tab));
                String name = line.substring(tab + 1);
                File f = new File(dir, name);
                c.expected++;
                if (!f.isFile()) c.missing.add(name);
                else if (f.length() != size) c.wrongSize.add(name);
                else continue;
                c.repairBytes += size;
            }
        } catch (IOException | NumberFormatException e) {
            Log.w(TAG, "unreadable " + list, e);
            return null;
        }
        return c;
    }

    /** {files, bytes} in the game folder. */
    long[] tally() {
        long[] t = new long[2];
        // Counts every file in the game folder, including ones the list doesn't name.
        for (long size : walk(gameDir(), "", new LinkedHashMap<>()).values()) {
            t[0]++;
            t[1] += size;
        }
        return t;
    }

    long freeBytes() { return ext.getUsableSpace(); }

    File findObb() {
        File dir = ctx.getObbDir();
        File[] kids = dir == null ? null : dir.listFiles();
        if (kids == null) return null;
        Arrays.sort(kids); // main.* before patch.*
        for (File k : kids) {
            // The first .obb in sorted order wins; the extension check ignores case.
            if (k.isFile() && k.getName().toLowerCase(Locale.ROOT).endsWith(".obb")) return k;
        }
        return null;
    }

    // --- shaders

    /**
     * Copies the packaged spirv/ assets into {@code <external files>/spirv} when the installed app
     * differs from the one that last did it (stamp: spirv/.version).
     */
    void extractShadersIfUpdated() {
        // One lock for all instances: a recreated launcher starts its own extraction.
        synchronized (GameFiles.class) {
            try {
                AssetManager am = ctx.getAssets();
                String[] names = am.list("spirv");
                // With no packaged shaders, nothing is touched, including the stamp.
                if (names == null || names.length == 0) return;
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                @SuppressWarnings("deprecation")
                long code = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
                // lastUpdateTime also catches a reinstall that kept the version.
                String version = pi.versionName + " " + code + " " + pi.lastUpdateTime;
                File dir = new File(ext, "spirv");
                File stamp = new File(dir, ".version");
                if (stamp.isFile()) {
                    try (BufferedReader r = reader(stamp)) {
                        if (version.equals(r.readLine())) return;
                    }
                }
                // Without the stamp, an interrupted extraction is redone next time.
                //noinspection ResultOfMethodCallIgnored
                stamp.delete();
                // This overwrites files but never removes them, so shaders no longer packaged stay
                // in the folder.
                copyAsset(am, "spirv", dir);
                // The stamp is written last, only after every asset copied.
                try (OutputStream os = new FileOutputStream(stamp)) {
                    os.write(version.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException | PackageManager.NameNotFoundException e) {
                // A failure leaves no stamp, so the next call extracts again.
                Log.w(TAG, "shader extraction failed", e);
            }
        }
    }

    private static void copyAsset(AssetManager am, String path, File dest) throws IOException {
        String[] kids = am.list(path);
        // list() is empty for a file, which is how files are told from folders. An empty asset
        // folder is therefore opened as a file.
        if (kids != null && kids.length > 0) {
            for (String k : kids) copyAsset(am, path + "/" + k, new File(dest, k));
        } else {
            try (InputStream in = am.open(path)) {
                write(in, dest, null);
            }
        }
    }

    // --- saves

    boolean hasSaves() { return !walk(savesDir(), "", new LinkedHashMap<>()).isEmpty(); }

    /** Zips the saves folder (entries relative to it) into the picked document. */
    void zipSaves(Uri uri) throws IOException {
        File dir = savesDir();
        try (OutputStream out = ctx.getContentResolver().openOutputStream(uri)) {
            if (out == null) throw new IOException("n\u00e3o foi poss\u00edvel criar o arquivo");
            try (ZipOutputStream zout = new ZipOutputStream(out)) {
                // TreeMap gives the zip a sorted, repeatable entry order.
                for (String name : walk(dir, "", new TreeMap<>()).keySet()) {
                    zout.putNextEntry(new ZipEntry(name));
                    try (InputStream in = new FileInputStream(new File(dir, name))) {
                        copy(in, zout, null);
                    }
                    zout.closeEntry();
                }
            }
        }
    }

    /** Replaces the saves with the picked .zip's entries; the old ones stay if extraction fails. */
    void restoreSaves(Uri uri) throws IOException {
        File saves = savesDir(), tmp = new File(ext, "saves.restore");
        // Clears anything left by an earlier restore that stopped midway.
        DriverStore.deleteTree(tmp);
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("arquivo n\u00e3o encontrado");
            // extract throws on a zip with no files, so an empty or non-zip pick never touches the
            // current saves.
            extract(in, 0, tmp, null);
        } catch (IOException e) {
            DriverStore.deleteTree(tmp);
            throw e;
        }
        // The old folder is deleted first so the rename has a free target.
        DriverStore.deleteTree(saves);
        if (!tmp.renameTo(saves)) throw new IOException("n\u00e3o foi poss\u00edvel substituir os saves");
    }

    // --- helpers

    /** Reports the current file when it starts, then every STEP bytes. */
    private static final class Meter {
        private final Progress p;
        private final long total;
        /**
         * next starts at 0, so the first add() after construction reports.
         */
        private long done, next;
        private String name = "";

        Meter(Progress p, long total) { this.p = p; this.total = total; }

        void start(String n) { name = n; report(); }

        void add(long n) {
            done += n;
            if (done >= next) report();
        }

        private void report() {
            next = done + STEP;
            // The fraction is capped at 1 because the total can be an estimate, for example listed
            // sizes. With an unknown total (0) it stays 0.
            if (p != null) p.on(name, total > 0 ? Math.min(1f, (float) done / total) : 0f);
        }
    }

    /** Adds every file under dir to out (path relative to the walk's start, to size). */
    private static Map<String, Long> walk(File dir, String prefix, Map<String, Long> out) {
        // A missing folder gives null here, so the walk returns an empty map; hasSaves() is then
        // false.
        File[] kids = dir.listFiles();
        if (kids != null) {
            for (File k : kids) {
                if (k.isDirectory()) walk(k, prefix + k.getName() + "/", out);
                else out.put(prefix + k.getName(), k.length());
            }
        }
        return out;
    }

    /** Writes in to f, creating its folder; returns the bytes written. */
    private static long write(InputStream in, File f, Meter m) throws IOException {
        mkdirs(f.getParentFile());
        try (OutputStream os = new FileOutputStream(f)) {
            return copy(in, os, m);
        }
    }

    private static long copy(InputStream in, OutputStream os, Meter m) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long total = 0;
        int n;
        // Stops at end of stream; read(buf) with a non-empty buffer returns -1 there and at least
        // 1 otherwise.
        while ((n = in.read(buf)) > 0) {
            os.write(buf, 0, n);
            total += n;
            if (m != null) m.add(n);
        }
        return total;
    }

    private static File mkdirs(File dir) throws IOException {
        // An existing folder passes; only a failed create throws.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("n\u00e3o foi poss\u00edvel criar " + dir);
        return dir;
    }

    private static BufferedReader reader(File f) throws IOException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
    }
}
