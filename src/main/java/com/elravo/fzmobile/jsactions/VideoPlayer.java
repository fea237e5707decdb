/*
 * Plays a cached local video full screen over the FzView, using a MediaPlayer that renders into a
 * TextureView, with an optional seconds counter and close button in an overlay container.
 * executeCommand checks the arguments, saves the screen orientation and calls loadVideo. loadVideo
 * opens the cached file on a background thread, skips its header and prepares the player on the
 * remaining bytes. onPrepared then posts setupViews, and onSurfaceTextureAvailable attaches the
 * surface and starts playback. Completion, errors, back press and the close button all end in
 * hideVideo, which removes the views, restores orientation and releases the player. Pause keeps
 * the position in resumePosition and resume reloads from it; resumePosition staying negative also
 * limits the script callbacks to the first load.
 */
package com.elravo.fzmobile.jsactions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elravo.fzmobile.cache.ResourceCache;
import com.elravo.fzmobile.utils.DeviceInfo;
import com.elravo.fzmobile.fzview.ComponentType;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.fzview.JsCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a video.
 */
@TargetApi(14)
public final class VideoPlayer extends JsCommand implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        TextureView.SurfaceTextureListener, FzView.ViewStateListener {
    /**
     * Whether close button and full screen exit button is displayed.
     */
    private boolean overlayActive = false;
    /**
     * Stored player position in milliseconds on application pause.
     */
    private int resumePosition = -1;
    /**
     * Current configuration passed to this command.
     */
    private JSONObject config;
    /**
     * Current media player used to play video.
     */
    private MediaPlayer player;
    /**
     * Orientation requested before the video was shown.
     */
    private int savedOrientation;
    /**
     * TextView that displays video counter.
     */
    private TextView counterView = null;
    /**
     * Main full screen container.
     */
    private FrameLayout container = null;
    /**
     * Full screen texture view used to display video.
     */
    private TextureView textureView;

    /**
     * One argument is required: the config object or a bare url string. A second argument, when
     * present, receives the result callback (see sendError).
     */
    @Override
    protected int getRequiredArgCount() {
        return 1;
    }

    @Override
    protected void executeCommand() {
        // Accepts either a JSON object or a plain url string; the string form is wrapped as
        // {"url": ...} so the rest of the code reads only config.
        config = getJsonObject(0);
        if (config == null) {
            try {
                config = new JSONObject().put("url", getString(0));
            } catch (JSONException e) {
                log(Level.SEVERE, "JSON serialization error", e);
            }
        }
        String url = config.optString("url");
        // Only host-relative paths are accepted, e.g. "/media/intro.mp4" passes, while "" or an
        // absolute http url is refused before any I/O.
        if (url == null || !url.startsWith("/")) {
            sendError(CODE_BAD_ARGS, "Url is empty or not relative");
            return;
        }
        // A TextureView already among the FzView children means a player is on screen, so a second
        // one is refused with 5003.
        for (int i = 0; i < getFzView().getChildCount(); i++) {
            if ((getFzView().getChildAt(i) instanceof TextureView)) {
                sendError(5003, "Other view is currently active");
                return;
            }
        }
        // TextureView draws only in a hardware-accelerated window, so a software layer would leave
        // the video blank; 5005 is sent instead.
        if (getFzView().getLayerType() == View.LAYER_TYPE_SOFTWARE) {
            sendError(5005, "Hardware layer is disabled for current view");
            return;
        }
        // Saved before onVideoSizeChanged changes the requested orientation, so that hideVideo can
        // restore it.
        if (getContext() instanceof Activity) {
            savedOrientation = ((Activity) getContext()).getRequestedOrientation();
        }
        // Returns at once; the file work and prepare run on a background thread.
        loadVideo();
    }

