package io.github.obleno.dmc4recomp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.IOException;

/** The pause menu's actions that leave the panel: driver import, log export and diagnostics. */
final class ModMenu {
    private ModMenu() {
    }

    /** Opens the document picker for a driver .zip; GameActivity gets the result as request 4242. */
    static void pickDriverZip(Activity activity) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/zip");
        // 4242 must match the request code GameActivity checks.
        activity.startActivityForResult(i, 4242);
    }

    /** Installs the picked driver off the UI thread, then tells the user and runs {@code done}. */
    static void onDriverZipPicked(Activity activity, Uri uri, Runnable done) {
        // The import reads and writes files, so it runs off the UI thread. The toast and done then
        // go back to the UI thread.
        new Thread(() -> {
            String message;
            try {
                message = "Driver instalado: " + DriverStore.importZip(activity, uri).name;
            } catch (IOException e) {
                message = "Falha ao importar o driver: " + e.getMessage();
            }
            // An effectively final copy for the lambda.
            String text = message;
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                // Runs after failure as well as success.
                done.run();
            });
        }).start();
    }

    /** Asks where to save the log; GameActivity gets the result as request 4243. */
    static void saveLog(Activity activity) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TITLE, ModLog.NAME);
        activity.startActivityForResult(i, 4243);
    }

    static String diagnosticsText(Context ctx) {
        SharedPreferences p = ModSettings.prefs(ctx);
        String id = p.getString("driver_id", "");
        // An empty id means the system driver. A stored id that find() doesn't resolve is shown as
        // the raw id.
        DriverStore.Driver driver = id.isEmpty() ? null : DriverStore.find(ctx, id);
        int mode = p.getInt("present_mode", 0);
        // An index past PRESENT_MODES shows the raw number.
        return "Aparelho: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT + "\n"
                + "Driver: " + (driver != null ? driver.name : id.isEmpty() ? "Driver do sistema" : id) + "\n"
                + "Renderização: " + ModSettings.renderLabel(ModSettings.renderHeight(ctx)) + "\n"
                + "Saída: " + p.getInt("output_scale", 100) + "%\n"
                + "Apresentação: " + (mode < ModSettings.PRESENT_MODES.length ? ModSettings.PRESENT_MODES[mode] : mode) + "\n"
                + "FPS do jogo: " + ModSettings.fpsLabel(ModSettings.gameFps(ctx)) + "\n"
                + "Camada Vulkan: " + (ModNative.LOADED ? ModNative.status() : "não carregou") + "\n"
                + "Log: " + ModLog.file(ctx).getPath();
    }
}
