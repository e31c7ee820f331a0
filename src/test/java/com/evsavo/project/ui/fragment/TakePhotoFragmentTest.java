/*
 * Robolectric tests of TakePhotoFragment opened from the side menu. They cover the temperature
 * label, camera failure, the shutter and gallery save, the three share paths, the place text and
 * reuse of the share picture. GraphicsMode NATIVE gives real bitmap encoding and decoding, so
 * sizes and colours of the saved images can be checked. Each test calls openPhoto first, since it
 * fills the activity and view fields that every helper reads; the camera tests then follow
 * cameraOn, shoot, then share clicks. Picture work runs off the main thread, so each step ends by
 * waiting for its toast.
 */
package com.evsavo.project.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsavo.project.AppHost;
import com.evsavo.project.R;
import com.evsavo.project.ui.MainActivity;
import com.evsavo.project.utils.RunningPool;
import com.evsavo.project.utils.bitmap.BitmapUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The photo screen from the side menu: the phone's part is a back camera that gives a real JPEG,
 * the preview surface's callbacks, a network location and the geocoder's addresses.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TakePhotoFragmentTest.JpegCamera.class, TakePhotoFragmentTest.PlaceGeocoder.class})
public class TakePhotoFragmentTest extends AppHost {

	// Set by openPhoto and read by every helper; null until openPhoto has run.
	private MainActivity activity;
	private View view;

	@Test
	public void showsTheTemperatureAndNeedsACamera() throws Exception {
		openPhoto();
		// With no CameraInfo added, JpegCamera.open throws, so both the surface callbacks and the
		// shutter end in the camera_open_fail toast.
		assertEquals("33°C", text(R.id.photo_temperature_text));
		surface();
		assertEquals(activity.getString(R.string.camera_open_fail), ShadowToast.getTextOfLatestToast());
		view.findViewById(R.id.takephone_center_btn).performClick();
		assertEquals(activity.getString(R.string.camera_open_fail), ShadowToast.getTextOfLatestToast());

		// 33°C is 91.4°F, shown as 91°F once the menu entry brings the fragment back.
		RunningPool.getInstance().setTemUnix(activity, "F");
		activity.findViewById(R.id.menu_takePhone).performClick();
		idle();
		assertEquals("91°F", text(R.id.photo_temperature_text));
	}

	@Test
	public void shutterSavesTheUprightPictureToTheGalleryAndBackReturns() throws Exception {
		openPhoto();
		cameraOn();
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		// ShadowContentResolver hands this stream to whoever opens row 1 of the external images
		// table, so the bytes written for the app's first gallery insert land in gallery.
		resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery);
		shoot();

