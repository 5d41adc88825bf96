/*
 * Runs the home screen: it builds a full-screen layout in code over a video background, with a
 * four-item menu, a status panel, an options panel and a fading toast. Keys, touch and joystick
 * all drive one selection index, which goes to the menu or, while the options panel is visible, to
 * the panel. Slow work (verifying, importing, OBB extraction, save backup and restore) runs on
 * background threads through runTask and returns to the UI thread with runOnUiThread. The volatile
 * busy flag stays set for the whole of such a task, so new picks, refreshes and game starts are
 * refused meanwhile. Document pickers report back through onActivityResult by request code, and
 * every import ends in afterImport, which verifies the files and then launches the game or warns.
 */
package io.github.obleno.dmc4recomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apkvision.dmc4.Entry;

/**
 * Tela inicial: menu principal sobre um video de fundo, com o estado da instalacao,
 * o painel de opcoes e a importacao dos arquivos do jogo.
 */
public class LauncherActivity extends Activity {

    static final String EXTRA_HOME = "home";
    /**
     * When the launching intent carries this extra as true, onCreate calls startGame right after
     * the first refresh; startGame still refuses if the game is not ready.
     */
    static final String EXTRA_AUTOSTART = "autostart";

    /**
     * Request codes that onActivityResult uses to tell picker results apart: PICK_FOLDER and
     * PICK_ZIP share the import path, while PICK_SAVES and EXPORT_SAVES each take their own
     * branch.
     */
    private static final int PICK_FOLDER = 1;
    private static final int PICK_ZIP = 2;
    private static final int PICK_SAVES = 3;
    private static final int EXPORT_SAVES = 4;

    private HomeUi ui;
    private GameFiles files;
    private VideoBackground background;
    private SettingsPanel options;
    private FrameLayout rootView;
    private ControlsEditor editor;

    private TextView stateText;
    private TextView metaText;
    private TextView pathText;
    private HomeUi.ProgressLine progressLine;
    private TextView toast;

    /**
     * Holds the buttons in the same order as the items array, so a list index equals the case
     * number in activate.
     */
    private final List<HomeUi.MenuButton> buttons = new ArrayList<>();
    private int selected;
    /**
     * Last quantized joystick direction, compared in onGenericMotionEvent so that holding the
     * stick acts only once.
     */
    private int lastStick;
    /**
     * Set on the UI thread by runTask and startGame for the whole span of a background job, and
     * cleared on the UI thread when the job ends.
     */
    private volatile boolean busy;
    /**
     * Result of the last verification, written from refresh's worker thread and read in activate;
     * null until a check finishes, and a null value is treated as not broken.
     */
    private volatile GameFiles.Check check;

