// Stand-in for the analytics service's activity tracker: no network; it only logs.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Tracker {
    private static final Tracker INSTANCE = new Tracker();

    public static Tracker getInstance(Context context) {
        return INSTANCE;
    }

    public void start(Activity activity) {
        Log.i("Tracker", "start");
    }

    public void stop(Activity activity) {
        Log.i("Tracker", "stop");
    }
}
