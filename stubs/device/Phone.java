// Stand-in for the phone that runs the app: under Robolectric, FullscreenActivity is built and
// resumed as the launcher would, then the main looper runs until Ctrl-C, or for -Dseconds=N.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.valmetro.ocular.FullscreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    @Test
    public void run() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("port", Integer.getInteger("port", 8080)).commit();
        Robolectric.buildActivity(FullscreenActivity.class).setup();
        long seconds = Long.getLong("seconds", 0);
        long start = System.currentTimeMillis();
        long end = seconds > 0 ? start + seconds * 1000 : Long.MAX_VALUE;
        boolean announced = false;
        while (System.currentTimeMillis() < end) {
            // Robolectric's main looper runs posted work only when idled, unlike a device's, so
            // this loop pumps it every 20 ms.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            if (!announced && System.currentTimeMillis() > start + 1000) {
                System.out.println("Serving on http://127.0.0.1:" + AppSettings.getInstance().getServerPort() + "/");
                announced = true;
            }
        }
    }
}