    /**
     * Only one editor can exist at a time; its close callback removes the view and clears the
     * field, so onKeyDown returns to normal menu navigation.
     */
    private void openEditor() {
        if (editor != null) return;
        editor = new ControlsEditor(ui, new Settings(this), saved -> {
            rootView.removeView(editor);
            editor = null;
        });
        editor.setBackgroundColor(DmcTheme.GROUND);
        rootView.addView(editor, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Entry.show(this);
        ui = new HomeUi(this);
        files = new GameFiles(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(DmcTheme.GROUND);
        background = new VideoBackground(this, ui);
        background.addTo(root);

        // -------- topo: apresentacao + logo (ou titulo) + subtitulo --------
        TextView presents = ui.text(getString(R.string.home_presents), 1.2f, DmcTheme.TEXT_MUTED, ui.ui);
        presents.setLetterSpacing(0.16f);
        root.addView(presents, ui.at(3.6f, 0.9f, -2, -2));

        Bitmap logo = ui.loadAsset("launcher/logo.png");
        if (logo != null) {
            ImageView logoView = new ImageView(this);
            logoView.setImageBitmap(logo);
            logoView.setAdjustViewBounds(true);
            root.addView(logoView, ui.at(3.6f, 3.3f, 25, -2));
        } else {
            // sem logo no pacote: titulo em texto
            TextView title = ui.text(getString(R.string.home_title), 3.6f, DmcTheme.TEXT, ui.display);
            title.setLineSpacing(0, 0.95f);
            title.setLetterSpacing(0.04f);
            title.setShadowLayer(ui.u * 0.5f, 0, ui.u * 0.2f, 0xFF000000);
            root.addView(title, ui.at(3.5f, 4.2f, -2, -2));
        }
        TextView subtitle = ui.text(getString(R.string.home_subtitle), 1.15f, DmcTheme.ACCENT_LIGHT, ui.ui);
        subtitle.setLetterSpacing(0.1f);
        root.addView(subtitle, ui.at(3.6f, 16.2f, -2, -2));

        // -------- menu principal --------
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackground(ui.plate());
        menu.setPadding(ui.px(1.2f), ui.px(1.2f), ui.px(1.2f), ui.px(1.5f));

        // Each row is a label plus a short tag shown on the button; the row order must match the
        // switch in activate (play, options, files, quit).
        String[][] items = {
                {getString(R.string.menu_play), ""},
                {getString(R.string.menu_options), ""},
                {getString(R.string.menu_files), ".zip"},
                {getString(R.string.menu_quit), ""},
        };
        for (int i = 0; i < items.length; i++) {
            HomeUi.MenuButton button = ui.new MenuButton(items[i][0], items[i][1]);
            // The index is copied into a final local for the lambda; a click both selects and
            // activates, so touch follows the same path as the pad's confirm button.
            final int index = i;
            button.setOnClickListener(v -> {
                select(index);
                activate();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ui.px(3.1f));
            // Spacing goes only between rows, never above the first.
            if (i > 0) lp.topMargin = ui.px(0.55f);
            menu.addView(button, lp);
            buttons.add(button);
        }
        root.addView(menu, ui.at(3.4f, 18.6f, 25, -2));

        // -------- status (canto inferior esquerdo): estado do jogo + progresso ao importar --------
        LinearLayout status = new LinearLayout(this);
        status.setOrientation(LinearLayout.VERTICAL);
        status.setBackground(ui.plate());
        status.setPadding(ui.px(1.4f), ui.px(0.9f), ui.px(1.8f), ui.px(1.1f));
        stateText = ui.text("", 1.3f, DmcTheme.READY, ui.display);
        stateText.getPaint().setFakeBoldText(true);
        metaText = ui.text("", 1.05f, DmcTheme.TEXT_MUTED, ui.ui);
        metaText.setLetterSpacing(0.04f);
        metaText.setMaxWidth(ui.px(52f));
        // mostra a pasta do jogo
        pathText = ui.text(getString(R.string.game_folder, files.gameDir().getPath()), 0.9f, DmcTheme.ACCENT_LIGHT, ui.ui);
        pathText.setMaxWidth(ui.px(60f));
        progressLine = ui.new ProgressLine();
        status.addView(stateText);
        status.addView(metaText);
        status.addView(pathText);
        status.addView(progressLine, new LinearLayout.LayoutParams(ui.px(26f), ui.px(0.9f)));
        FrameLayout.LayoutParams statusLp = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.BOTTOM);
        statusLp.leftMargin = ui.px(3.4f);
        statusLp.bottomMargin = ui.px(2.2f);
        root.addView(status, statusLp);

        // -------- versao, direita embaixo --------
        TextView version = ui.text(getString(R.string.version, versionName()), 1.15f, DmcTheme.TEXT, ui.ui);
        version.setLetterSpacing(0.05f);
        FrameLayout.LayoutParams versionLp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
        versionLp.rightMargin = ui.px(2.6f);
        versionLp.bottomMargin = ui.px(2.4f);
        root.addView(version, versionLp);

        // -------- dicas de botoes do controle, direita em cima --------
        LinearLayout pads = new LinearLayout(this);
        pads.addView(ui.padHint("A", getString(R.string.hint_select), 0xFF3E9A3A));
        pads.addView(ui.padHint("B", getString(R.string.hint_back), 0xFFC8321E));
        FrameLayout.LayoutParams padsLp = new FrameLayout.LayoutParams(-2, -2,
                Gravity.END | Gravity.TOP);
        padsLp.rightMargin = ui.px(2.6f);
        padsLp.topMargin = ui.px(2.0f);
        root.addView(pads, padsLp);

        // -------- Options --------
        options = new SettingsPanel(ui, new Settings(this), R.string.options_title,
                new SettingsPanel.Host() {
                    @Override public void onAction(String key) {
                        if (key.equals("editor")) openEditor();
                        else if (key.equals("folder")) pick(PICK_FOLDER);
                        else if (key.equals("backup")) backUpSaves();
                        else if (key.equals("restore")) pick(PICK_SAVES);
                    }
                    @Override public void onChanged(String key) { }
                    @Override public boolean restartPending(String key) {
                        return GameActivity.restartPending(LauncherActivity.this, key);
                    }
                });
        // Row order is the order that options.move walks; rows built with a fourth resource carry
        // the keys that onAction turns into actions.
        options.setRows(
                new SettingsPanel.Spec("fill", R.string.opt_fill, R.string.opt_fill_sub),
                new SettingsPanel.Spec("fps", R.string.opt_fps, R.string.opt_fps_sub),
                new SettingsPanel.Spec("res", R.string.opt_res, R.string.opt_res_sub),
                new SettingsPanel.Spec("touch", R.string.opt_touch, 0),
                new SettingsPanel.Spec("opacity", R.string.opt_opacity, 0),
                new SettingsPanel.Spec("size", R.string.opt_size, 0),
                new SettingsPanel.Spec("editor", R.string.menu_editor, R.string.editor_hint, R.string.choose),
                new SettingsPanel.Spec("folder", R.string.opt_folder, R.string.opt_folder_sub, R.string.choose),
                new SettingsPanel.Spec("backup", R.string.opt_backup, R.string.opt_backup_sub, R.string.choose),
                new SettingsPanel.Spec("restore", R.string.opt_restore, R.string.opt_restore_sub, R.string.choose));
        // Starts hidden; this visibility is the only state optionsOpen reads, and it decides
        // whether input goes to the panel or to the menu.
        options.setVisibility(View.GONE);
        FrameLayout.LayoutParams optionsLp = new FrameLayout.LayoutParams(ui.px(40f), -2,
                Gravity.END | Gravity.CENTER_VERTICAL);
        optionsLp.rightMargin = ui.px(3.0f);
        root.addView(options, optionsLp);

        // -------- toast --------
        toast = ui.text("", 1.3f, DmcTheme.TEXT, ui.ui);
        toast.setBackground(ui.plate());
        toast.setPadding(ui.px(2.2f), ui.px(0.9f), ui.px(2.2f), ui.px(0.9f));
        // Starts transparent; say() makes it opaque and fades it back out.
        toast.setAlpha(0f);
        FrameLayout.LayoutParams toastLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        toastLp.bottomMargin = ui.px(6.5f);
        root.addView(toast, toastLp);

        setContentView(root);
        // Kept so openEditor can add and remove the editor overlay on top of everything else.
        rootView = root;
        // Called after setContentView so that root is already inside the window's view tree when
        // the insets controller is looked up.
        hideSystemBars(root);

        // extrai os shaders em segundo plano se o app foi atualizado
        new Thread(files::extractShadersIfUpdated).start();

        // Highlights the first button and paints the install state before any autostart; startGame
        // checks gameReady again, so autostart on a missing install does nothing.
        select(0);
        refresh();
        if (getIntent().getBooleanExtra(EXTRA_AUTOSTART, false)) startGame();
    }

    private boolean optionsOpen() {
        return options.getVisibility() == View.VISIBLE;
    }

    private void showOptions(boolean show) {
        options.setVisibility(show ? View.VISIBLE : View.GONE);
        // The panel is reset each time it is shown, not when it is hidden.
        if (show) options.reset();
    }

    private void select(int i) {
        // Adding the size before the modulo keeps the index non-negative when moving up from the
        // top: with 4 buttons, select(-1) gives (-1+4)%4 = 3 (Quit), and select(4) gives 8%4 = 0.
        selected = (i + buttons.size()) % buttons.size();
        for (int j = 0; j < buttons.size(); j++) buttons.get(j).setOn(j == selected);
    }

    private void activate() {
        // Play runs its checks in order: no install gives a toast, a failed last verification
        // opens the broken dialog, a running game asks whether to continue or restart, and only
        // then is the game started.
        switch (selected) {
            case 0: // BEGIN
                if (!files.gameReady()) { say(getString(R.string.say_import_first)); return; }
                if (check != null && !check.ok()) { showBrokenDialog(check); return; }
                if (GameActivity.running) { askContinueOrRestart(); return; }
                startGame();
                break;
            case 1: showOptions(!optionsOpen()); break; // OPTIONS
            case 2: pick(PICK_ZIP); break; // SELECT FILES
            case 3: finishAffinity(); break; // QUIT
        }
    }

    private void say(String message) {
        toast.setText(message);
        // Cancels the previous fade so that a rapid second message restarts the timing: fully
        // visible for 1600 ms, then fading over 300 ms.
        toast.animate().cancel();
        toast.setAlpha(1f);
        toast.animate().alpha(0f).setStartDelay(1600).setDuration(300).start();
    }

    // ------------------------------------------------------------------ input

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the editor is open every key is consumed here, and only the back-type keys are
        // forwarded to it.
        if (editor != null) {
            // o editor de controles consome todas as teclas; voltar e tratado por ele
            if (keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_ESCAPE
                    || keyCode == KeyEvent.KEYCODE_BACK) editor.onBack();
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: move(-1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: move(1); return true;
            // Left and right only change option values while the panel is open, but they are
            // consumed either way.
            case KeyEvent.KEYCODE_DPAD_LEFT: if (optionsOpen()) options.step(-1); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: if (optionsOpen()) options.step(1); return true;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // With the panel open, confirm steps the current row forward like DPAD_RIGHT does,
                // instead of activating a menu item.
                if (optionsOpen()) options.step(1); else activate(); return true;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
                // Back first closes the options panel; only with the panel closed does it reach
                // the default back handling.
                if (optionsOpen()) { showOptions(false); return true; }
                return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only move events from joystick sources are handled; all other generic motion falls
        // through to the default handler.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0
                && event.getAction() == MotionEvent.ACTION_MOVE) {
            float y = event.getAxisValue(MotionEvent.AXIS_Y);
            float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // The stick counts past 0.6 and the hat past 0.5; for example y = -0.8 gives -1, while
            // y = 0.3 with hatY = 0 gives 0.
            int vertical = (y < -0.6f || hatY < -0.5f) ? -1 : (y > 0.6f || hatY > 0.5f) ? 1 : 0;
            float x = event.getAxisValue(MotionEvent.AXIS_X);
            float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            int horizontal = (x < -0.6f || hatX < -0.5f) ? -1 : (x > 0.6f || hatX > 0.5f) ? 1 : 0;
            // Vertical is scaled to ±10 so both axes fit in one int and vertical wins: moving from
            // left (-1) to up-left (-10) counts as a change and moves the selection up.
            int state = vertical != 0 ? vertical * 10 : horizontal;
            // Edge-triggered: holding a direction never repeats, and going back to center stores
            // 0, so the next push acts again.
            if (state != lastStick) { // age so quando a direcao muda
                if (vertical != 0) move(vertical);
                else if (horizontal != 0 && optionsOpen()) options.step(horizontal);
            }
            lastStick = state;
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    private void move(int d) {
        if (optionsOpen()) options.move(d);
        else select(selected + d);
    }

    private void hideSystemBars(View root) {
        // Only API 30 and up hide the bars here; older versions keep them.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = root.getWindowInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    // ------------------------------------------------------------------ lifecycle / estado

    @Override
    protected void onResume() {
        super.onResume();
        background.resume();
        // Repaints the panel values on every resume, as well as refreshing the install state.
        options.paint();
        refresh();
        // onActivityResult is delivered before onResume, so when a picked import has just started,
        // busy is already set and both refresh and this OBB check return at once.
        importFromObbIfPresent();
    }

    @Override
    protected void onPause() {
        background.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        background.release();
        super.onDestroy();
    }

    /** Pinta o estado da instalacao e verifica os arquivos em segundo plano. */
    private void refresh() {
        // While a task runs, the status area shows the task's label and progress, so it must not
        // be overwritten.
        if (busy) return;
        boolean ready = files.gameReady();
        stateText.setText(ready ? R.string.state_ready : R.string.state_missing);
        stateText.setTextColor(ready ? DmcTheme.READY : DmcTheme.MISSING);
        metaText.setText(ready ? "Xbox 360" : getString(R.string.meta_missing));
        // -1 is the same value runTask uses when no bar is wanted.
        progressLine.set(-1f);
        // Play is only dimmed, not disabled; activate answers a click with the import-first toast.
        buttons.get(0).setAlpha(ready ? 1f : 0.55f);

        if (!ready) return;
        // Tallying and verifying can be slow, so they run off the UI thread; the label and color
        // set above stay until the worker posts its result.
        new Thread(() -> {
            long[] tally = files.tally();
            GameFiles.Check c = files.verify();
            check = c;
            boolean broken = c != null && !c.ok();
            // A null check counts as not broken and shows the tally; the second tally entry is
            // divided by 2^30, so 5368709120 is shown as 5.0.
            String meta = broken
                    ? getString(R.string.meta_broken, c.missing.size(), c.wrongSize.size(), c.expected)
                    : getString(R.string.meta_ready, tally[0], tally[1] / 1073741824.0);
            runOnUiThread(() -> {
                if (busy) return; // uma tarefa comecou enquanto verificava
                metaText.setText(meta);
                if (broken) {
                    stateText.setText(R.string.state_broken);
                    stateText.setTextColor(DmcTheme.MISSING);
                }
            });
        }).start();
    }

    // ------------------------------------------------------------------ inicializar

    private void showBrokenDialog(GameFiles.Check c) {
        // The repair button depends on whether an OBB is present: re-extract it, or else import a
        // zip again; play-anyway skips the repair.
        File obb = files.findObb();
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(R.string.state_broken)
                .setMessage(getString(R.string.dialog_broken,
                        c.missing.size() + c.wrongSize.size(), c.expected, c.sample(8),
                        c.repairBytes / 1073741824.0, files.freeBytes() / 1073741824.0))
                .setNegativeButton(R.string.play_anyway, (d, w) -> startGame());
        if (obb != null) {
            b.setPositiveButton(R.string.reextract, (d, w) -> extractObb(obb));
        } else {
            b.setPositiveButton(R.string.reimport, (d, w) -> pick(PICK_ZIP));
        }
        b.setNeutralButton(android.R.string.cancel, null).show();
    }

    private void askContinueOrRestart() {
        // Continue simply opens GameActivity again; restart is handed to RestartActivity.trigger.
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_running)
                .setPositiveButton(R.string.continue_game, (d, w) -> startGame())
                .setNegativeButton(R.string.restart_game, (d, w) -> RestartActivity.trigger(this))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    /** Extrai os shaders se preciso e abre a GameActivity. */
    private void startGame() {
        // busy blocks pickers and other tasks while shaders are extracted; it is cleared before
        // launching, and finish() drops the launcher from the back stack.
        if (!files.gameReady() || busy) return;
        busy = true;
        new Thread(() -> {
            files.extractShadersIfUpdated();
            runOnUiThread(() -> {
                busy = false;
                startActivity(new Intent(this, GameActivity.class));
                finish();
            });
        }).start();
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty name keeps the version label formattable when the package lookup fails.
            return "";
        }
    }

    // ------------------------------------------------------------------ dados

    /** Abre o seletor adequado: pasta (SAF tree) ou .zip (jogo ou saves). */
    private void pick(int requestCode) {
        // Pickers are refused during a task; PICK_ZIP and PICK_SAVES open one zip document, and
        // any other code opens a folder tree.
        if (busy) return;
        Intent i;
        if (requestCode == PICK_ZIP || requestCode == PICK_SAVES) {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("application/zip");
        } else {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        }
        startActivityForResult(i, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and results without a URI are ignored.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();

        if (requestCode == EXPORT_SAVES) {
            // Backup shows no progress bar, and the toast appears only when the zip was written
            // without an exception.
            runTask(getString(R.string.busy_backup), false, () -> files.zipSaves(uri),
                    () -> say(getString(R.string.say_saved)));
            return;
        }
        if (requestCode == PICK_SAVES) {
            // avisa antes de sobrescrever os saves
            new AlertDialog.Builder(this)
                    .setMessage(R.string.confirm_restore)
                    .setPositiveButton(R.string.restore, (d, w) ->
                            runTask(getString(R.string.busy_restore), false,
                                    () -> files.restoreSaves(uri),
                                    () -> say(getString(R.string.say_restored))))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        // Import callbacks come from the worker thread; showProgress posts each update to the UI
        // thread.
        GameFiles.Progress p = this::showProgress;
        runTask(getString(R.string.busy_copying), true, () -> {
            // PICK_ZIP unzips the document, and any other code that reaches this point
            // (PICK_FOLDER) copies the picked tree.
            if (requestCode == PICK_ZIP) files.unzip(uri, p);
            else files.copyTree(uri, p);
        }, this::afterImport);
    }

    /** Exporta os saves para um .zip escolhido pelo usuario. */
    private void backUpSaves() {
        // Without saves a toast is shown and no file creation picker opens.
        if (!files.hasSaves()) {
            say(getString(R.string.say_no_saves));
            return;
        }
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/zip");
        // Locale.US keeps the date digits in the suggested file name the same on any device
        // locale.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date());
        i.putExtra(Intent.EXTRA_TITLE, "DevilMayCry4-saves-" + date + ".zip");
        startActivityForResult(i, EXPORT_SAVES);
    }

    /** Se houver um OBB e o jogo nao estiver instalado por completo, extrai o OBB. */
    private void importFromObbIfPresent() {
        // Runs on every resume; after a finished install, verify passes on the worker and nothing
        // further happens.
        if (busy) return;
        File obb = files.findObb();
        if (obb == null) return;
        new Thread(() -> {
            GameFiles.Check check = files.verify();
            // Uses the same rule as elsewhere: ready, with a null check counting as passing.
            boolean installed = files.gameReady() && (check == null || check.ok());
            // Extraction is posted to the UI thread because runTask updates views.
            if (!installed) runOnUiThread(() -> extractObb(obb));
        }).start();
    }

    /** Extrai o arquivo OBB do pacote. */
    private void extractObb(File obb) {
        // The busy check repeats here because this is also reached from the broken dialog and from
        // the posted OBB check.
        if (busy) return;
        runTask(getString(R.string.busy_installing), true, () -> {
            files.unzip(obb, this::showProgress);
            GameFiles.Check check = files.verify();
            // apaga o OBB so quando a instalacao conferiu; se delete() falhar, tenta na saida
            if (files.gameReady() && (check == null || check.ok()) && !obb.delete())
                obb.deleteOnExit();
        }, this::afterImport);
    }

    /**
     * Runs on the UI thread as runTask's success callback, so this verify blocks the UI; it also
     * refreshes the stored check for activate.
     */
    private void afterImport() {
        GameFiles.Check check = files.verify();
        this.check = check;
        // Three outcomes: installed but failing verification opens the broken dialog, installed
        // with a null or passing check starts the game, and anything else reports that the import
        // was not the game.
        if (files.gameReady() && check != null && !check.ok()) {
            // importou mas a verificacao falhou: avisar antes de deixar o usuario abrir o jogo
            showBrokenDialog(check);
        } else if (files.gameReady()) {
            startGame();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_not_game)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Called from worker threads during unzip or copy, so both view updates are posted to the UI
     * thread.
     */
    private void showProgress(String name, float f) {
        runOnUiThread(() -> {
            metaText.setText(name);
            progressLine.set(f);
        });
    }

    /**
     * Lets tasks throw checked exceptions, which runTask catches and shows in a dialog.
     */
    private interface Task { void run() throws Exception; }

    /** Roda uma copia/extracao em background, mostrando erro num dialog se falhar. */
    private void runTask(String label, boolean showBar, Task task, Runnable onDone) {
        // busy is set before the thread starts so that no second task can begin; hiding the
        // options panel returns directional input to the menu.
        busy = true;
        showOptions(false);
        stateText.setTextColor(DmcTheme.TEXT);
        stateText.setText(label);
        metaText.setText("");
        // 0 shows an empty bar for the progress callbacks to fill; -1 shows none.
        progressLine.set(showBar ? 0f : -1f);
        new Thread(() -> {
            String error = null;
            try {
                task.run();
            } catch (Exception e) {
                // String.valueOf turns a null message into "null", so an exception without a
                // message still counts as a failure instead of falling through to onDone.
                error = String.valueOf(e.getMessage());
            }
            String err = error;
            runOnUiThread(() -> {
                // busy must be cleared before refresh, or refresh would return at once; onDone
                // runs only when no exception was caught.
                busy = false;
                refresh();
                if (err != null) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.error_import, err))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    onDone.run();
                }
            });
        }).start();
    }
}
