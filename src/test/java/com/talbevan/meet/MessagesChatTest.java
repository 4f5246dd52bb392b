/*
 * Checks one conversation between two server accounts through JobTest's helpers: Bob writes to
 * Ann, Ann signs in and opens the chat from Chats, and each test then acts in the app while
 * checking both the screen text and what the server reports. chatWithBob sets the fields bob, ann
 * and chats, which bobsMessages, unread and the read-marks test rely on, so each test sets them
 * before using those helpers. The server side is read through Bob's or Ann's own HTTP sessions,
 * and the app side through texts() and the list adapter. Dialogs are answered with button(), which
 * runs the main looper before and after each click.
 */
package com.talbevan.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** D2: a conversation, its messages, text, read marks, a photo and a gift. */
public class MessagesChatTest extends JobTest {

	/**
	 * Set by chatWithBob, or directly in the paging test; bobsMessages and unread call through
	 * both, so using those helpers earlier ends in an AssertionError.
	 */
	private Accounts bob, ann;
	/**
	 * The Chats screen under the open chat, kept so the read-marks test can pause and resume it
	 * once the chat is closed.
	 */
	private Chats chats;

	@Test
	public void aChatShowsItsMessagesSendsTextAndReadsWhatArrives() throws Exception {
		final Chat chat = chatWithBob("Hi Ann");
		// texts() joins each visible non-empty text with " | ", so one message row reads as its
		// text followed by its time stamp.
		assertEquals("Hi Ann | just now | ", texts(chat.findViewById(R.id.list)));

		send(chat, "Hello Bob");
		// Waits, because the message goes to the server on a background request and the row comes
		// back later through the main looper.
		waitUntil(() -> texts(chat.findViewById(R.id.list)).equals("Hi Ann | just now | Hello Bob | just now | "));
		// Bob's list is newest first, so Ann's message sits at index 0, and from his side it is an
		// incoming one.
		assertEquals("income", bobsMessages().getJSONObject(0).getString("@direction"));
		assertEquals("Hello Bob", bobsMessages().getJSONObject(0).getString("text"));

		// Bob writes while the chat is shown, so the app has to pick the message up without any
		// action from Ann.
		bob.call("contacts/sendMessage", "contactId", String.valueOf(ann.id), "message", "How are you?");
		waitUntil(() -> texts(chat.findViewById(R.id.list)).endsWith("How are you? | just now | "));
		// A message that arrives while its chat is on screen must end up read on the server.
		waitUntil(() -> unread("Bob") == 0);
	}

	@Test
	public void aPhotoPickedFromTheGalleryIsSentAndOpens() throws Exception {
		final Chat chat = chatWithBob("Hi Ann");
		// The photo button opens a dialog whose negative button picks from the gallery.
		chat.findViewById(R.id.take_photo).performClick();
		button(DialogInterface.BUTTON_NEGATIVE); // the gallery
		// The request the chat started for a result; receiveResult answers it with the same intent
		// so the shadow matches it to that request.
		final ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The gallery answers with the picture the user chose.
		final File picture = new File(app.getCacheDir(), "picked.png");
		// The gallery hands back a real 40x30 PNG in the app's cache dir, so the app can decode
		// and upload it.
		final Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		button(DialogInterface.BUTTON_POSITIVE); // send the photo now

		// Index 0 exists from the start, Bob's "Hi Ann"; it only gains attachedFile once the photo
		// message becomes the newest.
		waitUntil(() -> bobsMessages().optJSONObject(0).has("attachedFile"));
		final JSONObject file = bobsMessages().getJSONObject(0).getJSONObject("attachedFile");
		// The server names the file by its id, so the url ends in /img/ followed by that id and
		// .png.
		assertTrue(file.getString("@url").endsWith("/img/" + file.getLong("@id") + ".png"));
		final ListView list = chat.findViewById(R.id.list);
		// The photo row has no text, so it adds only its time stamp.
		waitUntil(() -> texts(list).equals("Hi Ann | just now | just now | ")); // the photo, sent
		// Row 1 is the second message, the photo just sent.
		final ViewGroup bubble = (ViewGroup) list.getChildAt(1).findViewById(R.id.message);
		assertNotNull(((ImageView) bubble.findViewById(R.id.attached)).getDrawable());
		bubble.performClick();
		final PrivatePhoto photo = next(PrivatePhoto.class);
		// Tapping the bubble stores the photo's url in the app's contact photo before PrivatePhoto
		// loads it.
		assertEquals(file.getString("@url"), app.getContactPhoto().getUrl());
		waitUntil(() -> ((ImageView) photo.findViewById(R.id.photo)).getDrawable() != null);
	}

