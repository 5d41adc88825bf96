/*
 * Builds and runs a slide-in settings drawer that sits over a running game activity, assembled
 * entirely in code. The panel is a full-screen FrameLayout holding a shading view and the drawer;
 * open() re-adds it to the given parent and animates it in, and close() fades it out and detaches
 * it. Each tab rebuilds the scrolling content column from SharedPreferences, and each control
 * writes its preference straight back and then notifies the Host, the touch controls, the FPS
 * overlay or the native layer. Settings that need a restart are compared against a snapshot taken
 * at open() to decide whether the restart bar shows. Gamepad keys arrive through onKey(), which
 * switches tabs, clicks and moves focus only among views inside the drawer.
 */
package io.github.obleno.dmc4recomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pause menu drawer with the mod's settings, built as a view tree in code.
 * It covers one side of the screen while the game stays visible on the other.
 */
final class ModPanel extends FrameLayout
{
    /** Callbacks into the activity that owns the panel. */
    interface Host
    {
        void onContinue();

        void onEditor();

        void onHome();

        void onRestartGame();

        TouchControls touchControls();

        FpsOverlay fpsOverlay();

        void applyOutputScale();

        void setGameFps(int fps);

        void setLivePreview(boolean on);
    }

    /**
     * Tab titles in display order; the position here is the index that showTab() switches on and
     * that onKey() cycles through with the shoulder buttons.
     */
    private static final String[] TABS =
            {"CONTROLES", "GRÁFICOS", "DESEMPENHO", "DRIVER", "SISTEMA"};

    // Palette colours (ARGB).
    static final int CRIMSON = 0xFFD3132D;
    static final int CRIMSON_DEEP = 0xFF5C0712;
    static final int AZURE = 0xFF2E7BFF;
    static final int SILVER = 0xFFE9E7EE;
    static final int MUTED = 0xFFA39BA8;
    static final int WARN = 0xFFFFC857;
    static final int OBSIDIAN = 0xFF0B0609;
    /**
     * ROW, STROKE and CHIP have alpha below 0xFF, so the drawer gradient shows through row,
     * outline and chip backgrounds.
     */
    static final int ROW = 0x661E1218;
    static final int STROKE = 0x55B9B0C0;
    static final int CHIP = 0x8022161C;

    private final Activity game;
    private final Host host;
    private final ViewGroup parent;
    private final Typeface title;
    private final Typeface body;

    private final View edgeShade;
    private final LinearLayout drawer;
    private final LinearLayout content;
    private final ScrollView scroll;
    private final LinearLayout restartBar;
    private final List<TextView> tabViews = new ArrayList<>();

    /**
     * One drawable kept for the panel's whole life; layoutDrawer() changes its orientation and
     * colours in place rather than replacing the drawer background.
     */
    private final GradientDrawable drawerBg = new GradientDrawable();
    private boolean open;
    /**
     * Index of the selected tab; it outlives close(), so the next open() returns to the same tab.
     */
    private int tab;
    private boolean rightSide;
    /**
     * Value of restartState() captured in open(); updateRestartBar() shows the bar only while the
     * current state differs from it.
     */
    private String restartSnapshot = "";

    ModPanel(Activity game, Host host, ViewGroup parent)
    {
        super(game);
        this.game = game;
        this.host = host;
        this.parent = parent;
        title = game.getResources().getFont(R.font.anton);
        body = game.getResources().getFont(R.font.barlow_semi_condensed_semibold);
        // Side preference defaults to true, so a first run puts the drawer on the right.
        rightSide = ModSettings.prefs(game).getBoolean("panel_right", true);

        // Swallow touches so they don't reach the game underneath.
        setClickable(true);
        setFocusable(false);

        // Gradient shade over the side of the screen where the game stays visible.
        edgeShade = new View(game);
        // Added before the drawer, so FrameLayout draws it underneath; it spans the whole panel
        // and darkens the strip of game beside the drawer.
        addView(edgeShade, new FrameLayout.LayoutParams(-1, -1));

        drawer = new LinearLayout(game);
        drawer.setOrientation(LinearLayout.VERTICAL);
        drawer.setClickable(true); // swallows touches on the drawer itself
        drawer.setBackground(drawerBg);
        drawer.setElevation(dp(16));
        addView(drawer); // size and side are set in layoutDrawer()

        // Header: logo and title.
        LinearLayout header = new LinearLayout(game);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(8), dp(10), 0);

        ImageView emblem = new ImageView(game);
        Bitmap logo = loadAsset("launcher/logo.png");
        if (logo != null)
            emblem.setImageBitmap(logo);
        emblem.setAdjustViewBounds(true);
        emblem.setScaleType(ImageView.ScaleType.FIT_START);
        // Width 0 with weight 1 lets the logo take whatever width the titles and the two icon
        // buttons leave over, at a fixed 66dp height.
        header.addView(emblem, new LinearLayout.LayoutParams(0, dp(66), 1));

        LinearLayout titles = new LinearLayout(game);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(dp(10), 0, 0, 0);
        TextView brand = text("PAUSADO", 22, SILVER, title);
        brand.setSingleLine(true);
        brand.setLetterSpacing(0.08f);
        titles.addView(brand);
        TextView sub = text("MOD · AJUSTES", 11, CRIMSON, body);
        sub.setSingleLine(true);
        sub.setLetterSpacing(0.18f);
        titles.addView(sub);
        header.addView(titles, new LinearLayout.LayoutParams(-2, -2));

