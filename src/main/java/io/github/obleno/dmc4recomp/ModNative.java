package io.github.obleno.dmc4recomp;

/** The mod's native Vulkan layer: frame counters and the settings it applies live. */
final class ModNative {
    /** True when the layer's library loaded; nothing else here may be called otherwise. */
    static final boolean LOADED = load();

    private ModNative() {
    }

    private static boolean load() {
        try {
            // On failure the class still loads with LOADED false, and the natives stay uncallable.
            System.loadLibrary("modkit");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    static native void setPerformanceMode(boolean on);

    static native void setFrameLimit(int fps);

    /** Frames presented since the game started. */
    static native long frames();

    static native float fps();

    static native float frameMs();

    /** A text about the layer for the diagnostics. */
    static native String status();
}
