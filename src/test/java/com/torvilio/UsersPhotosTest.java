/*
 * Exercises the photo screens against the stub server that TestSupport calls: albums are added,
 * renamed, opened and deleted through long-press popups, pictures arrive from the gallery picker
 * or a camera capture, and only their owner may change them. The tests also cover paging after a
 * deletion, the picker's limit of five, and the upload preview's list of deleted items. Each test
 * makes its own user and drives real activities with Robolectric. It then reads the server's
 * stored state through plain action calls, so the screen and the data are checked separately.
 * Gallery answers PhotoActivity's media queries from its static path list, which a test must set
 * before registering the provider.
 */
package com.torvilio;

import static com.torvilio.TestSupport.call;
import static com.torvilio.TestSupport.laidOutRow;
import static com.torvilio.TestSupport.latestPopupContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torvilio.common.ResultCode;
import com.torvilio.entities.PhotoItem;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;

/** Albums, their pictures, the gallery picker and the upload preview. */
@RunWith(RobolectricTestRunner.class)
public class UsersPhotosTest {

	/**
	 * An empty name is refused with a toast before any album exists. The album is then renamed
	 * with its description kept, a blank rename is refused, a tap opens it in UserPhoto, and
	 * deletion empties both the grid and the server's list.
	 */
	@Test
	public void albumsAreAddedRenamedOpenedAndDeleted() throws Exception {
		User me = TestSupport.newUser("alb");
		UserActivity home = Robolectric.buildActivity(UserActivity.class).setup().get();
		// dynamic_info_wrap becoming visible is the sign that the home page has loaded; the photos
		// button is only pressed after that.
		TestSupport.waitUntil("the home page", () -> home.findViewById(R.id.dynamic_info_wrap).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.photos).performClick();
		UserPhotoAlbum albums = TestSupport.next(home, UserPhotoAlbum.class);
		// The no_data note marks the end of the first, empty load, so the count checks after the
		// add cannot race it.
		TestSupport.waitUntil("no albums", () -> albums.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
		GridView grid = (GridView) albums.findViewById(R.id.album_gv);

		albums.findViewById(R.id.add_photo_album).performClick();
		// Both fields are still untouched here; the lines after the toast fill in the popup that
		// latestPopupContent returns next.
		latestPopupContent().findViewById(R.id.add_bt).performClick();
		TestSupport.waitForToast("相册名不能为空！");
		((EditText) latestPopupContent().findViewById(R.id.photo_name_input)).setText("旅行");
		((EditText) latestPopupContent().findViewById(R.id.photo_des_input)).setText("2024");
		latestPopupContent().findViewById(R.id.add_bt).performClick();
		// The grid reaching one item means the server answered the add; no_data must then be
		// hidden again.
		TestSupport.waitUntil("the album", () -> grid.getCount() == 1);
		assertEquals(View.GONE, albums.findViewById(R.id.no_data).getVisibility());
		assertEquals("旅行", text(laidOutRow(grid, 0), R.id.photo_name));

		// The long press is sent straight to the grid's listener with the laid-out first row;
		// do_up opens the edit popup filled with the current name.
		grid.getOnItemLongClickListener().onItemLongClick(grid, laidOutRow(grid, 0), 0, 0);
		latestPopupContent().findViewById(R.id.do_up).performClick();
		EditText name = (EditText) latestPopupContent().findViewById(R.id.photo_name_input);
		assertEquals("旅行", name.getText().toString());
		name.setText("远行");
		latestPopupContent().findViewById(R.id.add_bt).performClick();
		TestSupport.waitUntil("the new name", () -> "远行".equals(text(laidOutRow(grid, 0), R.id.photo_name)));
		// The album is read back from the server, so the rename is known to have been stored, with
		// the description from the add left unchanged.
		JSONObject stored = new JSONObject(call("/img/findPhotoAlbums.action?userId=" + me.getUserId() + "&offset=0&maxsize=0",
				null)).getJSONArray("photoAlbums").getJSONObject(0);
		assertEquals("远行", stored.getString("photoName"));
		assertEquals("2024", stored.getString("description"));
		blankRenameIsRefused(grid, "远行");

		// A tap must start UserPhoto with the owner's id as userId and the album's server id as
		// photoId.
		grid.performItemClick(laidOutRow(grid, 0), 0, 0);
		Intent open = shadowOf(albums).getNextStartedActivity();
		assertEquals(UserPhoto.class.getName(), open.getComponent().getClassName());
		assertEquals(me.getUserId(), open.getIntExtra("userId", 0));
		assertEquals(stored.getInt("id"), open.getIntExtra("photoId", 0));

		// The same long-press menu offers do_del, which removes the album from the grid and from
		// the server.
		grid.getOnItemLongClickListener().onItemLongClick(grid, laidOutRow(grid, 0), 0, 0);
		latestPopupContent().findViewById(R.id.do_del).performClick();
		TestSupport.waitUntil("the album deleted", () -> grid.getCount() == 0);
		// A size of 0 in the server's answer confirms the delete, not just the grid.
		assertEquals(0, new JSONObject(call("/img/findPhotoAlbums.action?userId=" + me.getUserId() + "&offset=0&maxsize=0",
				null)).getInt("size"));
	}

	/**
	 * Three PNGs of widths 7, 9 and 4 sit in the gallery, and picking positions 0 and 2 must
	 * upload exactly the first and third. The viewer then opens on the second picture, and coming
	 * back from it must not upload anything again.
	 */
	@Test
	public void picturesChosenInTheGalleryAreUploadedViewedAndNotSentAgain() throws Exception {
		File first = png(7, 5), second = png(9, 5), third = png(4, 4);
		// Paths are set before the provider is registered under the "media" authority, so the
		// picker's query sees all three.
		Gallery.paths = Arrays.asList(first.getPath(), second.getPath(), third.getPath());
		Robolectric.setupContentProvider(Gallery.class, "media");
		User me = TestSupport.newUser("pic");
		int album = album(me.getSessionId(), "sea");
		UserPhoto photos = openAlbum(me.getUserId(), album);
		photos.findViewById(R.id.add_photo).performClick();
		assertEquals(View.VISIBLE, photos.findViewById(R.id.photo_oper).getVisibility());
		photos.findViewById(R.id.photo_album).performClick();
		// The request intent both builds the real picker and later carries its result back, so
		// UserPhoto matches its own request.
		ShadowActivity.IntentForResult pick = shadowOf(photos).getNextStartedActivityForResult();
		PhotoActivity picker = Robolectric.buildActivity(PhotoActivity.class, pick.intent).setup().get();
		GridView gallery = (GridView) picker.findViewById(R.id.photo_gridview);
		gallery.performItemClick(laidOutRow(gallery, 0), 0, 0);
		gallery.performItemClick(laidOutRow(gallery, 2), 2, 2);
		// The sure button counts the chosen pictures, here two.
		assertEquals("确定(2)", text(picker.getWindow().getDecorView(), R.id.sure));
		picker.findViewById(R.id.sure).performClick();
		// The picker's result code and intent are handed to UserPhoto as if the picker had
		// finished.
		shadowOf(photos).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		GridView grid = (GridView) photos.findViewById(R.id.photo_gv);
		TestSupport.waitUntil("the uploaded pictures", () -> grid.getCount() == 2);
		JSONArray stored = images(me.getUserId(), album);
		assertEquals(2, stored.length());
		// Stored names follow the order of the picks: position 0 (width 7) first, position 2
		// (width 4) second.
		assertEquals(first.getName(), stored.getJSONObject(0).getString("imgName"));
		assertEquals(third.getName(), stored.getJSONObject(1).getString("imgName"));

		// A tap on the second cell opens the viewer with every picture's URL, positioned on that
		// cell, so the index reads 2 of 2.
		grid.performItemClick(laidOutRow(grid, 1), 1, 1);
		ShowImageActivity viewer = TestSupport.next(photos, ShowImageActivity.class);
		String[] urls = viewer.getIntent().getStringArrayExtra("imgUrls");
		assertEquals(2, urls.length);
		// Each viewer URL ends in the stored image's id under /img/get/.
		assertTrue(urls[1].endsWith("/img/get/" + stored.getJSONObject(1).getInt("id")));
		assertEquals("2/2", text(viewer.getWindow().getDecorView(), R.id.image_index));

		// Coming back from the viewer sends nothing again.
		Dialog lastUpload = ShadowDialog.getLatestDialog();
		// Any upload shows a dialog, so an unchanged latest dialog, together with a server count
		// still at 2, proves the viewer's return sent nothing.
		shadowOf(photos).receiveResult(viewer.getIntent(), Activity.RESULT_CANCELED, null);
		assertSame(lastUpload, ShadowDialog.getLatestDialog());
		assertEquals(2, images(me.getUserId(), album).length());
	}

	/**
	 * A cancelled capture must leave both the dialogs and the server untouched. A second capture
	 * whose file the test writes itself must be uploaded under that file's name.
	 */
	@Test
	public void aCancelledCaptureUploadsNothingAndATakenPictureIsUploaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The gallery is empty, but the provider is still registered, since its call() answers the
		// capture flow's request for a file URI.
		Gallery.paths = new ArrayList<String>();
		Robolectric.setupContentProvider(Gallery.class, "media");
		User me = TestSupport.newUser("cam");
		int album = album(me.getSessionId(), "snap");
		UserPhoto photos = openAlbum(me.getUserId(), album);
		photos.findViewById(R.id.camera).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(photos).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The latest dialog is kept so the cancelled result can be shown to open no upload dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(photos).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
		assertSame(before, ShadowDialog.getLatestDialog());

		photos.findViewById(R.id.camera).performClick();
		capture = shadowOf(photos).getNextStartedActivityForResult();
		// The test writes an 8 by 6 PNG at the capture intent's EXTRA_OUTPUT path before reporting
		// RESULT_OK.
		File taken = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", taken);
		shadowOf(photos).receiveResult(capture.intent, Activity.RESULT_OK, null);
		GridView grid = (GridView) photos.findViewById(R.id.photo_gv);
		// One cell appearing, no_data hidden, and the stored name matching the written file show
		// that the capture was uploaded.
		TestSupport.waitUntil("the taken picture", () -> grid.getCount() == 1);
		assertEquals(View.GONE, photos.findViewById(R.id.no_data).getVisibility());
		assertEquals(taken.getName(), images(me.getUserId(), album).getJSONObject(0).getString("imgName"));
	}

