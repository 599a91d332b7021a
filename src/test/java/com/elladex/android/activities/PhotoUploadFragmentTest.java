/*
 * Tests the photo upload screen. A photo comes from a gallery app or a camera, and the screen adds
 * a promotional-consent checkbox, a caption and a share button. The result message depends on
 * whether the photo loyalty action is moderated. A content provider registered before each test
 * serves a small PNG and one orientation row, so the PHOTO URI returned by the chooser resolves to
 * real image bytes. choose() and share() wrap the tap, the simulated activity result and the wait
 * for layout 2. Some tests overwrite the PNG or hold back background tasks to reach the
 * decoding-failure and rotation paths.
 */
package com.elladex.android.activities;

import static com.elladex.android.activities.CheckinFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elladex.android.AppTestSupport;
import com.elladex.android.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PhotoUploadFragmentTest extends AppTestSupport {
	/**
	 * Its authority matches the one Photos is registered under in galleryApp, so the app's content
	 * resolver reaches that provider.
	 */
	private static final Uri PHOTO = Uri.parse("content://com.elladex.test.photos/images/1");
	/**
	 * Static so that Photos, which Robolectric instantiates itself, can open the file the current
	 * test wrote.
	 */
	private static File png;

	@Before
	public void galleryApp() throws Exception {
		png = File.createTempFile("photo", ".png");
		// A 40 by 30 RGB image written with ImageIO gives the app valid PNG bytes to decode.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		// Registration runs before each test, so every test sees a provider opened on that test's
		// file.
		Robolectric.setupContentProvider(Photos.class, "com.elladex.test.photos");
	}

	/** The gallery app's side: the PNG, and one row for the orientation query. */
	public static class Photos extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(columns);
			// One row is returned for whatever column is asked, holding 90 as the value the
			// orientation query reads.
			cursor.addRow(new Object[] { 90 });
			return cursor;
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Every URI opens the same temporary PNG read-only, so rewriting that file changes
			// what the app decodes next.
			return ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void chooseConsentCaptionUpload() throws Exception {
		GenericFragmentActivity screen = openLoggedIn("Photo upload");

		choose(screen);
		assertTrue(screen(screen), screen(screen).contains("May the venue use your photo in its promotions?"));
		((CheckBox) screen.findViewById(R.id.photoupload_l1_chkConsent)).setChecked(true);
		((EditText) screen.findViewById(R.id.photoupload_l1_txtCaption)).setText("Dancing");
		tap(screen, R.id.photoupload_l1_btnSharePhoto);
		// The first argument is only the failure message; with moderation on, the points wait for
		// the venue's approval.
		assertEquals("moderated", "Thanks for your photo! 20 points will be added once the venue approves it.", share(screen));

		// Turning moderation off on the second loyalty action changes the next share's message to
		// points earned at once.
		server.data().getJSONArray("LoyaltyActions").getJSONObject(1).put("Moderate", false);
		// Submitting layout 2 returns to the form so that a new photo can be chosen.
		tap(screen, R.id.photoupload_l2_btnSubmit);
		choose(screen);
		assertEquals("not moderated", "Thanks for your photo! You earned 20 points.", share(screen));
	}

	@Test
	public void noConsentCheckboxWhenNotAsked() throws Exception {
		// With the consent question switched off, the screen shows an agreement notice instead of
		// the checkbox.
		setSetting("AskConsentPhoto", "false");
		GenericFragmentActivity screen = openFromMenu("Photo upload");
		choose(screen);
		assertTrue(screen(screen), screen(screen).contains("By sharing you agree that the venue may use your photo"));
		assertTrue(screen(screen), !screen(screen).contains("Yes, the venue may use my photo"));
	}

	@Test
	public void cameraThumbnailShowsAndUploads() throws Exception {
		GenericFragmentActivity screen = openLoggedIn("Photo upload");
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		// A resolvable capture activity and the camera feature are both registered so that the
		// take-photo button starts the capture intent.
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

		tap(screen, R.id.photoupload_l1_btnTakePhoto);
		Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The camera's result carries a bitmap in the data extra instead of a content URI, which
		// is the thumbnail path.
		shadowOf(screen).receiveResult(capture, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
		tap(screen, R.id.photoupload_l1_btnSharePhoto); // grants the publish permission
		assertEquals("Thanks for your photo! 20 points will be added once the venue approves it.", share(screen));
	}

	@Test
	public void fileThatIsNoImageThenAPhoto() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // decoding fails as on a device
		GenericFragmentActivity screen = openFromMenu("Photo upload");
		byte[] photo = Files.readAllBytes(png.toPath());
		// The provider's file is overwritten with text so the first choose fails to decode, then
		// restored so the second succeeds; a drawable being set shows the screen recovered from
		// the bad file.
		Files.write(png.toPath(), "not an image".getBytes());
		choose(screen);
		Files.write(png.toPath(), photo);
		choose(screen);
		assertNotNull(((ImageView) screen.findViewById(R.id.photoupload_l1_image)).getDrawable());
	}

	@Test
	public void uploadGoesOnWhenTheScreenTurnsDuringTheFacebookPost() throws Exception {
		GenericFragmentActivity screen = openLoggedIn("Photo upload");
		choose(screen);
		tap(screen, R.id.photoupload_l1_btnSharePhoto); // grants the publish permission
		// Work queued by the second share tap stays in this executor until runAll is called, so
		// the rotation happens while the post is still pending.
		PausedExecutorService background = new PausedExecutorService(); // holds the posts until the turn
		ShadowPausedAsyncTask.overrideExecutor(background);
		screen.findViewById(R.id.photoupload_l1_btnSharePhoto).performClick();
		turn(screen);
		// runAll always returns a count of zero or more, so it only serves to run the queued tasks
		// on each check; a Ledger entry with Type 2 appearing shows the upload finished after the
		// rotation.
		waitFor(() -> background.runAll() >= 0 && server.data().getJSONArray("Ledger").toString().contains("\"Type\":2"));
	}

	/** Taps Choose a photo and returns the provider's photo as the chooser's result. */
	private static void choose(Activity screen) {
		tap(screen, R.id.photoupload_l1_btnChoosePhoto);
		Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The chooser wraps an ACTION_PICK intent in its EXTRA_INTENT.
		assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(PHOTO));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String share(Activity screen) throws Exception {
		tap(screen, R.id.photoupload_l1_btnSharePhoto);
		// The message is read only once layout 2 is shown, since the share completes
		// asynchronously.
		waitFor(() -> screen.findViewById(R.id.photoupload_l2).isShown());
		return ((TextView) screen.findViewById(R.id.photoupload_l2_txtMessage)).getText().toString();
	}
}