    @Override
    public boolean handleBackPress() {
        // While the texture view exists, the back key is always consumed. Only when the close
        // overlay is shown (overlayActive) does it also report "exit" and tear the player down, so
        // without a "close" entry in the config, back press does not leave the video.
        if (textureView != null) {
            if (overlayActive) {
                try {
                    getController().sendScript(getController().buildEventWithData(ComponentType.NATIVE_VIDEO_PLAYER, new JSONObject()
                            .put("id", getVideoId()).put("state", "exit")));
                } catch (JSONException e) {
                    log(Level.SEVERE, "JSON serialization error", e);
                }
                hideVideo();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPaused() {
        // Keeps the position in resumePosition and releases the player entirely; onResumed builds
        // a new player from the same file and onSurfaceTextureAvailable seeks back to it.
        if (player != null) {
            resumePosition = player.getCurrentPosition();
            player.stop();
            player.release();
            player = null;
        }
        if (textureView != null) {
            // Detaching the listener keeps surface callbacks away while the player is gone;
            // setupViews reattaches it after the reload.
            textureView.setSurfaceTextureListener(null);
        }
    }

    @Override
    public void onResumed() {
        // resumePosition is >= 0 only after a load has succeeded, because loadVideo raises it to
        // at least 0. A pause before the first successful load therefore triggers no reload.
        if (player == null && resumePosition >= 0) {
            loadVideo();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Playback reached its end: the script gets an "ended" event with the video id before the
        // views are removed.
        try {
            getController().sendScript(getController().buildEventWithData(ComponentType.NATIVE_VIDEO_PLAYER, new JSONObject()
                    .put("id", getVideoId()).put("state", "ended")));
        } catch (JSONException e) {
            log(Level.SEVERE, "JSON serialization error", e);
        }
        hideVideo();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Reported with the fixed code 5000, with MediaPlayer's what/extra values carried only in
        // the message text.
        try {
            getController().sendScript(getController().buildEventWithData(ComponentType.NATIVE_VIDEO_PLAYER, new JSONObject()
                    .put("id", getVideoId()).put("state", "failed").put("error", new JSONObject().put("code", 5000)
                            .put("message", "Code: " + what + ", extra: " + extra))));
        } catch (JSONException e) {
            log(Level.SEVERE, "JSON serialization error", e);
        }
        hideVideo();
        // The cached copy is deleted so a later load does not reuse the same bytes; the path is
        // resolved the same way as in loadVideo.
        Uri uri = Uri.parse(getFzView().getHost().resolve(config.optString("url")).toString());
        File file = ResourceCache.getCacheFile(getContext(), uri);
        if (file != null && file.exists() && !file.delete()) {
            log(Level.SEVERE, "Failed to delete corrupted video file");
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, and "ended" is not sent after "failed".
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // View work is posted through postRunnable. On the first load, setupViews builds the
        // views; on a reload after a pause, it reuses the existing texture view.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                (new JsEventDispatcher()).dispatch(getController(), "showView", new JSONArray());
                getFzView().setKeepScreenOn(true);
                setupViews();
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Does nothing when no player exists, e.g. while paused. The transform is applied before
        // the surface is attached, so the first frame is already fitted.
        if (player != null) {
            onSurfaceTextureSizeChanged(surfaceTexture, width, height);
            player.setSurface(new Surface(surfaceTexture));
            // Only a resumed playback has a positive position; a fresh load with resumePosition 0
            // starts from the beginning without seeking.
            if (resumePosition > 0) {
                player.seekTo(resumePosition);
            }
            player.start();
            // The counter refreshes every 100 ms. The loop ends by itself once hideVideo or
            // onPaused clears counterView or player, and a later call here starts a new one.
            getFzView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (counterView != null && player != null) {
                        // Reversed (the default) shows remaining whole seconds rounded up:
                        // duration 10000 ms at position 8300 ms gives ceil(1.7) = 2. Otherwise it
                        // shows elapsed seconds rounded up, so 8300 ms gives 9.
                        if (getBoolean("counter.reversed", true)) {
                            counterView.setText(String.format(Locale.US, "%d",
                                (int) Math.ceil((float) (player.getDuration() - player.getCurrentPosition()) / 1000.0f)));
                        } else {
                            counterView.setText(String.format(Locale.US, "%d",
                                (int) Math.ceil((float) player.getCurrentPosition() / 1000.0f)));
                        }
                        getFzView().postDelayed(this, 100);
                    }
                }
            }, 100);

        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (player != null) {
            player.setSurface(null);
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself; the player
        // is only detached from it.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int w, int h) {
        // Builds a transform that letterboxes the video inside the w x h view while keeping its
        // aspect ratio; with no player, the transform is left unchanged.
        if (player != null) {
            Matrix matrixSnapshot = new Matrix();
            // When view and video orientations differ, the picture is turned by 90 degrees (-90
            // when the display is at ROTATION_90), so the video's long side runs along the view's
            // long side.
            if ((h > w) != (player.getVideoHeight() > player.getVideoWidth())) {
                int rotation = (((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getRotation() == Surface.ROTATION_90 ? -90 : 90);
                RectF targetRect = new RectF(0, 0, h, w);
                RectF track = new RectF(0, 0, w, h);
                if (player.getVideoHeight() > 0 && player.getVideoWidth() > 0) {
                    // The video is fitted turned, so its height is compared with the view width
                    // and its width with the view height. Track becomes the centered box the
                    // turned video occupies: view 1080x1920 with a 1280x720 video gives scale 1.5
                    // and track (0,0,1080,1920). Without a known video size, track stays the full
                    // view.
                    float scale = Math.min((float) w / player.getVideoHeight(), (float) h / player.getVideoWidth());
                    track = new RectF((w - player.getVideoHeight() * scale) / 2.0f,
                        (h - player.getVideoWidth() * scale) / 2.0f,
                        (w + player.getVideoHeight() * scale) / 2.0f,
                        (h + player.getVideoWidth() * scale) / 2.0f);
                }
                RectF pivotRect = new RectF(track);
                // Rotating track about its center gives the unturned footprint,
                // (-420,420,1500,1500) in the example. setRectToRect replaces the matrix, so only
                // the last two steps remain: the whole view is stretched onto that 1920x1080 box
                // and then rotated back, filling the portrait view with the sideways video.
                matrixSnapshot.postRotate(rotation, pivotRect.centerX(), pivotRect.centerY());
                matrixSnapshot.mapRect(track);
                matrixSnapshot.setRectToRect(targetRect, track, Matrix.ScaleToFit.CENTER);
                matrixSnapshot.mapRect(targetRect);
                matrixSnapshot.setRectToRect(pivotRect, targetRect, Matrix.ScaleToFit.FILL);
                matrixSnapshot.postRotate(rotation, pivotRect.centerX(), pivotRect.centerY());
            } else {
                if (player.getVideoHeight() > 0 && player.getVideoWidth() > 0) {
                    RectF targetRect = new RectF(0, 0, w, h);
                    // With matching orientations, the texture (which by default stretches over the
                    // whole view) is mapped to a centered box of the fitted size. View 1920x1080
                    // with a 640x480 video gives scale min(3, 2.25) = 2.25 and box
                    // (240,0,1680,1080), leaving side bars.
                    float scale = Math.min((float) w / player.getVideoWidth(), (float) h / player.getVideoHeight());
                    matrixSnapshot.setRectToRect(targetRect, new RectF(
                        (w - player.getVideoWidth() * scale) / 2.0f,
                        (h - player.getVideoHeight() * scale) / 2.0f,
                        (w + player.getVideoWidth() * scale) / 2.0f,
                        (h + player.getVideoHeight() * scale) / 2.0f), Matrix.ScaleToFit.FILL);
                }
            }
            textureView.setTransform(matrixSnapshot);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Reattaches the player whenever a new frame arrives, wrapping the texture in a new
        // Surface each time.
        if (player != null) {
            player.setSurface(new Surface(surfaceTexture));
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Requests sensor portrait or landscape to match the video when DeviceInfo accepts that
        // for the activity's current requested orientation, and NOSENSOR otherwise. Square video
        // counts as landscape.
        boolean portrait = (height > width);
        if (getContext() instanceof Activity) {
            int activityFixedOrientation = ((Activity) getContext()).getRequestedOrientation();
            if (portrait && DeviceInfo.supportsPortrait(activityFixedOrientation)) {
                ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (!portrait && DeviceInfo.supportsLandscape(activityFixedOrientation)) {
                ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }
        }
        // The video size can arrive after the texture exists, so the fit transform is recomputed
        // with the new dimensions.
        if (textureView != null && textureView.getSurfaceTexture() != null) {
            onSurfaceTextureSizeChanged(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
        }
    }

    /**
     * Finds typed value using JSON path.
     * If you want to read nested value, just split path with a dots.
     * @param path XPath-like JSON path.
     * @param cls Expected class.
     * @param <T> Expected type.
     * @return Returns found JSON value.
     * @throws JSONException When this path is invalid.
     */
    private <T> T getTypedValue(String path, Class<T> cls) throws JSONException, ClassCastException {
        // Walks the dot-separated path from config, e.g. "counter.size" reads
        // config["counter"]["size"]. Every step but the last must land on a JSONObject, and
        // JSONObject.get throws for a missing key.
        Object res = config;
        for (String item : path.split("\\.")) {
            if (res == null || !(res instanceof JSONObject)) {
                throw new JSONException("Not found");
            }
            res = ((JSONObject) res).get(item);
        }
        // A value of another type makes cast throw ClassCastException, which the typed getters
        // also catch, falling back to their defaults.
        T instance = cls.cast(res);
        if (instance == null) {
            throw new JSONException("Not found");
        }
        return instance;
    }

    /**
     * Finds boolean value using JSON path.
     * If you want to read nested value, just split path with a dots.
     * If no such value is found, default value will be used.
     * @param path XPath-like JSON path.
     * @param defaultValue Default value.
     * @return Returns found JSON value.
     */
    private boolean getBoolean(String path, boolean defaultValue) {
        try {
            // Any failure returns the default, so with "counter": {"size": 20},
            // getBoolean("counter", true) gives true, since the object is not a Boolean; only an
            // explicit false turns a flag off.
            return getTypedValue(path, Boolean.class);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Finds integer value using JSON path.
     * If you want to read nested value, just split path with a dots.
     * If no such value is found, default value will be used.
     * @param path XPath-like JSON path.
     * @param defaultValue Default value.
     * @return Returns found JSON value.
     */
    private int getInt(String path, int defaultValue) {
        try {
            // Any JSON number is accepted and truncated, e.g. 16.7 gives 16; a numeric string such
            // as "16" fails the cast and gives the default.
            return getTypedValue(path, Number.class).intValue();
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Finds string value using JSON path.
     * If you want to read nested value, just split path with a dots.
     * If no such value is found, default value will be used.
     * @param path XPath-like JSON path.
     * @param defaultValue Default value.
     * @return Returns found JSON value.
     */
    private String getString(String path, String defaultValue) {
        try {
            // Non-string values, such as a number, return the default instead of being converted.
            return getTypedValue(path, String.class);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Finds RGBA color value using JSON path.
     * If you want to read nested value, just split path with a dots.
     * If no such value is found, default value will be used.
     * @param path XPath-like JSON path.
     * @param defaultValue Default value.
     * @return Returns found JSON value.
     */
    private int getColor(String path, int defaultValue) {
        try {
            JSONArray array = getTypedValue(path, JSONArray.class);
            // Expects [r, g, b] or [r, g, b, a] with 0-255 components. Alpha defaults to 0xff, so
            // [255, 0, 0] is opaque red; fewer than three entries make getInt throw and return the
            // default.
            return Color.argb(array.length() >= 4 ? array.getInt(3) : 0xff, array.getInt(0), array.getInt(1), array.getInt(2));
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Gets current video ID.
     * @return Returns the video ID from the configuration.
     */
    private long getVideoId() {
        // optLong gives 0 when config has no "id"; this id tags every state event sent to the
        // script.
        return config.optLong("id");
    }

    /**
     * Loads video into player.
     */
    private void loadVideo() {
        // Reading the file and the blocking prepare() run on a new single-thread executor, so the
        // caller's thread is not held.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The relative url is resolved against the FzView host and looked up in
                // ResourceCache. Only a cached copy is played, so a missing file ends in 5002.
                Uri uri = Uri.parse(getFzView().getHost().resolve(config.optString("url")).toString());
                File file = ResourceCache.getCacheFile(getContext(), uri);
                if (file != null && file.exists()) {
                    FileInputStream stream = null;
                    // Cached file layout read here: a 16-byte header, one flag byte that must be
                    // 0x00, then non-zero signature bytes ended by a zero byte, with video data
                    // right after that zero. The initial 2 counts the flag and terminator, so 16
                    // skipped bytes and 5 signature bytes give offset 23.
                    long signatureLength = 2;
                    try {
                        stream = new FileInputStream(file);
                        signatureLength += stream.skip(16);
                        boolean unencrypted = stream.read() == 0x00;
                        if (!unencrypted) {
                            sendError(5002, "Resource is encrypted");
                            return;
                        }
                        // Skipping file signature:
                        while (stream.read() > 0) {
                            // Each non-zero byte adds one; the terminating zero (or end of file)
                            // stops the loop without being counted.
                            ++signatureLength;
                        }
                    } catch (FileNotFoundException e) {
                        sendError(5002, "Resource not loaded");
                        return;
                    } catch (IOException e) {
                        // A read failure treats the cache entry as corrupted: the stream is closed
                        // and the file deleted so it is not read again.
                        sendError(5002, "Resource is corrupted");
                        try {
                            if (stream != null) {
                                stream.close();
                            }
                        } catch (IOException ex) {
                            log(Level.SEVERE, "Failed to close stream", ex);
                        }
                        if (!file.delete()) {
                            log(Level.SEVERE, "Failed to delete corrupted file");
                        }
                        return;
                    }
                    // Created off the UI thread, with this command as the listener for prepare,
                    // size, completion and error events.
                    player = new MediaPlayer();
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setOnPreparedListener(VideoPlayer.this);
                    player.setOnVideoSizeChangedListener(VideoPlayer.this);
                    player.setOnCompletionListener(VideoPlayer.this);
                    player.setOnErrorListener(VideoPlayer.this);
                    try {
                        // Only the bytes after the signature go to the player, given as offset and
                        // length within the same descriptor.
                        player.setDataSource(stream.getFD(), signatureLength, file.length() - signatureLength);
                        player.prepare();
                    } catch (Exception ex) {
                        log(Level.SEVERE, "Failed to open data source", ex);
                        player.release();
                        player = null;
                        sendError(5004, "Failed to open data source");
                        if (!file.delete()) {
                            log(Level.SEVERE, "Failed to delete file with bad format");
                        }
                        return;
                    } finally {
                        try {
                            // Runs on both the success and the failure path once setDataSource has
                            // been tried.
                            stream.close();
                        } catch (IOException e) {
                            log(Level.SEVERE, "Failed to close stream", e);
                        }
                    }
                    // The success callback goes out while resumePosition is still -1, so it
                    // reaches the script only on the first load. Setting it to 0 afterwards marks
                    // a successful load and silences callbacks for reloads after a pause.
                    sendSuccess();
                    if (resumePosition < 0) {
                        resumePosition = 0;
                    }
                } else {
                    sendError(5002, "Resource not loaded");
                }
            }
        });
    }

    /**
     * Invokes error callback on script's side.
     * @param code Error code.
     * @param message Error message.
     */
    private void sendError(int code, String message) {
        // Callbacks go to argument index 1 and fire only if that argument was given and no load
        // has succeeded yet. Errors during a resume reload are not reported.
        if (getArgCount() > 1 && resumePosition < 0) {
            try {
                callbackObject(new JSONObject()
                    .put("success", false)
                    .put("error", new JSONObject().put("code", code).put("message", message)), 1);
            } catch (JSONException e) {
                log(Level.SEVERE, "JSON serialization error", e);
            }
        }
    }

    /**
     * Invokes success callback on script's side.
     */
    private void sendSuccess() {
        if (getArgCount() > 1 && resumePosition < 0) {
            try {
                callbackObject(new JSONObject().put("success", true), 1);
            } catch (JSONException e) {
                log(Level.SEVERE, "JSON serialization error", e);
            }
        }
    }

    /**
     * Removes all active views associated with this command.
     */
    private void hideVideo() {
        // Cleared at once rather than in the posted runnable, so a repeated back press or close
        // click before teardown finds no overlay and sends no second "exit".
        overlayActive = false;
        postRunnable(new Runnable() {
            @Override
            public void run() {
                // The container holds the counter and the close button; removing it drops both.
                if (container != null) {
                    getFzView().removeView(container);
                    container = null;
                    counterView = null;
                }
                if (textureView != null) {
                    // The listener is detached before removal, so no surface callbacks reach the
                    // player released below.
                    textureView.setSurfaceTextureListener(null);
                    getFzView().removeView(textureView);
                    try {
                        getController().sendScript(getController().buildEventWithData(ComponentType.NATIVE_VIDEO_PLAYER, new JSONObject()
                                .put("id", getVideoId()).put("state", "hide")));
                    } catch (JSONException e) {
                        log(Level.SEVERE, "JSON serialization error", e);
                    }
                    // Undoes the registerViewState made in setupViews.
                    unregisterViewState();
                }
                getFzView().setKeepScreenOn(false);
                // Restores the orientation saved in executeCommand and the background that
                // setupViews set to black.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).setRequestedOrientation(savedOrientation);
                }
                getFzView().setBackgroundColor(Color.TRANSPARENT);
                if (player != null) {
                    player.release();
                    player = null;
                }
            }
        });
    }

    /**
     * Gets or creates full screen container.
     * @return Returns full screen container.
     */
    private FrameLayout getContainer() {
        // Created lazily by the first overlay view, so no container exists when neither the
        // counter nor the close button is shown.
        if (container == null) {
            container = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // When view and video orientations differ, the container measures with swapped
                // specs and turns by 90 degrees using the same sign rule as the texture. In a
                // 1080x1920 parent with landscape video, it measures 1920x1080 and the offset is
                // 420; translating by (-420, 420) moves its center to (540, 960) before rotating.
                // With no player, the video counts as landscape.
                boolean viewPortrait = (MeasureSpec.getSize(heightMeasureSpec) > MeasureSpec.getSize(widthMeasureSpec));
                boolean videoPortrait = (player != null && player.getVideoHeight() > player.getVideoWidth());
                if (viewPortrait != videoPortrait) {
                    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
                    int rotation = (((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getRotation() == Surface.ROTATION_90 ? -90 : 90);
                    setRotation(rotation);
                    int offset = (MeasureSpec.getSize(heightMeasureSpec) - MeasureSpec.getSize(widthMeasureSpec)) / 2;
                    setTranslationX(-offset);
                    setTranslationY(offset);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    setRotation(0);
                    setTranslationX(0);
                    setTranslationY(0);
                }
            }
        };
        getFzView().addView(container, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        return container;
    }

    /**
     * Creates a player with all required views.
     */
    private void setupViews() {
        // The first call builds the views; a call after a pause/resume reload, with textureView
        // already set, takes the else branch.
        if (textureView == null) {
            // Registers for view state changes:
            registerViewState();
            // Sets main video view:
            textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(this);
            textureView.setClickable(true);
            getFzView().setBackgroundColor(Color.BLACK);
            // Gets current display density:
            float density = getContext().getResources().getDisplayMetrics().density;
            // Reports that the player is shown:
            try {
                getController().sendScript(getController().buildEventWithData(ComponentType.NATIVE_VIDEO_PLAYER, new JSONObject()
                        .put("id", getVideoId()).put("state", "show")));
            } catch (JSONException e) {
                log(Level.SEVERE, "JSON serialization error", e);
            }
            getFzView().addView(textureView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Shown unless "counter" or "counter.visible" is false; see getBoolean for how an
            // object value counts.
            if (getBoolean("counter", true) && getBoolean("counter.visible", true)) {
                int fontSize = getInt("counter.size", 16);
                counterView = new TextView(getContext());
                counterView.setTypeface(getBoolean("counter.bold", false) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                counterView.setTextColor(getColor("counter.color", Color.WHITE));
                // setTextSize without a unit takes scaled pixels, while the box and margins below
                // are scaled by density by hand.
                counterView.setTextSize(fontSize);
                counterView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                counterView.setGravity(Gravity.CENTER);
                counterView.setLines(1);
                // A square box 1.8 times the font size in pixels: size 16 at density 2 gives (int)
                // 57.6 = 57.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int) (fontSize * density * 1.8), (int) (fontSize * density * 1.8));
                // Each side uses its own key, else "counter.margin", else 10, in dp multiplied by
                // density.
                params.setMargins(
                    (int) (getInt("counter.leftMargin", getInt("counter.margin", 10)) * density),
                    (int) (getInt("counter.topMargin", getInt("counter.margin", 10)) * density),
                    (int) (getInt("counter.rightMargin", getInt("counter.margin", 10)) * density),
                    (int) (getInt("counter.bottomMargin", getInt("counter.margin", 10)) * density));
                // Alignment words are space-separated. Left beats right and top beats bottom, and
                // a missing axis is centered, so "bottom" alone gives bottom-center; the default
                // is top right.
                List<String> alignment = Arrays.asList(getString("counter.alignment", "top right").split(" "));
                if (alignment.contains("left")) {
                    params.gravity = Gravity.LEFT;
                } else if (alignment.contains("right")) {
                    params.gravity = Gravity.RIGHT;
                } else {
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                }
                if (alignment.contains("top")) {
                    params.gravity |= Gravity.TOP;
                } else if (alignment.contains("bottom")) {
                    params.gravity |= Gravity.BOTTOM;
                } else {
                    params.gravity |= Gravity.CENTER_VERTICAL;
                }
                ShapeDrawable background = new ShapeDrawable(new OvalShape());
                // The default background is a gray oval with alpha 0x8c.
                background.getPaint().setColor(getColor("counter.background", Color.argb(0x8c, 0x99, 0x99, 0x99)));
                background.getPaint().setStyle(Paint.Style.FILL);
                // setBackground exists only from API 16; older versions use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= 16) {
                    counterView.setBackground(background);
                } else {
                    counterView.setBackgroundDrawable(background);
                }
                getContainer().addView(counterView, params);
            }
            // Unlike the counter, the close button needs an explicit "close" entry. Without it,
            // overlayActive stays false and back press is consumed without ending playback.
            if (config.has("close") && getBoolean("close", true) && getBoolean("close.visible", true)) {
                overlayActive = true;
                View closeButton = new View(getContext()) {
                private static final float STROKE_SCALE = (float) 0.1;
                // Side length of the cross in pixels: close.size in dp times density.
                private final int size = (int) (getInt("close.size", 16) * density);
                private Paint paint;

                @Override
                protected void onDraw(Canvas canvas) {
                    // Built on the first draw, with stroke width size / 10 using integer division.
                    if (paint == null) {
                        paint = new Paint();
                        paint.setColor(getColor("close.color", Color.WHITE));
                        paint.setStrokeWidth(this.size / 10);
                    }
                    // Both diagonals run from 0.5 to 1.3 times size inside a 1.8 x size square, so
                    // the cross is centered: size 32 draws from 16 to 41.6 in a 57-pixel box.
                    canvas.drawLine(size * 0.5f, size * 0.5f, size * 1.3f, size * 1.3f, paint);
                    canvas.drawLine(size * 1.3f, size * 0.5f, size * 0.5f, size * 1.3f, paint);
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Ignores the measure specs and always reports the fixed square, which the
                    // WRAP_CONTENT params keep.
                    setMeasuredDimension((int) (this.size * 1.8), (int) (this.size  * 1.8));
                }
            };
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(
                    (int) (getInt("close.leftMargin", getInt("close.margin", 10)) * density),
                    (int) (getInt("close.topMargin", getInt("close.margin", 10)) * density),
                    (int) (getInt("close.rightMargin", getInt("close.margin", 10)) * density),
                    (int) (getInt("close.bottomMargin", getInt("close.margin", 10)) * density));
                // Same alignment rules as the counter, with the default top left.
                List<String> alignment = Arrays.asList(getString("close.alignment", "top left").split(" "));
                if (alignment.contains("left")) {
                    params.gravity = Gravity.LEFT;
                } else if (alignment.contains("right")) {
                    params.gravity = Gravity.RIGHT;
                } else {
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                }
                if (alignment.contains("top")) {
                    params.gravity |= Gravity.TOP;
                } else if (alignment.contains("bottom")) {
                    params.gravity |= Gravity.BOTTOM;
                } else {
                    params.gravity |= Gravity.CENTER_VERTICAL;
                }
                ShapeDrawable background = new ShapeDrawable(new OvalShape());
                background.getPaint().setColor(getColor("close.background", Color.argb(0x8c, 0x99, 0x99, 0x99)));
                background.getPaint().setStyle(Paint.Style.FILL);
                if (Build.VERSION.SDK_INT >= 16) {
                    closeButton.setBackground(background);
                } else {
                    closeButton.setBackgroundDrawable(background);
                }
                closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click acts as the back key: overlayActive is true here, so it sends "exit"
                    // and hides the video.
                    handleBackPress();
                }
            });
                getContainer().addView(closeButton, params);
                // Handles the back key on the video view:
                textureView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Consumes only the back key-down, and only while handleBackPress reports the
                    // player active.
                    return event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_BACK && handleBackPress();
                }
            });
            }
        } else {
            // Already initialized, just notifying about texture change:
            onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
            // Reattaches the listener that onPaused cleared, so later size and destroy events
            // reach this command again.
            textureView.setSurfaceTextureListener(this);
        }
    }
}