	@Test
	public void aGiftIsSentFromTheChatMenu() throws Exception {
		// Ann is registered first so her points can be set before the app signs in; chatWithBob
		// then calls signIn with the same login.
		Accounts.register(server, "ann@example.com", "secret", "ann");
		server.setPoints("ann@example.com", 30);
		final Chat chat = chatWithBob("Hi Ann");
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.send_gift));
		final GiveGift gifts = next(GiveGift.class);
		final ListView grid = gifts.findViewById(R.id.grid);
		waitUntil(() -> grid.getChildCount() > 1 && texts(grid).startsWith("5 | 10 | 20 | "));
		((ViewGroup) grid.getChildAt(0)).getChildAt(0).performClick();
		button(DialogInterface.BUTTON_POSITIVE); // give the gift to Bob
		// 30 points less the first gift's price of 5 leaves 25, as the first cell of the grid
		// reads.
		waitUntil(() -> app.getPoints() == 25);
		final JSONObject got = bob.call("gifts/getUserGifts", "userId", String.valueOf(bob.id)).getJSONObject("userGifts");
		assertEquals("ann", got.getJSONArray("gift").getJSONObject(0).getJSONObject("user").getString("@name"));
		// The server's count drops too, so the app's points and the server's agree.
		assertEquals(25, server.points("ann@example.com"));
	}

	@Test
	public void olderMessagesLoadAboveWhenTheTopRowIsReached() throws Exception {
		// Set directly instead of through chatWithBob, because all 21 messages must exist before
		// the chat opens.
		bob = Accounts.register(server, "bob@example.com", "secret", "Bob");
		ann = signIn("ann@example.com");
		for (int i = 1; i <= 21; i++) {
			bob.call("contacts/sendMessage", "contactId", String.valueOf(ann.id), "message", "m" + i);
		}
		ann.call("contacts/onReadChat", "contactId", String.valueOf(bob.id)); // read before: none is unread
		final Chat chat = openChat(openChats(next(Flirts.class)));
		final ListView list = chat.findViewById(R.id.list);
		// Only the newest 20 of the 21 messages load at first, m2 to m21: m2 at row 0, m3 at row
		// 1, m21 at row 19.
		assertEquals(20, list.getCount());
		assertEquals("m21", text(list, 19));
		assertEquals("m3", text(list, 1));
		send(chat, "Hello Bob"); // 21 rows of the 22 messages
		waitUntil(() -> "Hello Bob".equals(bobsMessages().optJSONObject(0).optString("text")));

		// Set again on each turn, since one call can be undone when the list scrolls down;
		// reaching row 0 loads the older page, which adds only m1.
		waitUntil(() -> { // the user scrolls to the top, after the list has followed the message sent
			list.setSelection(0);
			return list.getCount() == 22;
		});
		// After the page loads, m1 is row 0, m2 row 1, and Ann's message the last row, 21.
		assertEquals("m1", text(list, 0));
		assertEquals("m2", text(list, 1));
		assertEquals("Hello Bob", text(list, 21));
		list.setSelection(0);
		idle();
		assertEquals(22, list.getCount()); // no page past the total
	}

	@Test
	public void readMarksFollowWhatTheUserHasSeen() throws Exception {
		// A third user, whose message arrives while Ann is in Bob's chat.
		final Accounts carl = Accounts.register(server, "carl@example.com", "secret", "Carl");
		final Chat chat = chatWithBob("Hi Ann");
		carl.call("contacts/sendMessage", "contactId", String.valueOf(ann.id), "message", "Hi from Carl");
		// Bob's chat was read when shown; Carl's message raises the notification while the chat stays as it is.
		waitUntil(() -> notifications().size() == 1);
		assertEquals("1 unread message", notifications().get(0).tickerText.toString());
		// The open chat with Bob does not show Carl's message.
		assertEquals("Hi Ann | just now | ", texts(chat.findViewById(R.id.list)));
		assertEquals(0, unread("Bob"));
		assertEquals(1, unread("Carl"));

		// Back on Chats, the list is built again: Carl's chat first, with its unread mark.
		chat.onBackPressed();
		// Chats is paused and resumed through Instrumentation, as the host does when the screen
		// above it closes; the list is checked only after that resume.
		final Instrumentation host = new Instrumentation();
		host.callActivityOnPause(chats);
		host.callActivityOnResume(chats);
		// Carl's row leads with its badge 1; Bob's row has no badge and shows the time of its last
		// message instead.
		waitUntil(() -> texts(chats.findViewById(R.id.list))
				.equals("1 | Carl (36) | nearby | 1 new message | Bob (36) | nearby | Last message just now | "));
	}

	/** Bob writes the text to Ann, who signs in and opens the chat from Chats. */
	private Chat chatWithBob(String text) throws Exception {
		// Bob exists before Ann signs in, and his message is on the server before Chats first
		// loads, so the list shows it at once.
		bob = Accounts.register(server, "bob@example.com", "secret", "Bob");
		ann = signIn("ann@example.com");
		bob.call("contacts/sendMessage", "contactId", String.valueOf(ann.id), "message", text);
		// signIn ends with the app starting Flirts, so that start is opened first.
		chats = openChats(next(Flirts.class));
		return openChat(chats);
	}

	/** Bob's view of the conversation, newest first. */
	private JSONArray bobsMessages() {
		// Failures from the call or the JSON become AssertionError, so the helper can run inside
		// waitUntil's BooleanSupplier, which cannot throw checked exceptions.
		try {
			return bob.call("contacts/getMessagesDesc", "contactId", String.valueOf(ann.id)).getJSONObject("messages")
					.getJSONArray("message");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The unread count the server keeps for Ann's conversation with the named user. */
	private int unread(String name) {
		try {
			// Ann's contacts, each carrying the server's @newMessagesCount.
			final JSONArray l = ann.call("contacts/getList").getJSONObject("contacts").getJSONArray("contact");
			for (int i = 0; i < l.length(); i++) {
				if (l.getJSONObject(i).getString("@name").equals(name)) {
					return l.getJSONObject(i).getInt("@newMessagesCount");
				}
			}
			// -1 means no contact of that name, which keeps it apart from a contact with 0 unread.
			return -1;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Types the text into the box beside the send button, whose id the message bubbles share, and sends it. */
	private static void send(Chat chat, String text) {
		((EditText) ((ViewGroup) chat.findViewById(R.id.send).getParent()).getChildAt(1)).setText(text);
		chat.findViewById(R.id.send).performClick();
	}

	private static String text(ListView list, int position) {
		// Reads the adapter's item, so rows that have no child view on screen can be checked as
		// well.
		return ((com.talbevan.meet.model.Message2) list.getAdapter().getItem(position)).getText();
	}

	private static void button(int which) {
		// The first idle lets the dialog come up before it is fetched; the second runs what the
		// click posted.
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		idle();
	}

}
