package io.github.obleno.dmc4recomp;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Diagnostic log.
 *
 * <p>Writes a header with device info, mod settings and controls to a file in the app's
 * external files directory, then redirects the process logcat into it. The previous
 * session's log is kept alongside, and {@link #saveTo} exports both sessions plus the
 * native Vulkan layer status to a user-chosen URI.
 */
final class ModLog {
    static final String NAME = "modkit-log.txt";

    private ModLog() {
        // utility class
    }

    private static Process logcat;

    static File file(Context c) {
        return new File(c.getExternalFilesDir(null), NAME);
    }

    /** Starts the logcat capture for this process (only once per process).
     *  The previous session is kept in <code>modkit-log-anterior.txt</code>. */
    static void start(Context c) {
        // Only one capture runs per process; later calls do nothing, even with a different
        // Context.
        if (logcat != null) return;
        File log = file(c);
        File prev = new File(log.getParentFile(), "modkit-log-anterior.txt");
        //noinspection ResultOfMethodCallIgnored
        prev.delete();
        //noinspection ResultOfMethodCallIgnored
        log.renameTo(prev);
        try (FileWriter w = new FileWriter(log, false)) {
            w.write("ModKit log " + new Date() + "\n");
            w.write("Aparelho: " + Build.MANUFACTURER + " " + Build.MODEL
                    + " (" + Build.DEVICE + ")\n");
            w.write("Android " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT + "\n");
            w.write("Hardware: " + Build.HARDWARE + " / board " + Build.BOARD + "\n");
            if (Build.VERSION.SDK_INT >= 31) {
                w.write("SoC: " + Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL + "\n");
            }
            w.write("Configuracao do mod: " + ModSettings.prefs(c).getAll() + "\n");
            w.write("Controles: " + c.getSharedPreferences("controls", Context.MODE_PRIVATE).getAll() + "\n\n");
        } catch (IOException e) {
            Log.w("ModKit", "cabecalho do log", e);
        }
        try {
            // The capture is limited to this process. With "-r 4096 -n 1", logcat rotates at 4096
            // KiB and keeps a single old file.
            logcat = new ProcessBuilder("logcat", "-v", "time",
                            "--pid=" + android.os.Process.myPid(),
                            "-r", "4096", "-n", "1", "-f", log.getPath())
                    .redirectErrorStream(true)
                    .start();
        } catch (IOException e) {
            Log.w("ModKit", "logcat indisponivel", e);
        }
    }

    /** Writes the diagnostic (previous session + native status + current session)
     *  to the given URI. */
    static void saveTo(Context c, Uri dest) throws IOException {
        try (OutputStream out = c.getContentResolver().openOutputStream(dest)) {
            // openOutputStream can return null; that is turned into an IOException, so callers see
            // only one kind of failure.
            if (out == null) throw new IOException("destino indisponivel");
            File prev = new File(file(c).getParentFile(), "modkit-log-anterior.txt");
            // The section headers are written only when a previous session exists, so a first-run
            // export holds just the native status and the current log.
            if (prev.isFile()) {
                out.write("===== SESSAO ANTERIOR =====\n".getBytes());
                copy(prev, out);
                out.write("\n===== SESSAO ATUAL =====\n".getBytes());
            }
            out.write(("Camada Vulkan:\n"
                    + (ModNative.LOADED ? ModNative.status() : "nao carregou")
                    + "\n\n").getBytes());
            copy(file(c), out);
        }
    }

    private static void copy(File src, OutputStream out) throws IOException {
        if (!src.isFile()) return;
        try (InputStream in = new FileInputStream(src)) {
            byte[] buf = new byte[65536];
            // The loop stops at the first read that returns 0 or -1, so an empty file writes
            // nothing.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }
}
