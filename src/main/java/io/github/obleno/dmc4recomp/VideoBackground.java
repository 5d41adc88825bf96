/*
 * Builds a layered backdrop onto a root FrameLayout: it probes the assets for the video, then adds
 * either a TextureView that plays it or a still ImageView, and always adds an overlay view on top.
 * Playback is driven by the TextureView callbacks: the player is created once the surface exists,
 * scaled whenever the video or view size is known, and freed when the surface goes away or setup
 * fails. The player and surface fields are shared by these callbacks and by the owner's resume,
 * pause and release calls; a null player makes all of them do nothing.
 */
package io.github.obleno.dmc4recomp;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

/**
 * The launcher's backdrop: `launcher/bg.mp4` when present (muted, looping,
 * center-cropped), else the still `launcher/background.jpg`, else nothing.
 * A light overlay (DmcTheme.LightDrawable) is drawn above it.
 */
final class VideoBackground {
    private final Activity activity;
    private final HomeUi ui;

    /**
     * Stays null when no video asset was found, which also makes fit return early.
     */
    private TextureView video;
    private MediaPlayer player;
    private Surface surface;

    VideoBackground(Activity activity, HomeUi ui) {
        this.activity = activity;
        this.ui = ui;
    }

    /** Build the backdrop stack onto {@code root}. Call once, first, so everything draws above it. */
    void addTo(FrameLayout root) {
        boolean hasVideo = false;
        try {
            // Opening the descriptor only probes whether the asset exists; a missing asset throws
            // and leaves hasVideo false.
            AssetFileDescriptor afd = activity.getAssets().openFd("launcher/bg.mp4");
            hasVideo = true;
            if (afd != null) afd.close();
        } catch (IOException ignored) {
        }
        // The still image is used only when there is no video.
        Bitmap still = hasVideo ? null : ui.loadAsset("launcher/background.jpg");

        if (hasVideo) {
            video = new TextureView(activity);
            video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                    // The player is created only here, so it never starts before there is a
                    // surface to draw into.
                    start(st);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
                    fit();
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                    // Returning true lets the TextureView release the SurfaceTexture itself once
                    // the player and surface are freed.
                    release();
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture st) {
                }
            });
            root.addView(video, new FrameLayout.LayoutParams(-1, -1));
        } else if (still != null) {
            ImageView img = new ImageView(activity);
            img.setImageBitmap(still);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(img, new FrameLayout.LayoutParams(-1, -1));
        }

        // Light overlay above the backdrop.
        View bleed = new View(activity);
        bleed.setBackground(new DmcTheme.LightDrawable());
        root.addView(bleed, new FrameLayout.LayoutParams(-1, -1));
    }

    private void start(SurfaceTexture st) {
        // MediaPlayer allows the descriptor to be closed once setDataSource returns, so
        // try-with-resources can close it right after setup.
        try (AssetFileDescriptor afd = activity.getAssets().openFd("launcher/bg.mp4")) {
            player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            surface = new Surface(st);
            player.setSurface(surface);
            player.setLooping(true);
            player.setVolume(0, 0);
            player.setOnPreparedListener(mp -> {
                // Video dimensions are known only after prepare, so scaling waits until here.
                fit();
                mp.start();
            });
            player.prepareAsync();
        } catch (IOException | RuntimeException ignored) {
            // Frees whatever was built before the failure, leaving both fields null so later calls
            // do nothing.
            release();
        }
    }

    /** CENTER_CROP math for TextureView (it has no native scale types). */
    private void fit() {
        if (player == null || video == null || video.getWidth() == 0) return;
        float vw = player.getVideoWidth(), vh = player.getVideoHeight();
        if (vw <= 0 || vh <= 0) return;
        float w = video.getWidth(), h = video.getHeight();
        // For a 1080x1920 view and 1920x1080 video, s = max(0.5625, 1.778) = 1.778, giving x scale
        // 3.16 and y scale 1.0, so the width overflows and is cropped evenly about the centre.
        float s = Math.max(w / vw, h / vh);
        Matrix m = new Matrix();
        m.setScale((vw * s) / w, (vh * s) / h, w / 2f, h / 2f);
        video.setTransform(m);
    }

    void resume() {
        if (player != null) player.start();
    }

    /** Pauses only while the player is actually playing. */
    void pause() {
        if (player != null && player.isPlaying()) player.pause();
    }

    /**
     * Both fields are nulled, so repeated calls are harmless.
     */
    void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
