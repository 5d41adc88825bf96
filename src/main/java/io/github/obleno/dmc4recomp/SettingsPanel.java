package io.github.obleno.dmc4recomp;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One settings column: a titled option list whose rows are selected with {@link #move}
 * and tuned with {@link #step}. Values are read from {@link Settings} on every paint and
 * each edit is saved straight back, reported through {@link Host#onChanged} and repainted.
 * The {@code fill} and {@code res} rows show a restart badge while
 * {@link Host#restartPending} says so.
 */
final class SettingsPanel extends LinearLayout {

    /** One row: model key ({@code fill}, {@code touch}, {@code opacity}, {@code size}, {@code fps}, {@code res}, or an {@link Host#onAction}-only key), title, optional sub-line, optional badge. */
    static final class Spec {
        final String key;
        final int label;
        final int sub;
        /**
         * Zero means no badge; label and sub use zero the same way for "no string".
         */
        final int chip;

        Spec(String key, int label, int sub, int chip) {
            this.key = key;
            this.label = label;
            this.sub = sub;
            this.chip = chip;
        }

        Spec(String key, int label, int sub) {
            this(key, label, sub, 0);
        }
    }

    /** The panel's voice back to whatever owns it. */
    interface Host {
        /** A setting changed and was saved. */
        void onChanged(String key);

        /** A row without a stored value was stepped forward. */
        void onAction(String key);

        /** Whether {@code key} has a saved change that needs a restart to take effect. */
        boolean restartPending(String key);
    }

    private final HomeUi ui;
    private final Settings settings;
    private final Host host;
    private final List<HomeUi.OptionRow> rows = new ArrayList<>();
    private final List<Spec> specs = new ArrayList<>();
    private int selected;

    SettingsPanel(HomeUi ui, Settings settings, int titleRes, Host host) {
        super(ui.activity);
        this.ui = ui;
        this.settings = settings;
        this.host = host;
        setOrientation(VERTICAL);
        setBackground(ui.plate());
        setPadding(ui.px(2.4f), ui.px(1.6f), ui.px(2.4f), ui.px(2.0f));

        TextView title = ui.text(ui.activity.getString(titleRes), 1.9f, DmcTheme.TEXT, ui.display);
        title.getPaint().setFakeBoldText(true);
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(-1, -2));
    }

    void setRows(Spec... specs) {
        for (HomeUi.OptionRow row : rows) removeView(row);
        rows.clear();
        this.specs.clear();
        for (Spec spec : specs) {
            HomeUi.OptionRow row = ui.new OptionRow(
                    spec.key, ui.activity.getString(spec.label),
                    spec.sub != 0 ? ui.activity.getString(spec.sub) : null);
            row.setOnClickListener(v -> {
                // The index is looked up at click time because rows is rebuilt by every setRows
                // call.
                selected = rows.indexOf(row);
                step(1);
            });
            LayoutParams lp = new LayoutParams(-1, -2);
            lp.topMargin = ui.px(0.6f);
            addView(row, lp);
            rows.add(row);
            this.specs.add(spec);
        }
        // An empty row list leaves selected at -1; move and step return early on empty, and
        // selectedKey then gives an empty string.
        selected = Math.min(selected, rows.size() - 1);
        paint();
    }

    /** Selects the first row. */
    void reset() {
        selected = 0;
        paint();
    }

    /** Selects the row with {@code key}, if there is one. */
    void selectKey(String key) {
        for (int i = 0; i < specs.size(); i++) {
            if (specs.get(i).key.equals(key)) {
                selected = i;
                paint();
                return;
            }
        }
    }

    /** Key of the selected row, or an empty string when none is selected. */
    String selectedKey() {
        return selected >= 0 && selected < specs.size() ? specs.get(selected).key : "";
    }

    void move(int d) {
        if (rows.isEmpty()) return;
        // Adding rows.size() keeps the sum non-negative for d = -1, so moving up from row 0 wraps
        // to the last row.
        selected = (selected + d + rows.size()) % rows.size();
        paint();
    }

    void step(int d) {
        if (rows.isEmpty()) return;
        String key = specs.get(selected).key;
        // Each step reloads the stored model, so edits made elsewhere are not overwritten with a
        // stale copy.
        SettingsModel m = settings.load();
        switch (key) {
            case "fill": m.fillScreen = !m.fillScreen; break;
            case "touch": m.controlsVisible = !m.controlsVisible; break;
            // Boolean rows flip on any step; list rows move through their choices in the direction
            // of d.
            case "opacity": m.opacity = SettingsModel.cycle(SettingsModel.OPACITIES, m.opacity, d); break;
            case "size": m.size = SettingsModel.cycle(SettingsModel.SIZES, m.size, d); break;
            case "fps": m.fps = SettingsModel.cycle(SettingsModel.FPS_CHOICES, m.fps, d); break;
            case "res": m.renderScale = SettingsModel.cycle(SettingsModel.SCALE_CHOICES, m.renderScale, d); break;
            default:
                // Action row: forwarded only on a forward step, nothing is saved.
                if (d > 0) host.onAction(key);
                return;
        }
        // Save comes before onChanged so the host reads the new value when it reacts, and before
        // paint so the repaint shows it.
        settings.save(m);
        host.onChanged(key);
        paint();
    }

    void paint() {
        SettingsModel m = settings.load();
        for (int i = 0; i < rows.size(); i++) {
            HomeUi.OptionRow row = rows.get(i);
            // Every row is repainted from freshly loaded settings, so the panel never holds values
            // of its own.
            row.setOn(i == selected);
            Spec s = specs.get(i);
            switch (s.key) {
                case "fill": row.setValue(restartable(onOff(m.fillScreen), host.restartPending(s.key))); break;
                case "touch": row.setValue(onOff(m.controlsVisible)); break;
                case "opacity": row.setValue(m.opacity + "%"); break;
                case "size": row.setValue(m.size + "%"); break;
                // An fps of zero is shown as the automatic choice rather than as "0 fps".
                case "fps": row.setValue(m.fps == 0 ? ui.activity.getString(R.string.fps_auto) : m.fps + " fps"); break;
                case "res": row.setValue(restartable(m.renderScale + "%", host.restartPending(s.key))); break;
                // Rows without a stored value show their badge text, or nothing when no badge was
                // given.
                default: row.setValue(s.chip != 0 ? ui.activity.getString(s.chip) : ""); break;
            }
        }
    }

    private String onOff(boolean on) {
        return ui.activity.getString(on ? R.string.on : R.string.off);
    }

    /** Appends the restart badge to the value while a restart is pending. */
    private String restartable(String value, boolean pending) {
        return pending ? value + " \u00B7 " + ui.activity.getString(R.string.badge_restart) : value;
    }
}
