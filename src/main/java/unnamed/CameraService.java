/*
 * A started service that asks the system to recreate it after it is killed (START_STICKY). It
 * hands itself out through a local binder, so a client in the same process reaches the instance
 * directly.
 */
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keeps the app running in the background; its notification says so.
 */
public class CameraService extends Service {
    public static final int NOTIFICATION_ID = 1;

    public class LocalBinder extends Binder {
        public final CameraService service = CameraService.this;
    }

    private final LocalBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