        // Passing true makes iconButton() install a press-and-hold touch listener and ignore the
        // empty click listener given here.
        header.addView(iconButton("\uD83D\uDC41", "Segure para ver o jogo", v -> {
        }, true));
        header.addView(iconButton("\u21C4", "Trocar o lado do menu", v -> {
            // Flipping the side saves it right away and re-runs layoutDrawer(), which rebuilds the
            // layout gravity, gradients and edge glow for the new side.
            rightSide = !rightSide;
            ModSettings.prefs(game).edit().putBoolean("panel_right", rightSide).apply();
            layoutDrawer();
        }, false));
        drawer.addView(header);

        LinearLayout commands = new LinearLayout(game);
        commands.setPadding(dp(18), dp(6), dp(18), dp(6));
        // weight() replaces the wrap-content params pill() set, so the two command buttons split
        // the row width equally.
        commands.addView(pill("▶  CONTINUAR", true, host::onContinue), weight());
        commands.addView(pill("EDITOR DE CONTROLES", false, host::onEditor), weight());
        drawer.addView(commands);

        // Tabs scroll horizontally when they don't fit.
        HorizontalScrollView tabScroll = new HorizontalScrollView(game);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabRow = new LinearLayout(game);
        tabRow.setPadding(dp(14), dp(4), dp(14), 0);
        for (int i = 0; i < TABS.length; i++)
        {
            TextView tabView = text(TABS[i], 14, MUTED, title);
            tabView.setLetterSpacing(0.08f);
            tabView.setPadding(dp(10), dp(8), dp(10), dp(10));
            tabView.setFocusable(true);
            // Copies the loop counter into an effectively final local so each click lambda keeps
            // its own tab index.
            int index = i;
            tabView.setOnClickListener(v -> showTab(index));
            focusRing(tabView, 8);
            tabRow.addView(tabView);
            tabViews.add(tabView);
        }
        tabScroll.addView(tabRow);
        drawer.addView(tabScroll);

