// Stand-in for the analytics service's SDK: no network; sessions are only logged.
package unnamed;

import android.content.Context;
import android.util.Log;

public class Analytics {
    public interface ConnectionListener {
        void onConnected();
    }

    public static class Builder {
        private ConnectionListener listener;

        public Builder setListener(ConnectionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setLogEnabled(boolean enabled) {
            return this;
        }

        public Builder setLogLevel(int level) {
            return this;
        }

        public Builder setSessionTimeout(long millis) {
            return this;
        }

        public Builder setCaptureExceptions(boolean capture) {
            return this;
        }

        public Builder setPulseEnabled(boolean enabled) {
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.i("Analytics", "build");
            if (listener != null) {
                listener.onConnected();
            }
        }
    }

    public static void startSession(Context context) {
        Log.i("Analytics", "startSession");
    }

    public static void endSession(Context context) {
        Log.i("Analytics", "endSession");
    }
}
