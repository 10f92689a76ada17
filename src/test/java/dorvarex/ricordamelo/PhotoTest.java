/*
 * Walks through picking a reminder photo from the new-reminder form, with native graphics so that
 * bitmaps really encode and decode. openPicker launches the main activity, registers a camera app,
 * opens the form and taps its photo, then builds PhotoPickerActivity from the intent the form
 * started. The gallery and camera tests feed the picker a result, confirm the crop, and pass the
 * picker's result back to the main activity; they then check that the form's alarm data holds the
 * saved path. main, form, request and pickerController are set only by openPicker, so every helper
 * after it depends on openPicker having run.
 */
package dorvarex.ricordamelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import dorvarex.ricordamelo.ui.alarms.MainActivity;
import dorvarex.ricordamelo.ui.alarms.NewAlarmFragment;
import dorvarex.ricordamelo.ui.images.PhotoPickerActivity;

/** The photo picker from the reminder form, by gallery and by camera, and a cancelled pick. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * The picker's result is delivered to main, and the form is where the photo path ends up.
     */
    private MainActivity main;
    private NewAlarmFragment form;
    /**
     * The intent the form started for the picker, kept so that the picker's result can be routed
     * back as the answer to that same request.
     */
    private Intent request;
    /**
     * Kept so that a test can recreate the picker the way the system would.
     */
    private org.robolectric.android.controller.ActivityController<PhotoPickerActivity> pickerController;

    /** Opens the reminder form, taps its photo and opens the picker it asks for. */
    private PhotoPickerActivity openPicker() {
        main = TestSupport.launch();
        // A camera app is installed.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // The package manager will now resolve ACTION_IMAGE_CAPTURE to this entry.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        TestSupport.click(main.findViewById(android.R.id.content), R.id.fab_add_reminder);
        // The form is the primary navigation fragment of the nav host's child fragment manager.
        form = (NewAlarmFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        TestSupport.click(form.requireView(), R.id.mFoto);
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPickerActivity.class.getName(), request.getComponent().getClassName());
        // setup runs the picker through create, start and resume with the form's intent.
        pickerController = Robolectric.buildActivity(PhotoPickerActivity.class, request).setup();
        return pickerController.get();
    }

    private static File picture(File file) throws Exception {
        // The picture is a 64x48 red JPEG at quality 90. Its sides differ, so the square check
        // after cropping shows that the crop made it square.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Taps the camera and, as the camera app does, writes a picture to the file behind its URI. */
    private static ShadowActivity.IntentForResult takePicture(PhotoPickerActivity picker) throws Exception {
        TestSupport.click(picker.findViewById(android.R.id.content), R.id.pu_b1);
        ShadowActivity.IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // The picker must already have created the target file under its cache directory's
        // EasyImage folder, named after the URI's last path segment.
        File target = new File(new File(picker.getCacheDir(), "EasyImage"), output.getLastPathSegment());
        assertTrue(target.exists());
        // The target is overwritten with a real JPEG, standing in for what the camera app writes.
        picture(target);
        return capture;
    }

    /** The crop screen's OK, then the picker's result handed back to the form. */
    private void cropAndReturn(PhotoPickerActivity picker) {
        // Once a picture arrives, the picker has moved on to the crop destination.
        assertEquals(R.id.nav_photo_crop, Navigation.findNavController(picker, R.id.nav_host_onboarding).getCurrentDestination().getId());
        // A frame passes: the crop view is laid out.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        TestSupport.click(picker.findViewById(android.R.id.content), R.id.button_ok);
        assertTrue(picker.isFinishing());
        ShadowActivity shadow = shadowOf(picker);
        // The picker finishes with result code 21, and the same code is handed back to main below.
        assertEquals(21, shadow.getResultCode());
        String saved = shadow.getResultIntent().getStringExtra("imagePath");
        Bitmap round = BitmapFactory.decodeFile(saved);
        // The saved image is square even though the source was 64x48.
        assertEquals(round.getWidth(), round.getHeight());

        shadowOf(main).receiveResult(request, 21, shadow.getResultIntent());
        ShadowLooper.idleMainLooper();
        // After main receives the result, the form's alarm data holds the same saved path.
        assertEquals(saved, form.alarmData.photoPath);
    }

    @Test
    public void aGalleryPickIsCroppedAndShownOnTheForm() throws Exception {
        PhotoPickerActivity picker = openPicker();
        // pu_b2 starts the gallery pick, which asks for external images.
        TestSupport.click(picker.findViewById(android.R.id.content), R.id.pu_b2);
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        File chosen = picture(new File(picker.getCacheDir(), "chosen.jpg"));
        // The gallery answers with a plain file URI for the chosen picture.
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        ShadowLooper.idleMainLooper();
        cropAndReturn(picker);
    }

    @Test
    public void aCameraPictureIsCroppedAndShownOnTheForm() throws Exception {
        PhotoPickerActivity picker = openPicker();
        ShadowActivity.IntentForResult capture = takePicture(picker);
        // The camera returns no data intent, so the picker has to find the picture through the
        // output URI it handed the camera.
        shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        cropAndReturn(picker);
    }

    @Test
    public void aCameraPictureSurvivesThePickerBeingRecreatedMeanwhile() throws Exception {
        PhotoPickerActivity picker = openPicker();
        ShadowActivity.IntentForResult capture = takePicture(picker);
        // The system recreates the picker while the camera app is in front.
        PhotoPickerActivity restored = pickerController.recreate().get();
        ShadowLooper.idleMainLooper();
        // The camera is not launched again.
        ShadowActivity.IntentForResult latest = shadowOf(restored).getNextStartedActivityForResult();
        assertFalse(latest != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(latest.intent.getAction()));
        // The result comes back to the restored picker under the original request code. The test
        // passes only if the restored picker still finds the file written by takePicture.
        shadowOf(restored).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        cropAndReturn(restored);
    }

    @Test
    public void exifTransposeAndTransverseTurnThePictureUpright() throws Exception {
        // Checks the EXIF handling of the bitmap loader directly, without opening any screen.
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "turned.jpg");
        // 40x20, red in the top-left 10x10 corner, blue elsewhere.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int x = 0; x < 10; x++) for (int y = 0; y < 10; y++) bitmap.setPixel(x, y, Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the colours close to pure, and the >200 thresholds below allow for
            // JPEG error.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Transpose mirrors across the main diagonal: the corner stays top-left.
        android.media.ExifInterface exif = new android.media.ExifInterface(file.getAbsolutePath());
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(android.media.ExifInterface.ORIENTATION_TRANSPOSE));
        exif.saveAttributes();
        Bitmap upright = app.alarm.BitmapUtils.loadSampledBitmap(file, 0);
        // Transpose swaps the sides, so the 40x20 picture loads 20 wide.
        assertEquals(20, upright.getWidth());
        assertTrue(Color.red(upright.getPixel(5, 5)) > 200);
        // Transverse mirrors across the other diagonal: the corner goes bottom-right.
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(android.media.ExifInterface.ORIENTATION_TRANSVERSE));
        exif.saveAttributes();
        upright = app.alarm.BitmapUtils.loadSampledBitmap(file, 0);
        // Transverse maps a point (x, y) to (19 - y, 39 - x). The red square at x 0..9, y 0..9
        // therefore lands at x 10..19, y 30..39, which holds (15, 35), while (5, 5) turns blue.
        assertTrue(Color.red(upright.getPixel(15, 35)) > 200);
        assertTrue(Color.blue(upright.getPixel(5, 5)) > 200);
    }

    @Test
    public void aCancelledPickChangesNothing() {
        PhotoPickerActivity picker = openPicker();
        TestSupport.click(picker.findViewById(android.R.id.content), R.id.pu_b2);
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        // A cancelled gallery pick leaves the picker on its picker destination and not finishing.
        // It also removes the gallery_proxy fragment and gives the form no photo path.
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.nav_photo_picker, Navigation.findNavController(picker, R.id.nav_host_onboarding).getCurrentDestination().getId());
        assertFalse(picker.isFinishing());
        assertNull(picker.getSupportFragmentManager().findFragmentByTag("gallery_proxy"));
        assertNull(form.alarmData.photoPath);
    }
}
