package io.github.obleno.dmc4recomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's file jobs: imports, the broken-files check, saves backup and restore. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-hdpi")
public class LauncherFilesTest {
    private static final String[] GAME = {"default.xex", "XEX2-main", "data/one.arc", "first archive",
            "data/two.arc", "the second archive"};
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void zipImportInstallsAndStartsGame() throws Exception {
        Activity a = launcher();
        pickZip(a, zip("game.zip", GAME));
        assertNotNull(text(a, a.getString(R.string.busy_copying))); // before the worker reports back
        assertTrue(views(a, HomeUi.ProgressLine.class).get(0).isShown());

        waitFor(a::isFinishing);
        assertTrue(gameStarted(a));
        assertGameInstalled();
    }

    @Test
    public void zipWithoutXexIsRefused() throws Exception {
        Activity a = launcher();
        pickZip(a, zip("other.zip", "readme.txt", "not a game", "music/track.ogg", "ogg"));

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(a.getString(R.string.error_not_game),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(gameStarted(a));
    }

    @Test
    public void brokenFilesAreReportedAndPlayAnywayStarts() throws Exception {
        GameFiles files = new GameFiles(ctx);
        files.unzip(zip("game.zip", GAME), null);
        assertTrue(new File(files.gameDir(), "data/one.arc").delete());
        write(new File(files.gameDir(), "data/two.arc"), "cut");
        GameFiles.Check c = files.verify();
        assertEquals(3, c.expected);
        assertEquals(List.of("data/one.arc"), c.missing);
        assertEquals(List.of("data/two.arc"), c.wrongSize);
        assertEquals(GAME[3].length() + GAME[5].length(), c.repairBytes);

        Activity a = launcher();
        waitFor(() -> text(a, a.getString(R.string.state_broken)) != null); // the launcher's own check
        key(a, KeyEvent.KEYCODE_BUTTON_A); // JOGAR, selected at start
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.state_broken), shadowOf(d).getTitle().toString());
        String message = shadowOf(d).getMessage().toString();
        assertTrue(message, message.contains("data/one.arc, data/two.arc"));
        assertFalse(gameStarted(a));

        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // play anyway
        waitFor(a::isFinishing);
        assertTrue(gameStarted(a));
    }

    @Test
    public void folderImportCopiesTree() throws Exception {
        File tree = new File(ctx.getCacheDir(), "tree");
        for (int i = 0; i < GAME.length; i += 2) write(new File(tree, GAME[i]), GAME[i + 1]);
        Robolectric.setupContentProvider(TreeProvider.class, TreeProvider.AUTHORITY);

        Activity a = launcher();
        option(a, 7); // Importar de uma pasta
        Uri uri = DocumentsContract.buildTreeDocumentUri(TreeProvider.AUTHORITY, "tree");
        answer(a, 1, Intent.ACTION_OPEN_DOCUMENT_TREE, uri);

        waitFor(a::isFinishing);
        assertTrue(gameStarted(a));
        assertGameInstalled();
    }

    @Test
    public void savesBackUpAndRestore() throws Exception {
        Activity a = launcher();
        option(a, 8); // Fazer backup dos saves, with no saves yet
        assertEquals(1f, text(a, a.getString(R.string.say_no_saves)).getAlpha(), 0f);
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        File saves = new File(ctx.getExternalFilesDir(null), "saves");
        write(new File(saves, "slot1.sav"), "first save");
        write(new File(saves, "profile/options.bin"), "\u0001\u0002options");
        key(a, KeyEvent.KEYCODE_BUTTON_A); // the backup row is still selected
        File backup = new File(ctx.getCacheDir(), "backup.zip");
        answer(a, 4, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(backup));
        waitFor(() -> text(a, a.getString(R.string.say_saved)) != null);
        try (ZipFile z = new ZipFile(backup)) { // their content is checked after the restore
            assertEquals(List.of("profile/options.bin", "slot1.sav"),
                    Collections.list(z.entries()).stream().map(ZipEntry::getName).sorted().toList());
        }

        write(new File(saves, "slot1.sav"), "overwritten");
        assertTrue(new File(saves, "profile/options.bin").delete());
        write(new File(saves, "slot9.sav"), "newer save");
        option(a, 9); // Restaurar saves
        answer(a, 3, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(backup));
        View restore = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.restore), ((TextView) restore).getText().toString());
        restore.performClick();
        waitFor(() -> text(a, a.getString(R.string.say_restored)) != null);
        assertEquals("first save", read(new File(saves, "slot1.sav")));
        assertEquals("\u0001\u0002options", read(new File(saves, "profile/options.bin")));
        assertFalse(new File(saves, "slot9.sav").exists());
    }

    @Test
    public void verifyNeedsAnImportAndZipSlipIsRefused() throws Exception {
        GameFiles files = new GameFiles(ctx);
        assertNull(files.verify());
        File zip = zip("evil.zip", "default.xex", "x", "../evil.txt", "outside");
        try {
            files.unzip(zip, null);
            fail("an entry outside the game folder was accepted");
        } catch (IOException expected) {
        }
        assertFalse(new File(files.gameDir().getParentFile(), "evil.txt").exists());
        assertNull(files.verify()); // the failed import wrote no list
    }

    /**
     * Serves cache/tree on the DocumentsContract URIs (ids: paths under cache). Not a
     * DocumentsProvider: Robolectric calls its final 5-argument query, which throws.
     */
    public static class TreeProvider extends ContentProvider {
        static final String AUTHORITY = "io.github.obleno.dmc4recomp.test.tree";

        @Override public boolean onCreate() { return true; }

        private File file(String id) { return new File(getContext().getCacheDir(), id); }

        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            String parent = DocumentsContract.getDocumentId(uri); // .../document/<parent>/children
            for (File f : file(parent).listFiles()) {
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, parent + "/" + f.getName())
                        .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain")
                        .add(Document.COLUMN_SIZE, f.length());
            }
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File f = file(DocumentsContract.getDocumentId(uri));
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
    }

    private void assertGameInstalled() throws IOException {
        GameFiles files = new GameFiles(ctx);
        for (int i = 0; i < GAME.length; i += 2) {
            assertEquals(GAME[i + 1], read(new File(files.gameDir(), GAME[i])));
        }
        assertTrue(files.verify().ok());
        assertEquals(3, files.verify().expected);
    }

    private static Activity launcher() {
        Activity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** IMPORTAR JOGO (D-pad down twice, A), then the picker returns the zip. */
    private static void pickZip(Activity a, File zip) {
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_BUTTON_A);
        answer(a, 2, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(zip));
    }

    /** Checks the picker the launcher opened and returns uri from it. */
    private static void answer(Activity a, int request, String action, Uri uri) {
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(request, pick.requestCode);
        assertEquals(action, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Opens the options (menu button 1), moves down to the row and presses A. */
    private static void option(Activity a, int row) {
        views(a, HomeUi.MenuButton.class).get(1).performClick();
        for (int i = 0; i < row; i++) key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_BUTTON_A);
    }

    /** Whether GameActivity is among the activities started since the last call. */
    private static boolean gameStarted(Activity a) {
        boolean game = false;
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            game |= new ComponentName(a, GameActivity.class).equals(i.getComponent());
        }
        return game;
    }

    /** The shown TextView with exactly this text (a toast keeps it after fading), or null. */
    private static TextView text(Activity a, String text) {
        for (TextView t : views(a, TextView.class)) if (t.isShown() && text.contentEquals(t.getText())) return t;
        return null;
    }

    /** The launcher's views of that type, in tree order. */
    private static <T extends View> List<T> views(Activity a, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (List<View> todo = new ArrayList<>(List.of(a.getWindow().getDecorView())); !todo.isEmpty(); ) {
            View v = todo.remove(0);
            if (type.isInstance(v)) out.add(type.cast(v));
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                todo.add(((ViewGroup) v).getChildAt(i));
            }
        }
        return out;
    }

    /** Runs the main looper until cond holds, for at most about 10 s. */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** A zip under the cache dir with the given {name, content} pairs. */
    private File zip(String name, String... entries) throws IOException {
        File f = new File(ctx.getCacheDir(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes(UTF_8));
                z.closeEntry();
            }
        }
        return f;
    }

    private static void write(File f, String content) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(UTF_8));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), UTF_8);
    }
}
