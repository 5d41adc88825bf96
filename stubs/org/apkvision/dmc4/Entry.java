// Stand-in for outside code that can't be had: a library the launcher calls first in
// LauncherActivity.onCreate. Nothing in this project shows what it does, so this one does nothing.
package org.apkvision.dmc4;

import android.app.Activity;

public final class Entry {
    private Entry() {
    }

    public static void show(Activity activity) {
    }
}
