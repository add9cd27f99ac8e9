// Stand-in for the phone around the app under Robolectric: the application that installs the
// device (the H.264 and AAC encoders in the codec list, the microphone's tone, the torch) and
// binds CameraService as the system would.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import unnamed.CameraService;

public class PhoneApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ShadowMediaCodecList.addCodec(encoder("device.h264", MediaFormat.MIMETYPE_VIDEO_AVC,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        ShadowMediaCodecList.addCodec(encoder("device.aac", MediaFormat.MIMETYPE_AUDIO_AAC));
        // the codec list is read afresh, whatever was asked of it before the device was ready
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sAllCodecInfos", null);
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", null);
        ShadowAudioRecord.setSource(new ToneSource());
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Unlike a device, where a bind starts the service on demand, the service is created once
        // at application start and every bindService for CameraService gets this one binder.
        CameraService service = Robolectric.setupService(CameraService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, CameraService.class),
                service.onBind(new Intent()));
    }

    private static MediaCodecInfo encoder(String name, String mime, int... colorFormats) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).setColorFormats(colorFormats).build())
                .build();
    }
}
