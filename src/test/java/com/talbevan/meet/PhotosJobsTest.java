/*
 * Checks photos end to end: the own gallery and its comments, another user's photo, a photo sent
 * in a chat, and the image loader with its memory and disk caches. upload() logs in over HTTP with
 * its own session and posts a 40x30 one-colour PNG as multipart data, returning the server's photo
 * id and keeping the sent bytes in lastUpload so a later check can compare what the disk cache
 * stored. The screens are driven through JobTest's helpers and AppNavigator; profileOf turns a
 * server profile, fetched in a viewer's session, into the model UserProfile those AppNavigator
 * calls take. Menus are built with menuOf to see which items a screen offers. Server answers are
 * checked as JSON text through call(), which can run inside waitUntil.
 */
package com.talbevan.meet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import com.talbevan.RecyclableBitmapDrawable;
import com.talbevan.meet.model.UserProfile;

public class PhotosJobsTest extends JobTest {

	/**
	 * Bytes of the latest PNG upload() sent, compared with what the disk cache saved.
	 */
	private byte[] lastUpload;

	@Test
	public void galleryPagesOwnPhotosWithCommentsAndRemovesOne() throws Exception {
		final Accounts me = signIn("ann@example.com");
		// The first photo's id is kept for Bob's comment and for the comment checks.
		final long first = upload("ann@example.com", Color.RED);
		upload("ann@example.com", Color.BLUE);
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "bob");
		bob.call("images/writeComment", "userId", "" + me.id, "imageId", "" + first, "text", "nice one");
		final Profile profile = openOwnProfile();
		profile.findViewById(R.id.to_photos).performClick();
		final PhotoGallery gallery = next(PhotoGallery.class);
		final ViewPager pager = gallery.findViewById(R.id.photo_pager);
		// Two uploads give two pages.
		assertEquals(2, pager.getAdapter().getCount());
		// The first page's image has loaded once its drawable is a RecyclableBitmapDrawable.
		waitUntil(() -> ((ImageView) pager.getChildAt(0).findViewById(R.id.avatar)).getDrawable() instanceof RecyclableBitmapDrawable);
		// Title, the Comments button and the one comment Bob wrote.
		assertEquals("Meet | Comments | 1 | ", texts(gallery.getWindow().getDecorView()));
		// menuOf builds the options menu afresh, so this shows what the gallery offers for an own
		// photo.
		assertNotNull("own photo: remove is offered", menuOf(gallery).findItem(R.id.remove_photo));

		gallery.findViewById(R.id.read_comments).performClick();
		final PhotoFull full = next(PhotoFull.class);
		final ListView comments = full.findViewById(R.id.list);
		waitUntil(() -> texts(comments).startsWith("bob | nice one"));
		((EditText) full.findViewById(R.id.comment)).setText("thanks");
		full.findViewById(R.id.send_btn).performClick();
		waitUntil(() -> texts(comments).startsWith("ann | thanks"));
		// Ann's comment reaches the server, seen from Bob's session.
		waitUntil(() -> call(bob, "images/getCommentsDesc", "userId", "" + me.id, "imageId", "" + first).contains("\"thanks\""));

