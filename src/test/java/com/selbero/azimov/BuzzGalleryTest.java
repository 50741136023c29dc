/*
 * Robolectric tests for the photo screens reached from the hub: the thumbnail grid and the
 * full-size view, the RSS and JSON feeds behind them, the legacy gallery fragment with its star
 * rating, and the photo upload form. Each test runs against a freshly started ContentServer after
 * Screens.freshProcess. It checks what the app asked for through ContentServer.requests() and what
 * it sent through BuzzServer.posts(). Results are read from screen texts, started intents and
 * PersistentStorage. The helpers wait for grids to fill, tap thumbnails and press dialog buttons.
 */
package com.selbero.azimov;

import static com.selbero.azimov.BuzzHubTest.clickOption;
import static com.selbero.azimov.BuzzHubTest.hub;
import static com.selbero.azimov.BuzzHubTest.waitFor;
import static com.selbero.azimov.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.selbero.azimov.fragments.GalleryPreview_F;
import com.selbero.azimov.model.Image;
import com.selbero.azimov.model.PersistentStorage;

import contentserver.BuzzServer;
import contentserver.ContentServer;

/** The photo gallery, the legacy gallery with rating, posting a photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuzzGalleryTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.PORT);
        Screens.freshProcess();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    static GridView gridOf(Activity activity, final int count) {
        final GridView grid = (GridView) activity.findViewById(R.id.thumbsGridView);
        // Waits for exactly the expected count. The assertion repeats the check, so a wrong count
        // fails showing both numbers.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        assertEquals(count, grid.getAdapter().getCount());
        return grid;
    }

    /** Taps a thumbnail and returns the screen it starts. */
    static Intent tap(AbsListView grid, int position) {
        // The thumbnail view is built fresh from the adapter, and the position doubles as the item
        // id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // The grid's context must be the activity hosting it. The result is the next intent that
        // activity started, or null if it started none.
        return shadowOf((Activity) grid.getContext()).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    static List<Image> images(Intent intent) {
        // Unchecked cast: the extra is expected to hold the serialized list of images passed to
        // the tapped screen.
        return (ArrayList<Image>) intent.getSerializableExtra("images");
    }

    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Screens.idle(50);
    }

    @Test
    public void galleryShowsThePhotosAndOpensOne() {
        Activity gallery = Screens.start(clickOption(hub(), "View gallery"));
        GridView grid = gridOf(gallery, 3);
        Intent image = tap(grid, 1);
        assertEquals(LocogGalleryImage_Activity.class.getName(), image.getComponent().getClassName());
        // The tapped position travels as the image extra, and the full-size gallery opens on that
        // same position.
        assertEquals(1, image.getIntExtra("image", -1));
        Activity full = Screens.start(image);
        assertTrue(Screens.texts(full).toString(), Screens.texts(full).contains("The opening choir"));
        assertEquals(1, ((android.widget.Gallery) full.findViewById(R.id.gallery)).getSelectedItemPosition());
    }

    @Test
    public void galleryFeedsGiveThumbnailBigPictureAndText() {
        Activity gallery = Screens.start(clickOption(hub(), "View gallery"));
        // RSS: the big picture is named in the description's title attribute, else the thumbnail serves
        List<Image> rss = images(tap(gridOf(gallery, 3), 0));
        String files = ContentServer.root() + "files/buzz/";
        assertEquals(files + "thumb1.png", rss.get(0).getThumbUrl());
        // Item 0 has its own big picture, while item 2 falls back to its thumbnail.
        assertEquals(files + "photo1.png", rss.get(0).getBigUrl());
        assertEquals("<b>Lights on the water</b>", rss.get(0).getDesciption());
        assertEquals(files + "thumb3.png", rss.get(2).getBigUrl());

        // JSON (an event's user photos): the tweet without its short link, after the sender's name
        GalleryPreview_Activity.launch(gallery, files + "user_photos.json", GalleryPreview_Activity.TYPE_FEED_JSON);
        // The intent that launch started from the gallery is taken and run with Screens.start,
        // which opens the JSON-fed preview.
        Activity user = Screens.start(shadowOf(gallery).getNextStartedActivity());
        List<Image> json = images(tap(gridOf(user, 2), 0));
        assertEquals(files + "photo3.png", json.get(0).getBigUrl());
        // The expected text keeps a trailing space where the short link was removed.
        assertEquals("<b>@quayside_sam:</b> Best seat on the quay ", json.get(0).getDesciption());
    }

    @Test
    public void legacyGalleryRatesAPhoto() {
        FragmentActivity gallery = (FragmentActivity) Screens.start(clickOption(hub(), "View gallery"));
        GalleryPreview_F legacy = new GalleryPreview_F();
        // Swaps the legacy fragment into the gallery's layout and runs the transaction at once, so
        // the fragment is attached before loadRecent is called.
        gallery.getSupportFragmentManager().beginTransaction().replace(R.id.layout, legacy).commit();
        gallery.getSupportFragmentManager().executePendingTransactions();
        legacy.loadRecent();
        GridView grid = gridOf(gallery, 2);
        // Two items come back from the rss_stories API request checked here.
        assertTrue(ContentServer.requests().toString(), ContentServer.requests().contains(
                "/api.php?method=rss_stories&cid=harbourlights&pid=harbourlights2026&version=1.0&type=default"));

        Intent open = tap(grid, 0);
        // The item id is passed as a string.
        assertEquals("501", open.getStringExtra(GalleryImage_Activity.KEY_ITEM_ID));
        Activity image = Screens.start(open);
        List<String> texts = Screens.texts(image);
        assertTrue(texts.toString(), texts.contains("The quay at night") && texts.contains("Submitted by Sam"));

        image.findViewById(R.id.rateBtn).performClick();
        LinearLayout stars = (LinearLayout) image.findViewById(R.id.ratingLayout);
        View fifth = stars.getChildAt(4);
        // A down event followed by an up event on the fifth star, child index 4, rates the photo
        // 5.
        fifth.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        fifth.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> Screens.texts(image).contains("Your rating: 5"));
        assertTrue(Screens.texts(image).toString(), Screens.texts(image).contains("Your rating: 5"));
        // Only the first recorded post is checked, so the rating must be the first post of the
        // test.
        Map<String, String> rating = BuzzServer.posts().get(0);
        assertEquals("501", rating.get("id"));
        assertEquals("5", rating.get("rating"));
        assertEquals("harbourlights2026", rating.get("pid"));
        // The rating must also be stored locally. It is read back through a storage opened on the
        // image screen and closed afterwards.
        PersistentStorage storage = new PersistentStorage();
        storage.open(image);
        assertEquals(5, storage.ratingForImage("501"));
        storage.close();

        // a photo rated before shows that rating instead of the stars
        image.findViewById(R.id.doneBtn).performClick();
        image.findViewById(R.id.rateBtn).performClick();
        // The same star view checked before is now hidden.
        assertEquals(View.GONE, fifth.getVisibility());
        assertTrue(Screens.texts(image).contains("Your rating: 5"));
    }

    @Test
    public void postedPhotoReachesTheServerWithItsFields() {
        final Activity upload = Screens.start(clickOption(hub(), "Post a photo"));
        ((EditText) upload.findViewById(R.id.titleTxt)).setText("Quay at dusk");
        ((EditText) upload.findViewById(R.id.nameTxt)).setText("Sam");
        ((EditText) upload.findViewById(R.id.emailTxt)).setText("sam@example.org");

        // without a picture the terms are shown, then what is missing
        upload.findViewById(R.id.submitBtn).performClick();
        assertTrue(Screens.texts(upload).contains(upload.getString(R.string.terms_of_use_message)));
        // The first positive press accepts the terms and the second closes the missing-photo
        // message. No post may reach the server.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screens.texts(upload).contains("Please select a photo."));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(BuzzServer.posts().isEmpty());

        // a picture from the camera, then post
        upload.findViewById(R.id.selectFromCameraBtn).performClick();
        Intent camera = shadowOf(upload).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // Answers the camera request with a 64x48 blue bitmap in the data extra, as a capture
        // result.
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        upload.findViewById(R.id.submitBtn).performClick();
        // The terms dialog appears again and must be accepted before the success message shows.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Screens.texts(upload).contains("Your photo has been posted."));
        assertTrue(Screens.texts(upload).toString(), Screens.texts(upload).contains("Your photo has been posted."));

        Map<String, String> fields = BuzzServer.posts().get(0);
        // Compares the string form of the key set, so the field names and their order must both
        // match.
        assertEquals("[id, title, email_address, author, cid, pid, passcode, user_id, file]", fields.keySet().toString());
        assertEquals("Quay+at+dusk", fields.get("title")); // text values are sent URL-encoded
        // URL encoding turns the @ into %40, while the author name has nothing to encode.
        assertEquals("sam%40example.org", fields.get("email_address"));
        assertEquals("Sam", fields.get("author"));
        assertEquals("harbourlights", fields.get("cid"));
        assertEquals("111", fields.get("passcode"));
        assertEquals("9774d56d682e549c", fields.get("user_id"));
        assertTrue(fields.get("file").startsWith("\u00ff\u00d8\u00ff")); // a JPEG
        // the form is ready for the next photo
        assertEquals("", ((EditText) upload.findViewById(R.id.titleTxt)).getText().toString());
        Button submit = (Button) upload.findViewById(R.id.submitBtn);
        // After a successful post the submit button is enabled again and the title is cleared,
        // while the author name entered earlier is still shown.
        assertTrue(submit.isEnabled());
        // shown returns null when no view shows that text, so this asserts the name is still on
        // screen.
        assertFalse(shown(upload.getWindow().getDecorView(), "Sam") == null);
    }
}
