package com.talbevan.meet;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class PhotosJobsTest extends JobTest {

	@Test
	public void gallery() throws Exception {
		final Accounts me = signIn("ann@example.com");
		upload("ann@example.com", Color.RED);
		upload("ann@example.com", Color.BLUE);
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "bob");
		final JSONObject p = bob.call("users/getProfile", "userId", "" + me.id);
		System.out.println("PROFILE " + p);
		final Flirts flirts = next(Flirts.class);
		flirts.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu));
		next(Main.class).findViewById(R.id.profile_btn).performClick();
		final Profile profile = next(Profile.class);
		waitUntil(() -> profile.findViewById(R.id.about_panel).getVisibility() == View.VISIBLE);
		System.out.println("TEXTS " + texts(profile.getWindow().getDecorView()));
		profile.findViewById(R.id.to_photos).performClick();
		final PhotoGallery g = next(PhotoGallery.class);
		final ViewPager pager = g.findViewById(R.id.photo_pager);
		System.out.println("PAGES " + pager.getAdapter().getCount() + " children " + pager.getChildCount());
		waitUntil(() -> ((ImageView) pager.getChildAt(0).findViewById(R.id.avatar)).getDrawable() instanceof com.talbevan.RecyclableBitmapDrawable);
		System.out.println("TEXTS " + texts(g.getWindow().getDecorView()));
		System.out.println("MENU " + org.robolectric.Shadows.shadowOf(g).getOptionsMenu());
		final org.robolectric.fakes.RoboMenu m = new org.robolectric.fakes.RoboMenu(g);
		g.onCreateOptionsMenu(m);
		System.out.println("MENU2 " + m.size() + " " + (m.size() > 0 ? m.getItem(0).getTitle() : ""));
		bob.call("images/writeComment", "userId", "" + me.id, "imageId", "1002", "text", "nice one");
		g.findViewById(R.id.read_comments).performClick();
		final PhotoFull full = next(PhotoFull.class);
		final ListView list = full.findViewById(R.id.list);
		waitUntil(() -> texts(list).contains("nice one"));
		System.out.println("FULL " + texts(full.getWindow().getDecorView()));
		((android.widget.EditText) full.findViewById(R.id.comment)).setText("thanks");
		full.findViewById(R.id.send_btn).performClick();
		waitUntil(() -> { try { return bob.call("images/getCommentsDesc", "userId", "" + me.id, "imageId", "1002").toString().contains("thanks"); } catch (Exception e) { throw new RuntimeException(e); } });
		idle();
		System.out.println("FULL2 " + texts(full.getWindow().getDecorView()));
	}

	@Test
	public void privatePhoto() throws Exception {
		final Accounts me = signIn("ann@example.com");
		final Flirts flirts = next(Flirts.class);
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "bob");
		final long id = upload("bob@example.com", Color.GREEN);
		bob.call("contacts/sendMessage", "contactId", "" + me.id, "message", "", "fileId", "" + id);
		final com.talbevan.meet.model.UserProfile contact = new com.talbevan.meet.model.UserProfile();
		contact.parseNode(me.call("users/getProfile", "userId", "" + bob.id).getJSONObject("user"));
		AppNavigator.openChat(flirts, contact);
		final Chat chat = next(Chat.class);
		final ListView list = chat.findViewById(R.id.list);
		waitUntil(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.message) != null);
		System.out.println("CHAT " + texts(list) + " " + list.getChildCount());
		list.getChildAt(0).findViewById(R.id.message).performClick();
		final PrivatePhoto pp = next(PrivatePhoto.class);
		final ImageView photo = pp.findViewById(R.id.photo);
		waitUntil(() -> photo.getDrawable() instanceof com.talbevan.RecyclableBitmapDrawable);
		System.out.println("PP " + photo.getDrawable().getIntrinsicWidth()+ " wait " + pp.findViewById(R.id.wait).getVisibility());
	}

	private static long upload(String login, Color color) throws Exception {
		final BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().setColor(color);
		img.getGraphics().fillRect(0, 0, 40, 30);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		final String base = System.getProperty("meet.server");
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/app/rest/users/login").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("{\"user\":{\"login\":\"" + login + "\",\"password\":\"secret\"}}").getBytes("UTF-8"));
		}
		final String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		c = (HttpURLConnection) new URL(base + "/app/upload/attached").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", cookie);
		c.setRequestProperty("Content-Type", "multipart/form-data;boundary=b0undary");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--b0undary\r\nContent-Disposition: form-data; name=\"image\"; filename=\"p.png\"\r\n"
					+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
			out.write(png.toByteArray());
			out.write("\r\n--b0undary--\r\n".getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("photo").getLong("@id");
		}
	}
}
