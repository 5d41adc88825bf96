package io.github.obleno.dmc4recomp;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Driver store: a flat folder directory {@code drivers/<id>/}, one folder per slot, each with:
 * <ul>
 *   <li>meta.json — AdrenoTools format ({@code libraryName}/{@code name}). The
 *       folder identifies the slot; {@code name} in the metadata gives the label;</li>
 *   <li>the library file named by {@code libraryName}.</li>
 * </ul>
 * Selection lives in ModSettings (driver_id).
 */
final class DriverStore {

    private DriverStore() {}

    /**
     * Driver slots inside drivers/: each subfolder with meta.json and an
     * existing libraryName is listed. Label: {@code name} from the metadata.
     */
    static final class Driver {
        /** Folder name inside drivers/ (what goes in driver_id). */
        final String id;
        /** Slot folder: contains meta.json and {@link #library}. */
        final File dir;
        /** Label (meta "name" or folder name). */
        final String name;
        /** Library file name inside {@link #dir}. */
        final String library;
        /** Version and description from the metadata (may be empty). */
        final String description;

        Driver(String id, File dir, String name, String library, String description) {
            this.id = id; this.dir = dir; this.name = name;
            this.library = library; this.description = description;
        }
    }

    static File root(Context ctx) { return new File(ctx.getFilesDir(), "drivers"); }

    /** Lists SUBFOLDERS with meta.json + library (direct .so in drivers/ is ignored). */
    static List<Driver> list(Context ctx) {
        List<Driver> out = new ArrayList<>();
        // A null listing (no drivers/ folder yet, or it cannot be read) yields an empty list
        // rather than an error.
        File[] kids = root(ctx).listFiles();
        if (kids == null) return out;
        for (File k : kids) {
            Driver d = read(k);
            if (d != null) out.add(d);
        }
        return out;
    }

    /** Reads the slot from drivers/{@code name}/; null if missing/invalid. */
    static Driver find(Context ctx, String name) {
        return read(new File(root(ctx), name));
    }

    // --- install by .zip ---

    /**
     * Imports a .zip in the AdrenoTools format (meta.json next to the library;
     * folders inside the zip are flattened) into drivers/{folder}/. The folder
     * name comes from the metadata. Returns the installed {@link Driver} (or throws
     * IOException on an invalid zip).
     */
    static Driver importZip(Context ctx, Uri uri) throws IOException {
        File tmp = new File(root(ctx), ".import");
        // Clears leftovers of an earlier import that failed midway, so stale files never mix into
        // this one.
        deleteTree(tmp);
        if (!tmp.mkdirs()) throw new IOException("n\u00e3o foi poss\u00edvel criar " + tmp);
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("arquivo n\u00e3o encontrado");
            ZipInputStream zin = new ZipInputStream(in);
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                // Keeps only the last path segment, so entries in subfolders land flat in the
                // staging folder and "../" segments cannot leave it.
                String base = new File(e.getName()).getName();
                // Names outside this set, including an empty base name, are dropped rather than
                // written.
                if (!base.matches("[A-Za-z0-9_.+-]+")) continue; // skip unusual names
                // Two entries with the same base name in different folders overwrite each other;
                // the last one wins.
                try (OutputStream os = new FileOutputStream(new File(tmp, base))) {
                    copy(zin, os);
                }
            }
        }
        if (!new File(tmp, "meta.json").isFile()) {
            deleteTree(tmp);
            throw new IOException("o .zip n\u00e3o tem meta.json (use um driver no formato AdrenoTools)");
        }
        // The staging folder is a valid slot only if meta.json parses and names a library file
        // that was extracted.
        Driver d = read(tmp); // validates libraryName
        if (d == null) {
            deleteTree(tmp);
            throw new IOException("meta.json inv\u00e1lido ou libraryName n\u00e3o encontrado no .zip");
        }
        // Example: a meta name "Turnip v24.1 (r1)" gives the folder "Turnip_v24.1_r1_".
        String folder = d.name.replaceAll("[^A-Za-z0-9_.-]+", "_");
        // A leading dot is avoided so the folder can't be ".import", "." or "..", which would
        // clash with staging or escape drivers/.
        if (folder.isEmpty() || folder.startsWith(".")) folder = "driver_" + System.currentTimeMillis();
        File dest = new File(root(ctx), folder);
        // An existing slot with the same folder name is replaced wholesale, not merged.
        deleteTree(dest); // replaces a slot with the same name
        if (!tmp.renameTo(dest)) {
            deleteTree(tmp);
            throw new IOException("n\u00e3o foi poss\u00edvel instalar o driver");
        }
        // Re-read from the final path so the returned Driver's id and dir point at the installed
        // folder, not at ".import".
        return read(dest);
    }

    /** Removes a slot (recursive). */
    static void delete(Context ctx, String name) {
        deleteTree(new File(root(ctx), name));
    }

    /**
     * Depth-first: children go first because File.delete only removes empty folders; failures are
     * ignored.
     */
    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        copy(in, os);
        return os.toByteArray();
    }

    private static void copy(InputStream in, OutputStream os) throws IOException {
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
    }

    private static Driver read(File slot) {
        File meta = new File(slot, "meta.json");
        if (!meta.isFile()) return null;
        try (InputStream in = new FileInputStream(meta)) {
            JSONObject j = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            String lib = j.optString("libraryName", "");
            // The slot is rejected when libraryName is missing or the named file is absent, so
            // list and find never return a slot without its library.
            if (lib.isEmpty() || !new File(slot, lib).isFile()) return null;
            String desc = j.optString("description", "");
            String version = j.optString("driverVersion", "");
            // info line: [version] + description
            String info = !version.isEmpty()
                    ? version + (desc.isEmpty() ? "" : " - " + desc) : desc;
            // The id always comes from the folder name, while the label falls back to it when meta
            // has no "name".
            return new Driver(slot.getName(), slot,
                    j.optString("name", slot.getName()), lib, info);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** Driver that was reverted to the system one after the last session crashed; empty if none. */
    static String lastCrashReverted = "";
}