		// Removing the photo returns to Profile.
		gallery.onOptionsItemSelected(new RoboMenuItem(R.id.remove_photo));
		final Profile after = next(Profile.class);
		waitUntil(() -> texts(after.getWindow().getDecorView()).contains("Photos | 1 | Gifts"));
		// The trailing comma keeps a count such as 10 from matching.
		assertTrue(call(bob, "users/getProfile", "userId", "" + me.id).contains("\"@photosCount\":1,"));
	}

	@Test
	public void anotherUsersPhotoOffersNoRemovalButTakesComments() throws Exception {
		final Accounts me = signIn("ann@example.com");
		final Flirts flirts = next(Flirts.class);
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "bob");
		final long photo = upload("bob@example.com", Color.GREEN);
		// The profile is Bob's as Ann sees it, fetched through Ann's session.
		AppNavigator.openUserProfile(flirts, profileOf(me, bob));
		// Fully qualified: the screen shares its simple name with the imported model class.
		final com.talbevan.meet.UserProfile page = next(com.talbevan.meet.UserProfile.class);
		waitUntil(() -> page.findViewById(R.id.about_panel).getVisibility() == View.VISIBLE);
		page.findViewById(R.id.to_photos).performClick();
		final PhotoGallery gallery = next(PhotoGallery.class);
		// Another user's photo offers no removal, neither in the gallery nor in the full view.
		assertNull(menuOf(gallery).findItem(R.id.remove_photo));
		gallery.findViewById(R.id.read_comments).performClick();
		final PhotoFull full = next(PhotoFull.class);
		assertNull(menuOf(full).findItem(R.id.remove_photo));
		((EditText) full.findViewById(R.id.comment)).setText("lovely");
		full.findViewById(R.id.send_btn).performClick();
		waitUntil(() -> call(bob, "images/getCommentsDesc", "userId", "" + bob.id, "imageId", "" + photo).contains("\"lovely\""));
	}

	@Test
	public void privatePhotoSentInAChatShowsFullScreen() throws Exception {
		final Accounts me = signIn("ann@example.com");
		final Flirts flirts = next(Flirts.class);
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "bob");
		final long photo = upload("bob@example.com", Color.GREEN);
		// An empty text with a fileId makes a message carrying the uploaded photo.
		bob.call("contacts/sendMessage", "contactId", "" + me.id, "message", "", "fileId", "" + photo);
		AppNavigator.openChat(flirts, profileOf(me, bob));
		final ListView list = next(Chat.class).findViewById(R.id.list);
		// Waits until the first row exists and holds a message bubble.
		waitUntil(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.message) != null);
		list.getChildAt(0).findViewById(R.id.message).performClick();
		final PrivatePhoto full = next(PrivatePhoto.class);
		final ImageView view = full.findViewById(R.id.photo);
		waitUntil(() -> view.getDrawable() instanceof RecyclableBitmapDrawable);
		// The full-screen drawable matches the 40-pixel width upload() draws.
		assertEquals(40, view.getDrawable().getIntrinsicWidth());
		// The progress view is hidden once the image is shown.
		assertEquals(View.INVISIBLE, full.findViewById(R.id.wait).getVisibility());
	}

	@Test
	public void imagesLoadFromTheServerIntoViewsAndTheMemoryAndDiskCaches() throws Exception {
		final Accounts me = signIn("ann@example.com");
		upload("ann@example.com", Color.RED);
		final Profile profile = openOwnProfile();
		final ImageView avatar = profile.findViewById(R.id.avatar);
		final String url = app.getContact().getBigAvatarUrl();
		// The avatar shows the very drawable the memory cache holds for the url, and the wait view
		// is hidden.
		waitUntil(() -> profile.findViewById(R.id.wait).getVisibility() == View.INVISIBLE
				&& avatar.getDrawable() != null && avatar.getDrawable() == MeetApp.getImageCache().getBitmap(url));
		// The disk cache holds exactly the bytes that were uploaded.
		assertArrayEquals(lastUpload, MeetApp.getImageCache().loadBytes(url));
	}

	@Test
	public void diskCacheServesWhenMemoryIsClearedAndIsWipedPastTenMegabytes() throws Exception {
		final Accounts me = signIn("ann@example.com");
		final long first = upload("ann@example.com", Color.RED);
		final String url = photoUrl(first);
		final DiskImageCache cache = MeetApp.getImageCache();
		final ImageView loaded = load(url);
		waitUntil(() -> loaded.getDrawable() != null);
		// A second view for the same url gets the same drawable straight from memory, with no
		// wait.
		assertSame("memory hit, at once", loaded.getDrawable(), load(url).getDrawable());

		// Once removed from the server, the photo can come only from the disk cache.
		me.call("images/remove", "imageId", "" + first);
		app.onLowMemory();
		// onLowMemory empties the memory cache.
		assertNull(cache.getBitmap(url));
		final ImageView fromDisk = load(url);
		waitUntil(() -> fromDisk.getDrawable() != null);
		assertEquals(40, fromDisk.getDrawable().getIntrinsicWidth());

		// 10 * 1024 * 1024 + 1 is 10485761 bytes, one past 10 MB, so the next save has to wipe the
		// disk cache.
		cache.saveBytes("http://127.0.0.1/big.png", new byte[10 * 1024 * 1024 + 1]);
		final String second = photoUrl(upload("ann@example.com", Color.BLUE));
		final ImageView next = load(second);
		waitUntil(() -> next.getDrawable() != null);
		// The wipe removes the first photo's bytes as well.
		assertNull("wiped past 10 MB", cache.loadBytes(url));
		// The photo saved after the wipe is on disk with its uploaded bytes.
		assertArrayEquals(lastUpload, cache.loadBytes(second));
		app.onLowMemory();
		final ProgressBar wait = new ProgressBar(app);
		final ImageView gone = new ImageView(app);
		// With memory cleared, the url gone from disk and the photo removed from the server, the
		// load can only fail.
		AppNavigator.loadImage(gone, wait, url);
		// The wait view shows at once and is hidden when the load gives up, leaving no drawable.
		assertEquals(View.VISIBLE, wait.getVisibility());
		waitUntil(() -> wait.getVisibility() == View.INVISIBLE);
		assertNull("neither on disk nor on the server", gone.getDrawable());
	}

	/** A view loading the url as the app's lists do. */
	private ImageView load(String url) {
		// A view attached to nothing, loaded the way the app's lists load theirs.
		final ImageView view = new ImageView(app);
		AppNavigator.loadImageUrl(view, url);
		return view;
	}

	private static Menu menuOf(MeetActivity activity) {
		// The menu is built by calling onCreateOptionsMenu directly, so no screen has to show it.
		final RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	private static UserProfile profileOf(Accounts viewer, Accounts user) throws Exception {
		final UserProfile p = new UserProfile();
		// Parsed from the viewer's session, so the model holds the user as that viewer sees them.
		p.parseNode(viewer.call("users/getProfile", "userId", "" + user.id).getJSONObject("user"));
		return p;
	}

	private static String photoUrl(long id) throws Exception {
		// Built the same way as the @url the server reports: the server base, then /img/, the id
		// and .png.
		return System.getProperty("meet.server") + "/img/" + id + ".png";
	}

	private static String call(Accounts who, String path, String... params) {
		try {
			// Returned as JSON text for contains() checks; failures become AssertionError so the
			// helper can run in waitUntil.
			return who.call(path, params).toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Uploads a 40x30 PNG as the user over HTTP multipart, as UploadTask posts it; returns the photo id. */
	private long upload(String login, Color color) throws Exception {
		// A solid 40x30 image, the size the width checks expect.
		final BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		final Graphics g = img.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 40, 30);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		lastUpload = png.toByteArray();
		final String base = System.getProperty("meet.server");
		// Logs in with JSON to get a session cookie of its own, apart from the account's session.
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/app/rest/users/login").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("{\"user\":{\"login\":\"" + login + "\",\"password\":\"secret\"}}").getBytes("UTF-8"));
		}
		// Keeps only the cookie's name=value part, before the first ';'.
		final String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		c = (HttpURLConnection) new URL(base + "/app/upload/attached").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", cookie);
		// The boundary named here must match the delimiter lines written below.
		c.setRequestProperty("Content-Type", "multipart/form-data;boundary=Asrf456BGe4h");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--Asrf456BGe4h\r\nContent-Disposition: form-data; name=\"image\"; filename=\"p.png\"\r\n"
					+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
			out.write(lastUpload);
			// The closing delimiter ends with "--" after the boundary.
			out.write("\r\n--Asrf456BGe4h--\r\n".getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			// The server answers with JSON whose photo object carries the new id.
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("photo").getLong("@id");
		}
	}
}