	/**
	 * The owner renames and deletes pictures through the popups. A second account's direct calls
	 * for the same actions all answer "0" and change nothing, and in its view of the album the
	 * edit controls are hidden.
	 */
	@Test
	public void picturesAreRenamedAndDeletedOnlyByTheirOwner() throws Exception {
		String otherNick = TestSupport.unique("po");
		// The second account is registered first, and only its session id is kept for raw calls;
		// it logs in later to view the album.
		String other = TestSupport.registration(otherNick, "secret1").getString("sessionId");
		User me = TestSupport.newUser("own");
		int myId = me.getUserId();
		int album = album(me.getSessionId(), "walk");
		Map<String, String> params = new HashMap<String, String>();
		params.put("photoId", album + "");
		// Two pictures are posted straight to the upload action with the album's id as photoId,
		// without going through the UI.
		HttpUtil.postFileRequest("http://www.app.example/img/loadMobileImg.action", params,
				Arrays.asList(png(5, 5), png(6, 6)), me.getSessionId());
		UserPhoto photos = openAlbum(myId, album);
		GridView grid = (GridView) photos.findViewById(R.id.photo_gv);
		TestSupport.waitUntil("the pictures", () -> grid.getCount() == 2);

		grid.getOnItemLongClickListener().onItemLongClick(grid, laidOutRow(grid, 0), 0, 0);
		latestPopupContent().findViewById(R.id.do_up).performClick();
		((EditText) latestPopupContent().findViewById(R.id.photo_name_input)).setText("海边");
		latestPopupContent().findViewById(R.id.add_bt).performClick();
		TestSupport.waitUntil("the new name", () -> "海边".equals(text(laidOutRow(grid, 0), R.id.photo_name)));
		assertEquals("海边", images(myId, album).getJSONObject(0).getString("imgName"));
		blankRenameIsRefused(grid, "海边");
		// The second cell is deleted, leaving the renamed first cell as the only picture.
		grid.getOnItemLongClickListener().onItemLongClick(grid, laidOutRow(grid, 1), 1, 1);
		latestPopupContent().findViewById(R.id.do_del).performClick();
		TestSupport.waitUntil("the picture deleted", () -> grid.getCount() == 1);
		assertEquals(1, images(myId, album).length());

		// Another account sees the picture but can neither change it nor the album.
		int left = images(myId, album).getJSONObject(0).getInt("id");
		// Each change call made with the other session answers "0", and the picture's stored name
		// stays as the owner set it.
		assertEquals("0", call("/img/upPhoto.action?imageName=x&imageDes=&imageId=" + left, other));
		assertEquals("0", call("/img/delImage.action?imgId=" + left, other));
		assertEquals("0", call("/img/delPhoto.action?photoId=" + album, other));
		assertEquals("海边", images(myId, album).getJSONObject(0).getString("imgName"));
		TestSupport.login(otherNick, "secret1");
		UserPhoto seen = openAlbum(myId, album);
		// Viewed by another account, oper_wrap is hidden but the picture itself is still listed.
		assertEquals(View.GONE, seen.findViewById(R.id.oper_wrap).getVisibility());
		assertEquals(1, ((GridView) seen.findViewById(R.id.photo_gv)).getCount());
	}