		// the landscape JPEG stands upright over the preview
		ImageView photo = view.findViewById(R.id.takephone_iv);
		assertTrue(photo.isShown());
		Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		// The 80×60 camera JPEG is shown 60 wide and 80 high, so it was turned a quarter turn.
		assertEquals(60, shown.getWidth());
		assertEquals(80, shown.getHeight());
		// the canvas below the action bar, halved, in the gallery
		View canvas = view.findViewById(R.id.take_canvas_layout);
		int bar = view.findViewById(R.id.action_bar_default_layout).getHeight();
		assertEquals(1, resolver.getInsertStatements().size());
		Bitmap saved = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
		// The saved image is half the canvas width and half of the canvas height minus the default
		// action bar. Its centre pixel is checked as mostly red because JPEG is lossy, hence more
		// than 200 rather than 255.
		assertEquals(canvas.getWidth() / 2, saved.getWidth());
		assertEquals((canvas.getHeight() - bar) / 2, saved.getHeight());
		assertTrue(Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)) > 200);
		assertTrue(view.findViewById(R.id.layout_share_bottom).isShown());

		// Back hides the photo and the share view and shows the shutter button again.
		view.findViewById(R.id.takephone_back_btn).performClick();
		idle();
		assertFalse(photo.isShown());
		assertFalse(view.findViewById(R.id.share_view).isShown());
		assertTrue(view.findViewById(R.id.takephone_center_btn).isShown());
	}

	@Test
	public void sharesToFacebookOrTwitterWithACaptionAndByEmail() throws Exception {
		openPhoto();
		cameraOn();
		shoot();
		// Facebook swaps the default action bar for the caption bar. Submitting ends in
		// share_success, and the share file on disk is 160 px wide.
		view.findViewById(R.id.layout_share_facebook).performClick();
		View captionBar = view.findViewById(R.id.action_bar_custom_layout);
		assertTrue(captionBar.isShown());
		assertFalse(view.findViewById(R.id.action_bar_default_layout).isShown());
		((TextView) view.findViewById(R.id.share_input)).setText("Brisket at 12 h");
		captionBar.findViewById(R.id.share_submit_tv).performClick();
		waitForToast(R.string.share_success);
		assertEquals(160, BitmapFactory.decodeFile(shareFile().getPath()).getWidth());
		assertCamera();

		shoot();
		// Each share starts from a fresh shot; cancelling the Twitter caption returns to the
		// camera state.
		view.findViewById(R.id.layout_share_twitter).performClick();
		captionBar.findViewById(R.id.share_cancel_tv).performClick();
		idle();
		assertCamera();

		shoot();
		view.findViewById(R.id.layout_share_email).performClick();
		// The email row starts an ACTION_SEND intent carrying the share PNG as a content URI
		// stream of type image/png.
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Uri.parse("content://com.evsavo.project/bbq/share_temp.png"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("image/png", mail.getType());
	}

	@Test
	public void placeTextShowsTheAddressOrAsksAgain() throws Exception {
		openPhoto();
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		TextView place = view.findViewById(R.id.photo_location_text);
		// With an empty geocoder result, the place text stays disabled from the click until the
		// fix arrives. It then shows the get_location prompt and is enabled again.
		PlaceGeocoder.found = Collections.emptyList();
		place.performClick();
		assertFalse(place.isEnabled());
		locate(lm);
		assertEquals(activity.getString(R.string.get_location), place.getText().toString());
		assertTrue(place.isEnabled());

		Address address = new Address(Locale.UK);
		address.setAddressLine(0, "1 Harbour Road");
		// With one address, the text becomes that address's first line.
		PlaceGeocoder.found = Collections.singletonList(address);
		place.performClick();
		locate(lm);
		assertEquals("1 Harbour Road", place.getText().toString());
	}

	@Test
	public void sharePictureIsReusedUntilBack() throws Exception {
		openPhoto();
		cameraOn();
		shoot();
		ImageView preview = view.findViewById(R.id.share_img);
		Bitmap picture = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// window_cencel hides the share view only after idleFor(1000). A new shutter tap then
		// shows the same bitmap again without a second gallery insert.
		view.findViewById(R.id.window_cencel).performClick();
		idleFor(1000);
		assertFalse(view.findViewById(R.id.share_view).isShown());
		view.findViewById(R.id.takephone_center_btn).performClick();
		assertTrue(view.findViewById(R.id.layout_share_bottom).isShown());
		assertSame(picture, ((BitmapDrawable) preview.getDrawable()).getBitmap());
		assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());

		// Back recycles the kept bitmap, so the next shot makes a new bitmap and a second insert.
		view.findViewById(R.id.takephone_back_btn).performClick();
		idle();
		assertTrue(picture.isRecycled());
		shoot();
		assertNotSame(picture, ((BitmapDrawable) preview.getDrawable()).getBitmap());
		assertEquals(2, shadowOf(activity.getContentResolver()).getInsertStatements().size());
	}

	@Test
	public void shareWithNoPictureFileFails() throws Exception {
		openPhoto();
		cameraOn();
		File blocked = shareFile();
		// A directory at the share file's path makes BitmapUtils.saveImage fail, as assertFalse
		// shows. A Twitter share therefore cannot write its PNG, ends in share_failed and returns
		// to the camera state.
		assertTrue(blocked.mkdirs());
		assertFalse(BitmapUtils.saveImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), blocked.getPath()));

		shoot();
		view.findViewById(R.id.layout_share_twitter).performClick();
		view.findViewById(R.id.action_bar_custom_layout).findViewById(R.id.share_submit_tv).performClick();
		waitForToast(R.string.share_failed);
		assertCamera();
	}

	private void openPhoto() {
		activity = startMain();
		activity.findViewById(R.id.menu_takePhone).performClick();
		idle();
		view = fragment(activity, TakePhotoFragment.class).getView();
	}

	private void cameraOn() {
		// One CameraInfo makes getNumberOfCameras return 1, so JpegCamera.open passes on to
		// ShadowCamera.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		surface();
	}

	private void surface() {
		// Calls surfaceCreated on every callback registered on the preview's holder, then
		// surfaceChanged with format 0 at 320×480, as happens when the surface appears.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.findViewById(R.id.takephone_surfaceview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(0, 320, 480);
		idle();
	}

	private void shoot() throws InterruptedException {
		view.findViewById(R.id.takephone_center_btn).performClick();
		// The photo_save_album toast marks the end of a shot.
		waitForToast(R.string.photo_save_album);
	}

	private void locate(LocationManager lm) {
		// A network fix stamped with the current time, delivered by the shadow LocationManager;
		// the coordinates don't matter because PlaceGeocoder ignores them.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.1);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		idle();
	}

	/** The picture is made on the app's own threads: the toast that ends each step is awaited. */
	private void waitForToast(int text) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 s, for the toast count to grow, then compares
		// the latest toast. On a timeout an older toast is compared instead.
		int shown = ShadowToast.shownToastCount();
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() == shown; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
	}

	private void assertCamera() {
		// The camera state: share view and photo hidden, shutter and default action bar shown.
		assertFalse(view.findViewById(R.id.share_view).isShown());
		assertFalse(view.findViewById(R.id.takephone_iv).isShown());
		assertTrue(view.findViewById(R.id.takephone_center_btn).isShown());
		assertTrue(view.findViewById(R.id.action_bar_default_layout).isShown());
	}

	private File shareFile() {
		// The internal file that the share tests decode and, in shareWithNoPictureFileFails, block
		// with a directory.
		return new File(activity.getFilesDir(), "BBQ/share_temp.png");
	}

	private String text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * The back camera: takePicture hands over a real landscape JPEG, all red. As on a phone, open
	 * fails with no camera, a focus mode it lacks (it has only "auto") is refused, and focusing needs
	 * the preview.
	 */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@Implementation
		protected static Camera open(int id) {
			if (getNumberOfCameras() == 0) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			return ShadowCamera.open(id);
		}

		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			// Only the focus mode is checked; any other parameters go on to ShadowCamera
			// unchanged.
			if (!parameters.getSupportedFocusModes().contains(parameters.getFocusMode())) {
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(parameters);
		}

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			if (!isPreviewing()) {
				throw new RuntimeException("autoFocus failed");
			}
			super.autoFocus(callback);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The shutter and raw callbacks are never called, and the JPEG callback gets an 80×60
			// image at quality 90 with a null Camera.
			Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.RED);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	/** Android's geocoder, with the addresses the test sets for every place. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		/**
		 * Static so each test can set it ahead of any Geocoder; every shadow returns this list
		 * whatever the latitude, longitude and max.
		 */
		static List<Address> found = Collections.emptyList();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			return found;
		}
	}
}
