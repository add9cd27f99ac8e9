/*
 * Drives the app's screen under Robolectric the way a user would, using the activity, controller,
 * stream and port that AppTestBase provides, and checks the effects in views, Robolectric's
 * records of started services, activities, notifications and dialogs, the log, and the persisted
 * settings. Camera frames, delayed tasks and server shutdown run on other threads or after a
 * delay, so several tests sleep in real time and then call idle before asserting. The static
 * ShadowPhoneCamera.setPresent switch is shared by every test in the JVM and must be restored
 * after use.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valmetro.ocular.EditTextPreference;
import com.valmetro.ocular.FullscreenActivity;
import com.valmetro.ocular.R;
import com.valmetro.ocular.SettingsActivity;

import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import device.ShadowPhoneCamera;

/** The app's one screen, its settings screen and service, as a user meets them. */
public class ScreenTest extends AppTestBase {

    /**
     * Reads the current text of a view by id; an id that is not a TextView throws
     * ClassCastException.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsPreviewServesAndPostsTheNotification() throws Exception {
        // The camera preview view must be the first child of the camera_preview frame.
        assertSame(controller.getPreview(), ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0));
        // A bare connect and close proves the server is listening on the port.
        new Socket("127.0.0.1", port).close();
        // Robolectric records started services; the first one must be CameraService.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(CameraService.class.getName(), started.getComponent().getClassName());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(CameraService.NOTIFICATION_ID));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.link).getVisibility());
        // The link line shows the local address and port as host:port.
        assertEquals(AppSettings.getInstance().getLocalAddress().getHostAddress() + ":" + port, text(R.id.link_ip));
    }

    @Test
    public void withoutCameraItSaysSoAndFinishes() throws Exception {
        // The static switch is put back in finally so later tests still find a camera.
        ShadowPhoneCamera.setPresent(false);
        try {
            FullscreenActivity alone = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
            assertEquals("Cannot acquire the camera", ShadowToast.getTextOfLatestToast());
            // The sleep gives the delayed finish time to happen after the toast.
            Thread.sleep(2500);
            assertTrue(alone.isFinishing());
        } finally {
            ShadowPhoneCamera.setPresent(true);
        }
    }

    @Test
    public void spinnersSetResolutionQualityAndFps() throws Exception {
        Spinner resolution = activity.findViewById(R.id.resolution);
        assertEquals(3, resolution.getCount());
        assertEquals("1280x720", resolution.getItemAtPosition(2));
        assertEquals(AppSettings.getInstance().getResolutionIndex(), resolution.getSelectedItemPosition());
        // Index 2 is 1280x720; after idle the snapshot width proves the new size reached the
        // picture, and the quality index 2 and fps index 3 must give quality 25 and 5 fps.
        resolution.setSelection(2);
        ((Spinner) activity.findViewById(R.id.jpgQuality)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.fps)).setSelection(3);
        idle();
        assertEquals(1280, snapshot().getWidth());
        assertEquals(25, AppSettings.getInstance().getJpegQuality());
        assertEquals(5, AppSettings.getInstance().getFps());
        // The running stream's frame rate must follow the fps setting too.
        assertEquals(5, stream.frameRate);
    }

    @Test
    public void settingsScreenSetsTheBitrateInKbps() throws Exception {
        activity.findViewById(R.id.settings).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        EditTextPreference bitrate = (EditTextPreference) settings.findPreference("bitrate");
        // The summary shows kb/s, while the stored bitrate is kb/s × 1024, e.g. 2048 gives
        // 2097152.
        assertEquals("1024kb/s", bitrate.getSummary().toString());
        bitrate.setText("2048");
        assertEquals("2048kb/s", bitrate.getSummary().toString());
        assertEquals(2048 * 1024, AppSettings.getInstance().getBitrate());
    }

    @Test
    public void passwordAndLinkPanel() throws Exception {
        String before = text(R.id.link_pwd);
        activity.findViewById(R.id.password).performClick();
        assertEquals(AppSettings.getInstance().getLinkPassword(), text(R.id.link_pwd));
        // Fails only when both the shown text and the stored password still equal the old text.
        assertFalse(before.equals(text(R.id.link_pwd)) && before.equals(AppSettings.getInstance().getLinkPassword()));
        // The link id is two groups of three digits separated by a space.
        assertTrue(text(R.id.link_id), text(R.id.link_id).matches("\\d{3} \\d{3}"));
        // Each click on links toggles the link panel between gone and visible.
        activity.findViewById(R.id.links).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.link).getVisibility());
        activity.findViewById(R.id.links).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.link).getVisibility());
    }

    @Test
    public void tappingTheControlsSlidesThePanel() {
        View panel = activity.findViewById(R.id.controls);
        activity.findViewById(R.id.fullscreen_content_controls).performClick();
        // One second of main-looper time lets the slide animation finish; the first tap moves the
        // panel to x = 1500, the second brings it back to 0.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1500f, panel.getX(), 0.5f);
        activity.findViewById(R.id.fullscreen_content_controls).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0f, panel.getX(), 0.5f);
    }

    @Test
    public void backKeyAsksBeforeExit() throws Exception {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", shadowOf(dialog).getTitle().toString());
        // The negative button keeps the app running; only the positive one finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // After a short wait the server must refuse connections; getting as far as the failing
        // assertTrue means it still accepts.
        Thread.sleep(300);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            assertTrue("the server still answers", false);
        } catch (java.io.IOException expected) {
            // stopped
        }
    }

    @Test
    public void orientationAndConnectivityReachTheirParts() throws Exception {
        ((OrientationEventListener) field(activity, "orientationListener")).onOrientationChanged(90);
        assertEquals(180, shadowOf(activity.getCamera()).getDisplayOrientation());
        ((TextView) activity.findViewById(R.id.link_ip)).setText("");
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        assertEquals(AppSettings.getInstance().getLocalAddress().getHostAddress() + ":" + port, text(R.id.link_ip));
    }

    @Test
    public void adsAndAnalyticsFollowTheLifecycle() throws Exception {
        // Analytics and AdController record their calls in the log, so the log shows what the app
        // asked of them.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("startSession")));
        // The ad is loaded after a delay, so 5.2 s of real time plus idle lets it run.
        Thread.sleep(5200);
        idle();
        assertTrue(ShadowLog.getLogsForTag("AdController").stream().anyMatch(l -> l.msg.startsWith("loadAd")));
        // Pausing and stopping the activity must destroy the ad and end the analytics session.
        activityController.pause().stop();
        assertTrue(ShadowLog.getLogsForTag("AdController").stream().anyMatch(l -> l.msg.startsWith("destroyAd")));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("endSession")));
    }

    @Test
    public void drawableCompatReachesTheDrawable() {
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        DrawableCompat.setAutoMirrored(drawable, true);
        // Only the auto-mirror flag is read back; setTint and jumpToCurrentState are only required
        // not to throw.
        assertTrue(DrawableCompat.isAutoMirrored(drawable));
        DrawableCompat.setTint(drawable, 0xFFFF0000);
        DrawableCompat.jumpToCurrentState(drawable);
    }

    @Test
    public void settingsPersistNotifyByKeyAndMapTheResolutionIndex() {
        AppSettings settings = AppSettings.getInstance();
        int[] calls = new int[2];
        // One listener for the fps key and one for every key: the proxy bitrate change reaches
        // only the second and the fps change reaches both, hence 1 and 2.
        settings.addListener(AppSettings.SettingKey.fps, (k, s) -> calls[0]++);
        settings.addListener((k, s) -> calls[1]++);
        settings.setProxyBitrate(77 * 1024);
        settings.setFps(7);
        assertEquals(1, calls[0]);
        assertEquals(2, calls[1]);
        settings.setResolutionIndex(1);
        // Index 7 is out of range; a fresh AppSettings still reads index 1, which maps to 640x480.
        settings.setResolutionIndex(7);
        // A new AppSettings on the same context reads back what the calls above persisted.
        AppSettings again = new AppSettings(activity);
        assertEquals(7, again.getFps());
        assertEquals(77 * 1024, again.getProxyBitrate());
        assertEquals(1, again.getResolutionIndex());
        assertEquals(640, again.getWidth());
        assertEquals(480, again.getHeight());
        assertEquals(settings.getLinkPassword(), again.getLinkPassword());
    }
}