	/**
	 * Eleven pictures fill a first page of ten. After one is deleted the grid shows 9 and the
	 * server holds 10. The next page must then bring the remaining picture: if it were asked for
	 * from offset 10, that picture would sit at server offset 9 and never load. The grid reaching
	 * 10 shows it did load.
	 */
	@Test
	public void aPictureDeletedBeforeTheNextPageLeavesNoOtherUnseen() throws Exception {
		User me = TestSupport.newUser("pg");
		int album = album(me.getSessionId(), "pages");
		List<File> files = new ArrayList<File>();
		// Widths 1 to 11 make each of the eleven files different.
		for (int i = 0; i < 11; i++)
			files.add(png(i + 1, 1));
		Map<String, String> params = new HashMap<String, String>();
		params.put("photoId", album + "");
		HttpUtil.postFileRequest("http://www.app.example/img/loadMobileImg.action", params, files, me.getSessionId());
		UserPhoto photos = openAlbum(me.getUserId(), album);
		GridView grid = (GridView) photos.findViewById(R.id.photo_gv);
		TestSupport.waitUntil("the first page", () -> grid.getCount() == 10);
		grid.getOnItemLongClickListener().onItemLongClick(grid, laidOutRow(grid, 0), 0, 0);
		latestPopupContent().findViewById(R.id.do_del).performClick();
		TestSupport.waitUntil("the picture deleted", () -> grid.getCount() == 9);
		TestSupport.scrollToEnd(grid, photos);
		TestSupport.waitUntil("the last picture", () -> grid.getCount() == 10);
	}

