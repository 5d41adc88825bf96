// Stand-in for SDL's Java glue (SDLActivity), which a real build copies in beside the native SDL
// library. It loads the libraries, builds the surface and its layout and hands the arguments to
// the game's native main; the stand-in only logs them, since the game engine is not rebuilt here.
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected static ViewGroup mLayout;

    protected String[] getLibraries() {
        return new String[]{ "SDL2", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    /** Called by the native side when the game asks for an orientation. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = null;
        try {
            for (String lib : getLibraries()) System.loadLibrary(lib);
        } catch (UnsatisfiedLinkError e) {
            new AlertDialog.Builder(this)
                    .setTitle("SDL Error")
                    .setMessage("An error occurred while trying to start the application.\n"
                            + e.getMessage())
                    .setPositiveButton(android.R.string.ok, (d, w) -> finish())
                    .setCancelable(false)
                    .show();
            return;
        }
        SDLSurface surface = createSDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(surface);
        setContentView(mLayout);
        Log.i(TAG, "main " + Arrays.toString(getArguments()));
    }
}
