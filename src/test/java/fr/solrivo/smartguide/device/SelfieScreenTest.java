/*
 * Exercises the selfie screen with native graphics so that bitmaps are really encoded and decoded.
 * packageWithFilter writes a package folder holding an empty entry and one filter. Most tests open
 * SelfieFragment from the main screen and then switch lens and flash, pick filters, take, save and
 * share pictures, pick one from the gallery, or meet a denied camera permission. Saving goes
 * through a ContentResolver whose output streams are registered in advance. Two tests call code
 * directly: saveBitmapToDisk against a blocked folder, and assemblePictureAndFilter on plain
 * bitmaps.
 */
package fr.solrivo.smartguide.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.selfie.SelfieFragment;
import fr.solrivo.smartguide.ui.fragment.selfie.SelfiePresenter;
import fr.solrivo.smartguide.utils.Image;
import fr.solrivo.smartguide.utils.StructureManager;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.LensPosition;

/** J31: the selfie camera takes a picture, lays the chosen filter on it, saves and shares it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelfieScreenTest {

    /** A two-step package folder holding one filter (thumbnail and 1000x1500 overlay). */
    private static void packageWithFilter() throws Exception {
        // The folder is named "pkg", and currentPackageHash is set to the same name with isTwoStep
        // true.
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getExternalFilesDir(null), "pkg");
        folder.mkdirs();
        // The filter_empty entry and filter_thumbnail_1 make up the two items that the filter list
        // is later expected to show.
        write(new File(folder, "filter_empty.png"), Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        write(new File(folder, "filter_thumbnail_1.png"), Bitmap.createBitmap(10, 15, Bitmap.Config.ARGB_8888));
        // The 1000x1500 overlay has a red corner pixel so that it is not blank. Its 2:3 shape
        // matches the 1500-wide composite the test checks.
        Bitmap overlay = Bitmap.createBitmap(1000, 1500, Bitmap.Config.ARGB_8888);
        overlay.setPixel(0, 0, Color.RED);
        write(new File(folder, "filter_1.png"), overlay);
        MainApp.getInstance().isTwoStep = true;
        MainApp.getInstance().currentPackageHash = "pkg";
    }

    /**
     * Encodes at quality 100. try-with-resources closes the stream even if compress throws.
     */
    private static void write(File file, Bitmap bitmap) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static SelfieFragment openSelfie(MainActivity activity) throws Exception {
        // The cast fails with a ClassCastException if Screens.open shows any fragment other than
        // SelfieFragment.
        return (SelfieFragment) Screens.open(activity, StructureManager.getSelfieViewController(activity, "Selfie"));
    }

    @Test
    public void takeFilterSaveAndShare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        packageWithFilter();
        MainActivity activity = Screens.startMain();
        SelfieFragment selfie = openSelfie(activity);
        View view = selfie.getView();
        assertTrue("live view", selfie.fotoapparat.isStarted());

        // One tap on switch must give the front lens, and one tap on light must give AUTO flash.
        view.findViewById(R.id.selfie_button_switch).performClick();
        assertEquals(LensPosition.FRONT, selfie.fotoapparat.getLens());
        view.findViewById(R.id.selfie_button_light).performClick();
        assertEquals(Flash.AUTO, selfie.fotoapparat.getFlash());

        view.findViewById(R.id.selfie_button_filters).performClick();
        RecyclerView filters = view.findViewById(R.id.selfie_filters_recycler);
        // A RecyclerView creates no children until it is measured and laid out. The 1080x300 box
        // gives room for both items, so child 1 is the filter and child 0 the empty entry.
        filters.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        filters.layout(0, 0, 1080, 300);
        assertEquals(2, filters.getAdapter().getItemCount());
        filters.getChildAt(1).findViewById(R.id.selfie_filters_item_image).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.selfie_filter_preview).getVisibility());

        view.findViewById(R.id.selfie_button_take_photo).performClick();
        Screens.idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.selfie_picture_preview).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.selfie_button_save).getVisibility());

        // the media store's provider: each inserted picture is written to its own stream
        java.util.Map<Long, java.io.ByteArrayOutputStream> stored = new java.util.TreeMap<>();
        // Streams are registered for row ids 1 to 20 so that whichever id the insert receives has
        // a stream. The first non-empty stream then holds the saved JPEG.
        for (long id = 1; id <= 20; id++) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            stored.put(id, out);
            shadowOf(app.getContentResolver()).registerOutputStream(
                    android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), out);
        }
        view.findViewById(R.id.selfie_button_save).performClick();
        // findFirst().get() throws if nothing was written, which fails the test.
        byte[] jpeg = stored.values().stream().filter(o -> o.size() > 0).findFirst().get().toByteArray();
        Bitmap saved = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals("the saved picture is the composite", 1500, saved.getWidth());
        java.util.List<?> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Exactly one insert must be made, into the external images URI.
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ((org.robolectric.shadows.ShadowContentResolver.InsertStatement) inserts.get(0)).getUri());
        view.findViewById(R.id.selfie_button_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share intent must carry the picture as EXTRA_STREAM.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // back to the camera, the empty entry drops the filter: the next picture is saved as taken
        view.findViewById(R.id.selfie_button_close).performClick();
        // The recycler is already laid out, so child 0 is the empty entry, which drops the filter.
        view.findViewById(R.id.selfie_button_filters).performClick();
        filters.getChildAt(0).findViewById(R.id.selfie_filters_item_image).performClick();
        view.findViewById(R.id.selfie_button_take_photo).performClick();
        Screens.idle();
        // Streams are cleared so that findFirst picks the new picture and not the earlier
        // composite.
        stored.values().forEach(java.io.ByteArrayOutputStream::reset);
        view.findViewById(R.id.selfie_button_save).performClick();
        jpeg = stored.values().stream().filter(o -> o.size() > 0).findFirst().get().toByteArray();
        // A width other than 1500 shows the picture was saved without the overlay.
        assertNotEquals("no filter merged", 1500, android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void galleryPictureIsPickedAndShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        File picked = new File(app.getCacheDir(), "picked.png");
        // The picked picture is a 300x200 PNG in the cache dir, returned as a file Uri.
        write(picked, Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        MainActivity activity = Screens.startMain();
        View view = openSelfie(activity).getView();
        view.findViewById(R.id.selfie_button_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // the gallery answers with the picture the user chose
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ImageView preview = view.findViewById(R.id.selfie_picture_preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());
        // The share button appears for a picked picture just as it does for a taken one.
        assertEquals(View.VISIBLE, view.findViewById(R.id.selfie_button_share).getVisibility());
    }

    @Test
    public void savingWhereNoFolderCanBeMadeDoesNotCrash() throws Exception {
        // a file stands where the selfies folder should be, so no picture can be written there
        File selfies = new File(Environment.getExternalStorageDirectory(), "Pictures/Selfies");
        // A plain file created at Pictures/Selfies means no folder can be made at that path.
        selfies.getParentFile().mkdirs();
        assertTrue(selfies.createNewFile());
        // The saving work runs off the test thread, so crashes are collected through the default
        // handler. CopyOnWriteArrayList allows the handler to add while the test thread reads.
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Image.saveBitmapToDisk(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), () -> { });
            // The 2000 ms sleep gives the background save time to fail. The finally block restores
            // the previous handler for later tests.
            Thread.sleep(2000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(java.util.Collections.emptyList(), crashes);
    }

    @Test
    public void compositeIs1500WideWithTheFilterOnTop() {
        // Worked case: a 640x480 blue picture under a 100x150 filter. The result is 1500x2250,
        // keeping the filter's 2:3 shape. The red corner shows the filter is drawn on top, and the
        // blue centre at 750,1125 shows the picture through the transparent parts.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Bitmap filter = Bitmap.createBitmap(100, 150, Bitmap.Config.ARGB_8888);
        filter.eraseColor(Color.TRANSPARENT);
        filter.setPixel(0, 0, Color.RED);
        Bitmap out = new SelfiePresenter().assemblePictureAndFilter(picture, filter);
        assertEquals(1500, out.getWidth());
        assertEquals(2250, out.getHeight());
        assertEquals(Color.RED, out.getPixel(0, 0));
        assertEquals(Color.BLUE, out.getPixel(750, 1125));
    }

    @Test
    public void refusedCameraShowsTheDeniedView() throws Exception {
        MainActivity activity = Screens.startMain();
        SelfieFragment selfie = openSelfie(activity);
        // No camera permission was granted, so the camera must not have started.
        assertFalse(selfie.fotoapparat.isStarted());
        // The answer reaches the screen through the activity, as Android gives it
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The denial uses the request code of the last request, so it is routed back to the screen
        // that asked.
        assertEquals(View.VISIBLE, selfie.getView().findViewById(R.id.selfie_permission_denied_view).getVisibility());
    }
}