	/**
	 * Thirty gallery rows make the grid scroll. Five picks fill the limit, and a sixth is refused
	 * with a toast. After scrolling to the end and back, only cells 0 to 4 may show the tick.
	 */
	@Test
	public void thePickerTakesFiveAtMostAndCellsShowTheirOwnStateAfterScrolling() throws Exception {
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < 30; i++)
			paths.add("/sdcard/DCIM/p" + i + ".jpg");
		Gallery.paths = paths;
		Robolectric.setupContentProvider(Gallery.class, "media");
		User me = TestSupport.newUser("five");
		UserPhoto photos = openAlbum(me.getUserId(), album(me.getSessionId(), "many"));
		photos.findViewById(R.id.photo_album).performClick();
		PhotoActivity picker = TestSupport.next(photos, PhotoActivity.class);
		GridView gallery = (GridView) picker.findViewById(R.id.photo_gridview);
		for (int i = 0; i < 5; i++)
			gallery.performItemClick(laidOutRow(gallery, i), i, i);
		// The sixth pick must raise the limit toast and leave the counter at 5.
		gallery.performItemClick(laidOutRow(gallery, 5), 5, 5);
		TestSupport.waitForToast("选择的图片不能超过5张。");
		assertEquals("确定(5)", text(picker.getWindow().getDecorView(), R.id.sure));

