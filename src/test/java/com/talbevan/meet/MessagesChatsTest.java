/*
 * Checks the conversation list from Ann's side while Bob writes to her through his own server
 * session: what Chats shows, how deleting a chat affects each side, and how a message reaches the
 * app and its notification with no screen asking for it. Each test signs Ann in, which ends on
 * Flirts, and opens the next screens through JobTest's helpers, checking the screen text and the
 * server's answers. back() plays the host's part when a screen closes, pausing, resuming and
 * refocusing the screen underneath so its resume code runs before the next check.
 */
package com.talbevan.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** D1: the conversation list, a deleted chat, and messages reaching the app through the long poll. */
public class MessagesChatsTest extends JobTest {

	@Test
	public void chatsShowTheConversationsAndADeletedChatLeavesThem() throws Exception {
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "Bob");
		final Accounts ann = signIn("ann@example.com");
		bob.call("contacts/sendMessage", "contactId", String.valueOf(ann.id), "message", "Hi Ann");
		final Chats chats = openChats(next(Flirts.class));
		// One row for Bob, led by the unread badge 1 and ending with the count in words.
		assertEquals("1 | Bob (36) | nearby | 1 new message | ", texts(chats.findViewById(R.id.list)));

		final Chat chat = openChat(chats);
		// The chat's clear item deletes the conversation for Ann.
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.clear));
		waitUntil(() -> texts(chat.findViewById(R.id.list)).equals("No messages yet | "));
		// Back on Chats, the resumed list must reload and find nothing left.
		back(chat, chats);
		waitUntil(() -> texts(chats.findViewById(R.id.content)).equals("No chats yet. Find people | "));
		// The server agrees: Ann has no contacts left.
		assertEquals(0, ann.call("contacts/getList").getJSONObject("contacts").getInt("@totalCount"));
	}

	@Test
	public void aMessageFromAnotherUserComesThroughTheLongPoll() throws Exception {
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "Bob");
		final Accounts ann = signIn("ann@example.com");
		// Ann stays on Flirts, so nothing on screen asks for messages; Bob's message has to come
		// through the long poll.
		next(Flirts.class);
		bob.call("contacts/sendMessage", "contactId", String.valueOf(ann.id), "message", "Hi Ann");
		waitUntil(() -> notifications().size() == 1);
		final Notification n = notifications().get(0);
		assertEquals("1 unread message", n.tickerText.toString());
		// The app's unread count matches the one message the notification reports.
		assertEquals(1, app.getUnreadMessageCount());

		// The user taps the notification: Chats opens refreshed and the notifications go.
		final Chats chats = open(shadowOf(n.contentIntent).getSavedIntent());
		waitUntil(() -> texts(chats.findViewById(R.id.list)).equals("1 | Bob (36) | nearby | 1 new message | "));
		// Opening Chats this way cancels the notification.
		assertEquals(0, notifications().size());

		// Chats opened again from the menu, while another message comes: its badge follows.
		final Chats again = openChats(chats);
		bob.call("contacts/sendMessage", "contactId", String.valueOf(ann.id), "message", "Still there?");
		// The second message raises the badge and the words to 2 on the screen already open.
		waitUntil(() -> texts(again.findViewById(R.id.list)).equals("2 | Bob (36) | nearby | 2 new messages | "));
		assertEquals(2, app.getUnreadMessageCount());
	}

	@Test
	public void aDeletedChatIsHiddenOnlyForItsUserAndComesBackWithANewMessage() throws Exception {
		final Accounts bob = Accounts.register(server, "bob@example.com", "secret", "Bob");
		final Accounts ann = signIn("ann@example.com");
		bob.call("contacts/sendMessage", "contactId", String.valueOf(ann.id), "message", "Hi Ann");
		final Chats chats = openChats(next(Flirts.class));
		final Chat chat = openChat(chats);
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.clear));
		waitUntil(() -> texts(chat.findViewById(R.id.list)).equals("No messages yet | "));
		// The deletion holds only for Ann: Bob's own list still has the message.
		assertTrue(bob.call("contacts/getMessagesDesc", "contactId", String.valueOf(ann.id)).toString().contains("Hi Ann"));

		Thread.sleep(5); // a message after the deletion
		bob.call("contacts/sendMessage", "contactId", String.valueOf(ann.id), "message", "Hello again");
		// The new message brings the chat back into Ann's list once Chats resumes.
		back(chat, chats);
		waitUntil(() -> texts(chats.findViewById(R.id.list)).equals("1 | Bob (36) | nearby | 1 new message | "));
		// The reopened chat holds only the message sent after the deletion.
		assertEquals("Hello again | just now | ", texts(openChat(chats).findViewById(R.id.list)));
	}

	/** The back key: the screen closes and the one under it resumes. */
	private static void back(Activity from, Activity to) {
		// Closes the screen, then pauses, resumes and refocuses the one below it, and runs the
		// main looper so its resume work is done before returning.
		from.onBackPressed();
		final Instrumentation host = new Instrumentation();
		host.callActivityOnPause(to);
		host.callActivityOnResume(to);
		to.onWindowFocusChanged(true);
		idle();
	}
}
