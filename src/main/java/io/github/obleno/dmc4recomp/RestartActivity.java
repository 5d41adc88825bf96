package io.github.obleno.dmc4recomp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The native game can't start twice in one process, so a restart ends the process. This activity
 * runs in a process of its own and opens the launcher again, which starts the game.
 */
public class RestartActivity extends Activity {

    /**
     * Order matters: the intent goes out before the process is killed, and finishAffinity closes
     * this task's activities so none is restored into the dead process.
     */
    static void trigger(Activity activity) {
        activity.startActivity(new Intent(activity, RestartActivity.class));
        activity.finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CLEAR_TASK only works together with NEW_TASK; the pair starts the launcher in a fresh
        // task with nothing left from the old one.
        startActivity(new Intent(this, LauncherActivity.class)
                .putExtra(LauncherActivity.EXTRA_AUTOSTART, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // This activity only relays; finishing leaves the launcher as the sole screen.
        finish();
    }
}
