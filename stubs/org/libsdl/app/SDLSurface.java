// Stand-in for SDL's Java glue (SDLSurface), which a real build copies in beside the native SDL
// library. Here it is a plain SurfaceView: the game's renderer is not part of this project.
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    public SDLSurface(Context context) {
        super(context);
    }
}