        // Fading divider line below the tabs.
        View vein = new View(game);
        vein.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{CRIMSON, 0x99D3132D, 0x332E7BFF, 0}));
        drawer.addView(vein, new LinearLayout.LayoutParams(-1, dp(2)));

        content = new LinearLayout(game);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(18), dp(6), dp(18), dp(22));
        scroll = new ScrollView(game);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content);
        // Height 0 with weight 1 makes the scroll view take all the vertical space left after the
        // header, commands, tabs and restart bar.
        drawer.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Shown only when a setting changed here needs a game restart to take effect.
        restartBar = new LinearLayout(game);
        restartBar.setGravity(Gravity.CENTER_VERTICAL);
        restartBar.setPadding(dp(18), dp(8), dp(12), dp(8));
        restartBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xCC5C0712, 0x993A0510}));
        restartBar.addView(text("Algumas mudanças só valem depois de reiniciar.", 13, WARN, body),
                new LinearLayout.LayoutParams(0, -2, 1));
        restartBar.addView(pill("REINICIAR", true, host::onRestartGame));
        restartBar.setVisibility(GONE);
        drawer.addView(restartBar);

        // Sets the initial drawer colours; layoutDrawer() then also sets width and side, so at
        // this point both calls do the same work.
        applyPanelAlpha();
        layoutDrawer();
    }

    boolean isOpen()
    {
        return open;
    }

    void open()
    {
        // A repeated open() while already open is ignored, so the snapshot and animations are not
        // reset mid-session.
        if (open) return;
        open = true;
        // Remember the restart-relevant settings so the restart bar only shows for
        // changes made while the menu is open.
        restartSnapshot = restartState();
        // Re-add on top of the other overlays.
        parent.removeView(this);
        parent.addView(this, new ViewGroup.LayoutParams(-1, -1));
        bringToFront();
        // Recomputes the drawer width in case the display size changed while the panel was closed.
        layoutDrawer();
        // Starts the drawer 60dp outside its final position on its own side; the animation below
        // slides it back to 0 while the panel fades in.
        drawer.setTranslationX(rightSide ? dp(60) : -dp(60));
        setAlpha(0f);
        animate().alpha(1f).setDuration(150).start();
        drawer.animate().translationX(0).setDuration(200).start();
        // Rebuilding the current tab makes every control show the preference values as they are
        // now, including changes made elsewhere while closed.
        showTab(tab);
        // Apply the saved live preview setting.
        host.setLivePreview(ModSettings.prefs(game).getBoolean("live_preview", false));
    }

    void close()
    {
        if (!open) return;
        open = false;
        // open becomes false at once, but the view stays attached until the 120ms fade ends, when
        // the end action removes it from the parent.
        animate().alpha(0f).setDuration(120).withEndAction(() -> parent.removeView(this)).start();
    }

    /** Shows the given tab. */
    void showTabForPreview(int index)
    {
        showTab(index);
    }

    /** Rebuilds the current tab if the panel is open. */
    void refresh()
    {
        // Does nothing while closed, since the content is rebuilt by open() anyway.
        if (open) showTab(tab);
    }

    private void layoutDrawer()
    {
        // Half the screen width clamped to 380..560dp, then capped at the full width; at density 3
        // on a 2400px-wide screen this gives 1200px, and at density 2 on a 720px screen the 760px
        // minimum is cut to 720px.
        DisplayMetrics metric = getResources().getDisplayMetrics();
        int width = Math.max(dp(380), Math.min(dp(560), Math.round(metric.widthPixels * 0.5f)));
        width = Math.min(width, metric.widthPixels);
        LayoutParams lp = new LayoutParams(width, -1,
                rightSide ? Gravity.RIGHT : Gravity.LEFT);
        drawer.setLayoutParams(lp);
        // Translucent dark gradient; its alpha comes from the panel_alpha setting.
        int a = panelAlpha();
        // The setting becomes the top alpha byte over the dark base colour; at the default 200
        // this is 0xC80B0609, and the far end of the gradient is 70 lower but at least 40, here
        // 130, giving 0x82120A0E.
        int body = a << 24 | 0x0B0609;
        int base = (Math.max(40, a - 70) << 24) | 0x12_0A0E;
        // The gradient starts at the screen edge and runs towards the game, so the opaque end
        // always sits against the outer edge of the drawer.
        drawerBg.setOrientation(rightSide
                ? GradientDrawable.Orientation.RIGHT_LEFT
                : GradientDrawable.Orientation.LEFT_RIGHT);
        drawerBg.setColors(new int[]{body, body, base});
        drawerBg.setStroke(0, 0);
        // Darkens the screen next to the drawer, fading out towards the far side.
        edgeShade.setBackground(new GradientDrawable(
                rightSide ? GradientDrawable.Orientation.RIGHT_LEFT
                          : GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x66000000, 0x22000000, 0, 0}));
        // Glow along the drawer edge that faces the game.
        drawer.setForeground(new EdgeGlow(rightSide));
    }

    /** Drawer background alpha (0-255), clamped to 60..250. */
    private int panelAlpha()
    {
        // Preference defaults to 200 and is clamped, so a stored value outside 60..250 cannot make
        // the drawer fully clear or fully opaque.
        return Math.max(60, Math.min(250,
                ModSettings.prefs(game).getInt("panel_alpha", 200)));
    }

    private void applyPanelAlpha()
    {
        layoutDrawer(); // drawerBg colours are set there
    }

    private void showTab(int index)
    {
        // Stored before rebuilding so focusRing() and refresh() know which tab is current.
        tab = index;
        for (int i = 0; i < tabViews.size(); i++)
        {
            TextView v = tabViews.get(i);
            boolean on = i == index;
            v.setTextColor(on ? SILVER : MUTED);
            // The selected tab gets an underline.
            v.setForeground(on ? new Underline() : null);
        }
        // The content column is rebuilt from scratch on every tab switch and every refresh(), so
        // no control from an earlier tab survives.
        content.removeAllViews();
        switch (index)
        {
            case 0:
                buildControls();
                break;
            case 1:
                buildGraphics();
                break;
            case 2:
                buildPerformance();
                break;
            case 3:
                buildDrivers();
                break;
            // Any index other than 0 to 3 shows the system tab.
            default:
                buildSystem();
                break;
        }
        // Each tab starts at the top.
        scroll.scrollTo(0, 0);
        // Recomputed after each rebuild so the bar reflects changes made on any tab.
        updateRestartBar();
    }

    // -- tabs ------------------------------------------------------------------

    private void buildControls()
    {
        // Touch-control preferences live in a separate store from ModSettings.prefs(); visibility,
        // opacity, scale and fill_screen are read and written there.
        SharedPreferences ctl = ModSettings.controls(game);

        section("Controles de toque");
        switchRow("Mostrar controles", "Desligue para jogar com controle físico",
                ctl.getBoolean("visible", true), on -> {
                    ctl.edit().putBoolean("visible", on).apply();
                    host.touchControls().applyPreferences();
                });
        // Each chip write is followed by applyPreferences() so the on-screen controls change while
        // the menu is still open.
        valueChips("Opacidade dos botões", SettingsModel.OPACITIES,
                ctl.getInt("opacity", 55), v -> {
                    ctl.edit().putInt("opacity", v).apply();
                    host.touchControls().applyPreferences();
                });
        valueChips("Tamanho dos botões", SettingsModel.SIZES,
                ctl.getInt("scale", 100), v -> {
                    ctl.edit().putInt("scale", v).apply();
                    host.touchControls().applyPreferences();
                });
        hint("Ajuste com o jogo visível ao lado. Para mover ou mudar cada botão separadamente, use o editor.");
        LinearLayout row = buttonRow();
        row.addView(pill("EDITOR DE CONTROLES", true, host::onEditor));
        content.addView(row);

        section("Este menu");
        // The slider works in percent of 255: the default alpha 200 shows as round(78.43) = 78,
        // and choosing 25 or 98 stores round(63.75) = 64 or round(249.9) = 250, both inside the
        // 60..250 clamp in panelAlpha().
        sliderRow("Transparência do menu", 25, 98,
                Math.round(panelAlpha() * 100 / 255f), "%", v -> {
                    ModSettings.prefs(game).edit().putInt("panel_alpha",
                            Math.round(v * 2.55f)).apply();
                    applyPanelAlpha();
                });
        switchRow("Jogo ao vivo com o menu aberto",
                "Não pausa: veja o efeito das mudanças na hora (cuidado com os inimigos)",
                ModSettings.prefs(game).getBoolean("live_preview", false), on -> {
                    ModSettings.prefs(game).edit().putBoolean("live_preview", on).apply();
                    // Saved and applied together, so the live-preview state also persists into the
                    // next open().
                    host.setLivePreview(on);
                });
    }

    private void buildGraphics()
    {
        SharedPreferences prefs = ModSettings.prefs(game);
        SharedPreferences ctl = ModSettings.controls(game);

        section("Resolução de renderização");
        hint("De 180p (celulares fracos) a 1440p (2× do original). Acima da tela deixa mais nítido, mas pesa muito · reinicia");
        int[] heights = ModSettings.RENDER_HEIGHTS;
        String[] labels = new String[heights.length];
        int current = ModSettings.renderHeight(game);
        // Picks the preset closest to the current height; the strict less-than keeps the earlier
        // preset on a tie, and a value between 540 and 720 such as 700 lands on 720.
        int near = 0;
        for (int i = 0; i < heights.length; i++)
        {
            labels[i] = ModSettings.renderLabel(heights[i]);
            if (Math.abs(heights[i] - current) < Math.abs(heights[near] - current)) near = i;
        }
        chips(labels, near, i -> {
            // commit() writes synchronously before updateRestartBar() compares restartState() with
            // the snapshot.
            prefs.edit().putInt("render_height", heights[i]).commit();
            updateRestartBar();
        });

        section("Resolução de saída da tela");
        hint("Para celulares fracos: a imagem continua em tela cheia, mas a GPU trabalha com menos pixels · na hora");
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include system-bar areas, so the labels describe the whole physical panel
        // rather than the app window.
        game.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        String[] scaleLabels = new String[ModSettings.OUTPUT_SCALES.length];
        int currentScale = 0;
        for (int i = 0; i < scaleLabels.length; i++)
        {
            int scale = ModSettings.OUTPUT_SCALES[i];
            // Each label shows the scaled size with both sides rounded down to an even number; on
            // a 2340×1080 screen a 75% scale gives round(1755) & ~1 = 1754 and 810, so the label
            // reads 75% 1754×810.
            scaleLabels[i] = (scale == 100 ? "Nativa " : scale + "% ")
                    + (Math.round(longSide * scale / 100f) & ~1) + "×"
                    + (Math.round(shortSide * scale / 100f) & ~1);
            // If the stored scale matches no preset, currentScale stays 0 and the first chip is
            // shown selected.
            if (scale == prefs.getInt("output_scale", 100)) currentScale = i;
        }
        chips(scaleLabels, currentScale, i -> {
            prefs.edit().putInt("output_scale", ModSettings.OUTPUT_SCALES[i]).apply();
            host.applyOutputScale();
        });

        section("Tela");
        switchRow("Preencher a tela (widescreen)",
                "Usa a proporção do seu celular em vez de 16:9 · reinicia",
                ctl.getBoolean("fill_screen", true), on -> {
                    ctl.edit().putBoolean("fill_screen", on).commit();
                    updateRestartBar();
                });
    }

    private void buildPerformance()
    {
        SharedPreferences prefs = ModSettings.prefs(game);
        section("Modo desempenho");
        switchRow("Modo desempenho",
                "Jogo nos núcleos rápidos da CPU e GPU Adreno no clock máximo. Esquenta mais · na hora",
                prefs.getBoolean("perf_mode", false), on -> {
                    prefs.edit().putBoolean("perf_mode", on).apply();
                    // Calls into native code only when the native library reports it is loaded;
                    // the preference is saved either way and is not re-applied here.
                    if (ModNative.LOADED) ModNative.setPerformanceMode(on);
                });

        section("Contador de FPS");
        switchRow("Mostrar FPS", null, prefs.getBoolean("fps_overlay", true), on -> {
            prefs.edit().putBoolean("fps_overlay", on).apply();
            host.fpsOverlay().refresh();
        });
        switchRow("Mostrar detalhes", "Tempo por quadro e driver",
                prefs.getBoolean("fps_detail", false), on -> {
                    prefs.edit().putBoolean("fps_detail", on).apply();
                    host.fpsOverlay().refresh();
                });
        // The corner is stored as the chip index itself, so the order of FpsOverlay.CORNERS
        // defines what each stored number means.
        chips(FpsOverlay.CORNERS, prefs.getInt("fps_corner", 0), i -> {
            prefs.edit().putInt("fps_corner", i).apply();
            host.fpsOverlay().refresh();
        });

        section("Limite de FPS do jogo");
        hint("Auto segue a tela. 30 ou 45 economizam bateria em celulares fracos · na hora");
        String[] labels = new String[ModSettings.GAME_FPS.length];
        int current = 0;
        for (int i = 0; i < labels.length; i++)
        {
            labels[i] = ModSettings.fpsLabel(ModSettings.GAME_FPS[i]);
            // An unmatched stored rate leaves the first chip selected, the same fallback used for
            // the other preset lists.
            if (ModSettings.GAME_FPS[i] == ModSettings.gameFps(game)) current = i;
        }
        chips(labels, current, i -> {
            int gameFps = ModSettings.GAME_FPS[i];
            prefs.edit().putInt("game_fps", gameFps).apply();
            host.setGameFps(gameFps);
        });

        section("Limite de apresentação");
        String[] limitLabels = new String[ModSettings.PRESENT_LIMITS.length];
        int currentLimit = 0;
        for (int i = 0; i < limitLabels.length; i++)
        {
            int limit = ModSettings.PRESENT_LIMITS[i];
            // A limit of 0 is shown as no limit and is the default when nothing is stored.
            limitLabels[i] = limit == 0 ? "Sem limite" : limit + " FPS";
            if (limit == prefs.getInt("present_limit", 0)) currentLimit = i;
        }
        chips(limitLabels, currentLimit, i -> {
            int limit = ModSettings.PRESENT_LIMITS[i];
            prefs.edit().putInt("present_limit", limit).apply();
            if (ModNative.LOADED) ModNative.setFrameLimit(limit);
        });

        section("Sincronização (VSync)");
        hint("Mailbox costuma evitar a queda de 60 para 30 FPS · reinicia");
        // VSync mode is stored as a chip index, and committed because it is one of the values
        // restartState() compares.
        chips(ModSettings.PRESENT_MODES, prefs.getInt("present_mode", 0), i -> {
            prefs.edit().putInt("present_mode", i).commit();
            updateRestartBar();
        });

        switchRow("Taxa máxima da tela", "90/120/144 Hz quando o celular tiver",
                prefs.getBoolean("max_refresh", true), on -> {
                    prefs.edit().putBoolean("max_refresh", on).apply();
                    ModSettings.applyRefreshRate(game);
                });
    }

    private void buildDrivers()
    {
        SharedPreferences prefs = ModSettings.prefs(game);
        section("Driver Vulkan");
        hint("Turnip funciona só em GPU Adreno (Snapdragon). Em Mali use o do sistema. Se o jogo fechar com um driver novo, ele volta sozinho para o do sistema · reinicia");
        // An empty id stands for the device's own driver, so that card is marked selected whenever
        // no imported driver is active.
        String active = prefs.getString("driver_id", "");
        driverCard("Driver do sistema", "Padrão do aparelho", active.isEmpty(), null,
                () -> selectDriver(""));
        for (DriverStore.Driver driver : DriverStore.list(game))
        {
            driverCard(driver.name,
                    driver.description.isEmpty() ? driver.library : driver.description,
                    driver.id.equals(active),
                    () -> confirm("Excluir o driver \"" + driver.name + "\"?", () -> {
                        DriverStore.delete(game, driver.id);
                        if (driver.id.equals(prefs.getString("driver_id", "")))
                            selectDriver("");
                        refresh();
                    }),
                    () -> selectDriver(driver.id));
        }
        LinearLayout row = buttonRow();
        row.addView(pill("＋ IMPORTAR DRIVER (.ZIP)", true, () -> ModMenu.pickDriverZip(game)));
        content.addView(row);
    }

    private void selectDriver(String id)
    {
        // Selecting clears driver_pending as well as storing the id; commit() writes
        // synchronously, then refresh() rebuilds the list so the markers move.
        ModSettings.prefs(game).edit().putString("driver_id", id).putBoolean("driver_pending", false)
                .commit();
        refresh();
    }

    private void buildSystem()
    {
        section("Diagnóstico");
        // Monospace, selectable text so the diagnostics block can be read in columns and copied.
        TextView diag = text(ModMenu.diagnosticsText(game), 12, SILVER, Typeface.MONOSPACE);
        diag.setTextIsSelectable(true);
        diag.setPadding(dp(14), dp(12), dp(14), dp(12));
        diag.setBackground(round(ROW, 10, STROKE));
        content.addView(diag, rowLp());
        LinearLayout row = buttonRow();
        row.addView(pill("SALVAR LOG", true, () -> ModMenu.saveLog(game)));
        // Refreshing rebuilds this tab, which calls diagnosticsText() again for current values.
        row.addView(pill("ATUALIZAR", false, this::refresh));
        content.addView(row);

        section("Jogo");
        LinearLayout actions = buttonRow();
        actions.addView(pill("TELA INICIAL", false, host::onHome));
        actions.addView(pill("REINICIAR O JOGO", false, host::onRestartGame));
        content.addView(actions);
    }

    // -- building blocks -------------------------------------------------------

    /**
     * The settings that only apply after a restart, joined into one string so the
     * current state can be compared with the one saved when the menu opened.
     */
    private String restartState()
    {
        SharedPreferences p = ModSettings.prefs(game);
        // Joins render height, present mode, fill_screen and driver id with separators, for
        // example 720|0|true| with the system driver; changing any of them and then changing it
        // back hides the bar again.
        return ModSettings.renderHeight(game) + "|" + p.getInt("present_mode", 0) + "|"
                + ModSettings.controls(game).getBoolean("fill_screen", true) + "|"
                + p.getString("driver_id", "");
    }

    private void updateRestartBar()
    {
        restartBar.setVisibility(restartState().equals(restartSnapshot) ? GONE : VISIBLE);
    }

    /** Gamepad navigation: L1/R1 switch tabs, A clicks, B continues, D-pad moves focus. */
    boolean onKey(KeyEvent event)
    {
        int key = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (key == KeyEvent.KEYCODE_BUTTON_L1 || key == KeyEvent.KEYCODE_BUTTON_R1)
        {
            // Only the first press counts, so holding a shoulder button does not spin through
            // tabs; adding TABS.length - 1 steps backwards without a negative remainder, so L1 on
            // tab 0 goes to (0 + 4) % 5 = 4 and R1 on tab 4 goes to 0.
            if (down && event.getRepeatCount() == 0)
                showTab((tab + (key == KeyEvent.KEYCODE_BUTTON_R1 ? 1 : TABS.length - 1)) % TABS.length);
            // Shoulder, A and B events are consumed on both down and up, so they never reach the
            // game while the menu handles keys.
            return true;
        }
        if (key == KeyEvent.KEYCODE_BUTTON_A)
        {
            View focus = findFocus();
            // Clicks the focused view on the first down event only; with nothing focused the press
            // is swallowed.
            if (focus != null && down && event.getRepeatCount() == 0) focus.performClick();
            return true;
        }
        if (key == KeyEvent.KEYCODE_BUTTON_B)
        {
            // Fires on every down event, including repeats, and leaves closing to the Host.
            if (down) host.onContinue();
            return true;
        }
        int dir = 0;
        if (key == KeyEvent.KEYCODE_DPAD_UP) dir = View.FOCUS_UP;
        else if (key == KeyEvent.KEYCODE_DPAD_DOWN) dir = View.FOCUS_DOWN;
        else if (key == KeyEvent.KEYCODE_DPAD_LEFT) dir = View.FOCUS_LEFT;
        else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) dir = View.FOCUS_RIGHT;
        // Returning false lets the caller handle keys that are not D-pad directions.
        if (dir == 0) return false;
        View focused = findFocus();
        // Left/right on a focused slider adjust its value instead of moving focus.
        if (focused instanceof SeekBar && (dir == View.FOCUS_LEFT || dir == View.FOCUS_RIGHT))
            return focused.dispatchKeyEvent(event);
        if (down)
        {
            // With nothing focused, navigation starts at the selected tab title rather than
            // searching from nowhere.
            View target = focused == null ? tabViews.get(tab) : focused.focusSearch(dir);
            // Keep focus inside the drawer.
            if (target != null && isDescendant(target))
            {
                target.requestFocus();
                // Scroll the target into view.
                ViewParent parent = target.getParent();
                parent.requestChildFocus(target, target);
            }
        }
        // D-pad events are consumed even when focus could not move, so they never fall through to
        // the game.
        return true;
    }

    private boolean isDescendant(View view)
    {
        // Walks up the parent chain until it reaches the drawer or runs out of parents; a view
        // whose chain ends without the drawer, including the drawer itself, returns false.
        ViewParent p = view.getParent();
        while (p != null)
        {
            if (p == drawer) return true;
            p = p.getParent();
        }
        return false;
    }

    private void section(String name)
    {
        LinearLayout row = new LinearLayout(game);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(16), 0, dp(8));
        // Accent bar before the heading.
        View bar = new View(game);
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{CRIMSON, CRIMSON_DEEP}));
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(dp(4), dp(16));
        barLp.rightMargin = dp(8);
        row.addView(bar, barLp);
        // Headings are upper-cased with the root locale so the result does not depend on the
        // device language.
        TextView heading = text(name.toUpperCase(Locale.ROOT), 15, SILVER, title);
        heading.setLetterSpacing(0.07f);
        row.addView(heading);
        content.addView(row);
    }

    private void hint(String msg)
    {
        TextView t = text(msg, 13, MUTED, body);
        t.setPadding(dp(2), 0, dp(2), dp(8));
        content.addView(t);
    }

    /**
     * A labelled toggle row: desc may be null, in which case only the label line is shown.
     */
    private void switchRow(String label, String desc, boolean value, BoolChange listener)
    {
        LinearLayout row = new LinearLayout(game);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(10), dp(8), dp(10));
        row.setBackground(round(ROW, 12, STROKE));
        row.setFocusable(true);
        focusRing(row, 12);
        LinearLayout labels = new LinearLayout(game);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(text(label, 16, SILVER, body));
        if (desc != null) labels.addView(text(desc, 12, MUTED, body));
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        Switch toggle = new Switch(game);
        toggle.setChecked(value);
        // Clicks on the row toggle the switch, and the switch's change listener reports the new
        // value, so a row click and a direct tap on the switch both reach the listener once.
        toggle.setFocusable(false); // the whole row takes focus and clicks
        ColorStateList thumb = new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{CRIMSON, 0xFFB8B0BE});
        ColorStateList track = new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{0x99D3132D, 0x66463C4A});
        toggle.setThumbTintList(thumb);
        toggle.setTrackTintList(track);
        // The listener runs only on later changes; setChecked() above happens before it is
        // attached, so building the row does not write the preference.
        toggle.setOnCheckedChangeListener((button, checked) -> listener.on(checked));
        row.setOnClickListener(v -> toggle.toggle());
        row.addView(toggle);
        content.addView(row, rowLp());
    }

    private void sliderRow(String label, int min, int max, int value, String unit,
                           IntChange listener)
    {
        LinearLayout wrap = new LinearLayout(game);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(14), dp(10), dp(14), dp(6));
        wrap.setBackground(round(ROW, 12, STROKE));
        LinearLayout top = new LinearLayout(game);
        top.addView(text(label, 16, SILVER, body),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView readout = text(value + unit, 16, CRIMSON, title);
        top.addView(readout);
        wrap.addView(top);
        SeekBar bar = new SeekBar(game);
        // The SeekBar runs from 0 to max - min and the code adds min back; for 25..98 with value
        // 78 the bar gets max 73 and progress 53.
        bar.setMax(max - min);
        bar.setProgress(Math.max(0, Math.min(max - min, value - min)));
        bar.setProgressTintList(ColorStateList.valueOf(CRIMSON));
        bar.setThumbTintList(ColorStateList.valueOf(SILVER));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x66463C4A));
        // Shows the gamepad focus ring on the slider.
        focusRing(bar, 8);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The readout follows every progress change, but the listener is called only for
                // user changes, so setting progress while building does not save anything.
                readout.setText((min + progress) + unit);
                if (fromUser) listener.on(min + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        wrap.addView(bar);
        content.addView(wrap, rowLp());
    }

    private void valueChips(String label, int[] values, int value, IntChange listener)
    {
        TextView caption = text(label, 15, SILVER, body);
        caption.setPadding(dp(2), dp(4), 0, dp(6));
        content.addView(caption);
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) labels[i] = values[i] + "%";
        // The stored value does not need to match a preset exactly; SettingsModel.nearest picks
        // which chip starts selected, and a click reports the chip's value rather than its index.
        chips(labels, SettingsModel.nearest(values, value), i -> listener.on(values[i]));
    }

    private void chips(String[] labels, int selected, IntChange listener)
    {
        // The chip group wraps into rows with an 8dp gap, using the Flow layout below.
        Flow flow = new Flow(game, dp(8));
        List<TextView> chips = new ArrayList<>();
        for (int i = 0; i < labels.length; i++)
        {
            TextView chip = text(labels[i], 14, SILVER, body);
            chip.setPadding(dp(14), dp(7), dp(14), dp(7));
            chip.setSingleLine(true);
            chip.setEllipsize(TextUtils.TruncateAt.END);
            chip.setFocusable(true);
            int index = i;
            chip.setOnClickListener(v -> {
                // A click restyles every chip in this group so exactly one looks selected, then
                // reports the clicked index.
                for (int j = 0; j < chips.size(); j++)
                    styleChip(chips.get(j), j == index);
                listener.on(index);
            });
            // Initial selection comes from the caller; an index outside the list leaves every chip
            // unselected.
            styleChip(chip, i == selected);
            focusRing(chip, 18);
            chips.add(chip);
            flow.addView(chip);
        }
        content.addView(flow, rowLp());
    }

    private void styleChip(TextView chip, boolean on)
    {
        if (on)
        {
            GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{CRIMSON, 0xFF8E0A1E});
            d.setCornerRadius(dp(18));
            d.setStroke(dp(1), 0xFFFF6B7A);
            chip.setBackground(d);
            chip.setTextColor(Color.WHITE);
        }
        else
        {
            chip.setBackground(round(CHIP, 18, STROKE));
            chip.setTextColor(SILVER);
        }
    }

    /** Driver entry: a click selects it; the EXCLUIR button appears when a delete action is given. */
    private void driverCard(String name, String desc, boolean selected,
                            Runnable delete, Runnable select)
    {
        LinearLayout card = new LinearLayout(game);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(14), dp(10), dp(8), dp(10));
        // The selected card gets a dark red fill and a crimson outline; others use the plain row
        // style.
        card.setBackground(selected
                ? round(0x803A0510, 12, CRIMSON)
                : round(ROW, 12, STROKE));
        card.setFocusable(true);
        focusRing(card, 12);
        TextView marker = text(selected ? "◆" : "◇", 18, selected ? CRIMSON : MUTED, body);
        marker.setPadding(0, 0, dp(12), 0);
        card.addView(marker);
        LinearLayout labels = new LinearLayout(game);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(text(name, 16, SILVER, body));
        TextView detail = text(desc, 12, MUTED, body);
        detail.setMaxLines(2);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(detail);
        card.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        if (delete != null) card.addView(pill("EXCLUIR", false, delete));
        // Clicking anywhere on the card selects it; a click on the EXCLUIR pill is handled by the
        // pill itself.
        card.setOnClickListener(v -> select.run());
        content.addView(card, rowLp());
    }

    private LinearLayout.LayoutParams rowLp()
    {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(8);
        return lp;
    }

    private LinearLayout buttonRow()
    {
        LinearLayout row = new LinearLayout(game);
        row.setPadding(0, dp(4), 0, 0);
        return row;
    }

    private TextView pill(String label, boolean primary, Runnable action)
    {
        // Primary pills use white text on a crimson gradient; others use silver text on the
        // translucent chip background.
        TextView pill = text(label, 14, primary ? Color.WHITE : SILVER, title);
        pill.setLetterSpacing(0.06f);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(dp(16), dp(9), dp(16), dp(9));
        if (primary)
        {
            GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{CRIMSON, 0xFF8E0A1E});
            d.setCornerRadius(dp(6));
            d.setStroke(dp(1), 0xFFFF6B7A);
            pill.setBackground(d);
        }
        else
        {
            pill.setBackground(round(CHIP, 6, STROKE));
        }
        pill.setFocusable(true);
        focusRing(pill, 6);
        pill.setOnClickListener(v -> action.run());
        // Default params with an 8dp right margin; callers that pass their own params to addView
        // replace these.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = dp(8);
        pill.setLayoutParams(lp);
        return pill;
    }

    private LinearLayout.LayoutParams weight()
    {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.rightMargin = dp(8);
        return lp;
    }

    private TextView iconButton(String glyph, String description, View.OnClickListener click,
                                boolean peek)
    {
        TextView button = text(glyph, 18, SILVER, body);
        button.setGravity(Gravity.CENTER);
        button.setBackground(round(CHIP, 20, STROKE));
        button.setContentDescription(description);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40), dp(40));
        lp.leftMargin = dp(6);
        button.setLayoutParams(lp);
        if (peek)
        {
            // While held, the panel fades out so the game can be seen.
            button.setOnTouchListener((v, e) -> {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
                    animate().alpha(0.08f).setDuration(120).start();
                else if (e.getActionMasked() == MotionEvent.ACTION_UP
                        || e.getActionMasked() == MotionEvent.ACTION_CANCEL)
                    animate().alpha(1f).setDuration(160).start();
                return true;
            });
        }
        else
        {
            // Plain buttons only react to clicks.
            button.setOnClickListener(click);
        }
        return button;
    }

    /** Gamepad focus ring drawn as a foreground outline; the selected tab gets its underline back. */
    private void focusRing(View view, int cornerDp)
    {
        // Replaces any earlier focus listener on the view, so each view has exactly one ring
        // handler.
        view.setOnFocusChangeListener((v, focused) -> {
            if (focused)
            {
                GradientDrawable ring = new GradientDrawable();
                ring.setCornerRadius(dp(cornerDp));
                ring.setStroke(dp(2), AZURE);
                // Foreground, so the view's background stays untouched.
                v.setForeground(ring);
            }
            else
            {
                // Losing focus restores the underline only if the view is the selected tab title;
                // any other view, including other tab titles, gets no foreground.
                v.setForeground(tabViews.indexOf(v) == tab ? new Underline() : null);
            }
        });
    }

    /** Gradient underline for the selected tab. */
    private final class Underline extends Drawable
    {
        /**
         * Reused across draws; the shader is rebuilt each draw because the bounds can change.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas)
        {
            Rect b = getBounds();
            // A 3dp bar along the bottom edge, inset 8dp on each side, with a crimson-to-blue
            // gradient and ends rounded by the bar height.
            float h = dp(3);
            paint.setShader(new LinearGradient(b.left, 0, b.right, 0,
                    CRIMSON, AZURE, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(b.left + dp(8), b.bottom - h, b.right - dp(8), b.bottom,
                    h, h, paint);
        }

        @Override
        public void setAlpha(int alpha) { }

        @Override
        public void setColorFilter(ColorFilter filter) { }

        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Glow along the drawer edge that faces the game: a fading red band plus a
     * thin line with a vertical red-to-blue gradient.
     */
    private final class EdgeGlow extends Drawable
    {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean right;

        EdgeGlow(boolean right)
        {
            this.right = right;
        }

        @Override
        public void draw(Canvas canvas)
        {
            Rect b = getBounds();
            // The glow sits on the drawer edge nearest the game: the left edge when the drawer is
            // on the right, and the right edge otherwise.
            float edge = right ? b.left : b.right;
            float w = dp(10);
            // First pass is a 10dp band inside the drawer whose red fades from 0xCC alpha at the
            // edge to transparent.
            paint.setShader(new LinearGradient(right ? edge : edge - w, 0, right ? edge + w : edge, 0,
                    right ? new int[]{0xCCD3132D, 0x00D3132D}
                          : new int[]{0x00D3132D, 0xCCD3132D},
                    null, Shader.TileMode.CLAMP));
            canvas.drawRect(right ? edge : edge - w, b.top, right ? edge + w : edge, b.bottom, paint);
            // Second pass is a 2dp line on the same edge with a vertical gradient that is
            // transparent at top and bottom and runs red to blue in between.
            paint.setShader(new LinearGradient(0, b.top, 0, b.bottom,
                    new int[]{0x00FF2A3D, 0xFFFF2A3D, 0xFF2E7BFF, 0x002E7BFF},
                    null, Shader.TileMode.CLAMP));
            canvas.drawRect(right ? edge : edge - dp(2), b.top, right ? edge + dp(2) : edge,
                    b.bottom, paint);
        }

        @Override
        public void setAlpha(int alpha) { }

        @Override
        public void setColorFilter(ColorFilter filter) { }

        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }
    }

    private TextView text(String value, int sp, int color, Typeface face)
    {
        TextView view = new TextView(game);
        view.setText(value);
        // Size is in scaled pixels, so text follows the user's font-size setting.
        view.setTextSize(sp);
        view.setTextColor(color);
        // A null typeface keeps the TextView default.
        if (face != null) view.setTypeface(face);
        return view;
    }

    private GradientDrawable round(int fill, int radiusDp, int stroke)
    {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(radiusDp));
        // A stroke colour of 0 means no outline.
        if (stroke != 0) d.setStroke(dp(1), stroke);
        return d;
    }

    private Bitmap loadAsset(String path)
    {
        // The stream is closed by try-with-resources whether decoding succeeds or not.
        try (InputStream in = game.getAssets().open(path))
        {
            return BitmapFactory.decodeStream(in);
        }
        catch (Exception e)
        {
            // Any failure to open or decode yields null, and the header then shows an empty logo
            // slot.
            return null;
        }
    }

    private void confirm(String question, Runnable onConfirm)
    {
        new AlertDialog.Builder(game)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, (d, w) -> onConfirm.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    void toast(String msg)
    {
        Toast.makeText(game, msg, Toast.LENGTH_SHORT).show();
    }

    private int dp(float value)
    {
        // Converts density-independent pixels to pixels with rounding; at density 2.75, dp(8)
        // gives round(22.0) = 22 and dp(3) gives round(8.25) = 8.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Single-method callbacks used by chips, sliders and switch rows to report the picked value.
     */
    private interface IntChange { void on(int value); }

    private interface BoolChange { void on(boolean on); }

    /** Lays the chips out in rows, wrapping at the available width. */
    private static final class Flow extends ViewGroup
    {
        private final int gap;

        /**
         * The gap is in pixels and is used both between chips in a row and between rows.
         */
        Flow(Context context, int gapPx)
        {
            super(context);
            gap = gapPx;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec)
        {
            int width = MeasureSpec.getSize(widthSpec);
            int row = 0, totalHeight = 0, rowWidth = 0;
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                // Each chip may be as wide as the group but no wider; the height spec of 0 is
                // UNSPECIFIED, so chips take their natural height.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
                // rowWidth already includes the gap after each chip; with width 300, gap 8 and
                // three 100px chips, the third would end at 316, so it starts a new row. The
                // rowWidth > 0 test keeps a chip wider than the group on its own row rather than
                // leaving an empty row.
                if (rowWidth + child.getMeasuredWidth() > width && rowWidth > 0)
                {
                    // Each finished row adds its tallest chip plus one gap; the last row is added
                    // after the loop without a trailing gap.
                    totalHeight += row + gap;
                    row = 0;
                    rowWidth = 0;
                }
                rowWidth += child.getMeasuredWidth() + gap;
                row = Math.max(row, child.getMeasuredHeight());
            }
            totalHeight += row;
            // The group always reports the full offered width and only as much height as its rows
            // need.
            setMeasuredDimension(width, totalHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            int width = r - l;
            int x = 0, y = 0, row = 0;
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
                // Uses the same wrap rule as onMeasure(), so the rows laid out here match the
                // height measured there.
                if (x + cw > width && x > 0)
                {
                    x = 0;
                    y += row + gap;
                    row = 0;
                }
                // Coordinates are relative to the Flow itself, starting at its top-left corner.
                child.layout(x, y, x + cw, y + ch);
                x += cw + gap;
                row = Math.max(row, ch);
            }
        }
    }
}