		// After jumping to the last cell and forcing layout, every visible cell there must be
		// unticked. Recycled views from cells 0 to 4 must not bring their tick along.
		gallery.setSelection(29);
		laidOutRow(gallery, 29);
		for (int i = 0; i < gallery.getChildCount(); i++)
			assertEquals("cell " + (gallery.getFirstVisiblePosition() + i), false, ticked(gallery.getChildAt(i)));
		// Back at the top, cells 0 to 4 show the tick and cell 5 does not.
		gallery.setSelection(0);
		laidOutRow(gallery, 0);
		for (int i = 0; i < 6; i++)
			assertEquals("cell " + i, i < 5, ticked(laidOutRow(gallery, i)));
	}

	/**
	 * The preview opens on item index 1 and shows each local picture at its own width. After the
	 * shown picture is deleted, closing returns SHOW_UPLOAD_SUC with imgType "photoItems" and
	 * deleteItems listing index 1.
	 */
	@Test
	public void theUploadPreviewShowsTheLocalPicturesAndReturnsTheDeletedOnes() throws Exception {
		ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
		items.add(new PhotoItem(0, png(7, 5).getPath()));
		items.add(new PhotoItem(0, png(9, 5).getPath()));
		// As AddMultiPost shows the chosen pictures.
		Intent show = new Intent(RuntimeEnvironment.getApplication(), ShowUploadImageActivity.class)
				.putExtra("itemIndex", 1).putExtra("photoItems", items);
		// Widths 7 and 9 tell which flipper child shows which file, and itemIndex 1 makes the
		// second child the displayed one.
		ShowUploadImageActivity preview = Robolectric.buildActivity(ShowUploadImageActivity.class, show).setup().get();
		ViewFlipper flipper = (ViewFlipper) preview.findViewById(R.id.viewflipper);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(7, width(flipper.getChildAt(0)));
		assertEquals(9, width(flipper.getChildAt(1)));

		// do_delete removes the displayed child (index 1), leaving one child.
		preview.findViewById(R.id.do_delete).performClick();
		assertEquals(1, flipper.getChildCount());
		preview.findViewById(R.id.do_close).performClick();
		assertEquals(ResultCode.SHOW_UPLOAD_SUC, shadowOf(preview).getResultCode());
		Intent back = shadowOf(preview).getResultIntent();
		assertEquals("photoItems", back.getStringExtra("imgType"));
		assertEquals(Arrays.asList(1), back.getSerializableExtra("deleteItems"));
	}

	/** The device's media store as PhotoActivity reads it: one row per picture path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static and shared by all tests; each test assigns it before registering the provider.
		 */
		static List<String> paths = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Rows follow the requested projection. The DATA column gets the path and _ID the
			// 1-based index, and every other column is null. For paths [a, b] and projection [_ID,
			// DATA] the rows are (1, a) and (2, b). Selection, arguments and order are not used.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i < paths.size(); i++) {
				Object[] row = new Object[projection.length];
				for (int k = 0; k < projection.length; k++)
					row[k] = projection[k].equals(MediaStore.Images.ImageColumns.DATA) ? paths.get(i)
							: projection[k].equals(MediaStore.Images.ImageColumns._ID) ? (Object) (i + 1) : null;
				cursor.addRow(row);
			}
			return cursor;
		}

		/** The media scanner, asked for a capture's file, answers with the uri to write it at. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The method name is not read, and arg is taken as a file path.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** UserPhoto as UserPhotoAlbum opens it, once the first page has loaded. */
	private static UserPhoto openAlbum(int userId, int album) {
		// Opens UserPhoto with the same userId and photoId extras that the album grid sets.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), UserPhoto.class).putExtra("userId", userId)
				.putExtra("photoId", album);
		UserPhoto photos = Robolectric.buildActivity(UserPhoto.class, open).setup().get();
		// The progress bar going away marks the end of the first page load, so callers can count
		// cells at once.
		TestSupport.waitUntil("the album's pictures", () -> photos.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		return photos;
	}

	private static int album(String session, String name) throws Exception {
		// Creates an album with an empty description through the add action and returns its server
		// id from the "photo" object.
		return new JSONObject(call("/img/addMPhoto.action?photoName=" + name + "&photoDes=", session)).getJSONObject("photo")
				.getInt("id");
	}

	private static JSONArray images(int userId, int album) throws Exception {
		// Asks without a session for up to 100 of the album's images, starting at offset 0, and
		// returns the "images" array.
		return new JSONObject(call("/img/findMPhotoImags.action?userId=" + userId + "&photoId=" + album
				+ "&offset=0&maxsize=100", null)).getJSONArray("images");
	}

	private static File png(int width, int height) throws Exception {
		// Each call makes a new temp PNG that is removed when the JVM exits; its width lets tests
		// tell the files apart after upload.
		File f = File.createTempFile("pic", ".png");
		f.deleteOnExit();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	/** Renaming the first cell to a blank name, which the server refuses, keeps the name shown. */
	private static void blankRenameIsRefused(GridView grid, String kept) {
		// A single space is typed as the blank name; after the failure toast, cancel_bt closes the
		// popup so the next step starts with no popup open.
		grid.getOnItemLongClickListener().onItemLongClick(grid, laidOutRow(grid, 0), 0, 0);
		latestPopupContent().findViewById(R.id.do_up).performClick();
		((EditText) latestPopupContent().findViewById(R.id.photo_name_input)).setText(" ");
		latestPopupContent().findViewById(R.id.add_bt).performClick();
		TestSupport.waitForToast("操作失败！");
		latestPopupContent().findViewById(R.id.cancel_bt).performClick();
		assertEquals(kept, text(laidOutRow(grid, 0), R.id.photo_name));
	}

	private static int width(View image) {
		// Reads the pixel width of the bitmap that an ImageView child shows.
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
	}

	/** Whether a picker cell shows its chosen cover. */
	private static boolean ticked(View cell) {
		// The tick is the cell's second child, counted as shown when it is VISIBLE.
		return ((ViewGroup) cell).getChildAt(1).getVisibility() == View.VISIBLE;
	}

	private static String text(View root, int id) {
		// Returns the text of the TextView with this id under root.
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
