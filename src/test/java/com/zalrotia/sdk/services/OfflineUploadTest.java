package com.zalrotia.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import androidx.appcompat.app.AppCompatActivity;

import camera2.Camera2Fragment;

import com.zalrotia.rsig.ProvidersFirstApp;
import com.zalrotia.sdk.SignedInCustomer;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.camera2.Sdk3CameraActivity;
import com.zalrotia.sdk2.starters.Sdk3CameraStarter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProvidersFirstApp.class)
public class OfflineUploadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        SignedInCustomer.startServer();
    }

    @Test
    public void recordedVideoIsUploaded() throws Exception {
        Claims claim = SignedInCustomer.signIn("bob.ray@example.com", 101);
        SignedInCustomer.openClaim(claim);

        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720))
                .addOutputSize(0x21 /* BLOB: JPEG */, new Size(1920, 1080)).build());
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", back);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_720P,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2_000_000, 30, 1280, 720,
                MediaRecorder.AudioEncoder.AAC, 96_000, 44_100, 1));

        AppCompatActivity claimScreen = Robolectric.setupActivity(AppCompatActivity.class);
        new Sdk3CameraStarter().start(claimScreen, 1003, new StreamActivityConf.Builder()
                .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM).build(), claim.getId(), WorkStatus.OFFLINE_MODE);
        Intent started = shadowOf(claimScreen).getNextStartedActivityForResult().intent;
        ActivityController<Sdk3CameraActivity> controller = Robolectric.buildActivity(Sdk3CameraActivity.class, started).create().start();
        Sdk3CameraActivity camera = controller.get();
        TextureView texture = camera.findViewById(R.id.textureView);
        texture.setSurfaceTexture(new SurfaceTexture(false));
        controller.postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("P3 available=" + texture.isAvailable());

        camera.findViewById(R.id.stream_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Camera2Fragment fragment = (Camera2Fragment) camera.getSupportFragmentManager().findFragmentById(R.id.camera2_container);
        System.out.println("P3 recording=" + fragment.isRecording());
        Field f = Camera2Fragment.class.getDeclaredField("mMediaRecorder");
        f.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) f.get(fragment);
        String path = shadowOf(recorder).getOutputPath();
        System.out.println("P3 path=" + path + " state=" + shadowOf(recorder).getState());
        Files.write(Paths.get(path), new byte[200_000]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        camera.findViewById(R.id.stream_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        SignedInCustomer.waitFor(() -> UploadFiles.getTotalUploadingFile() > 0);
        System.out.println("P3 files=" + UploadFiles.getTotalUploadingFile());
        camera.onBackPressed();
        controller.pause().stop().destroy();
    }
}
