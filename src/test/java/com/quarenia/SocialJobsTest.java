/*
 * Drives the social screens (search, a user's profile, chat, chat history, subscription and the
 * toolbar tabs) under Robolectric, checking both the views and what the server reports afterwards.
 * Each test registers its users by name, logs one of them in, and opens an activity with the
 * extras that activity reads. Where background work updates a view, the test polls with waitFor
 * instead of asserting at once. Server state is checked by calling WebServiceMethods directly,
 * outside the screens, and receiveAll keeps the user it polls for in a field between calls.
 */
package com.quarenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyreto.generalclasses.CommonMethods;
import com.cyreto.generalclasses.FriendListGetSet;
import com.cyreto.generalclasses.ReceivingMessageService;
import com.cyreto.jasonclasses.Data;
import com.cyreto.jasonclasses.UserData;
import com.cyreto.webservices.DatabaseQuareNia;
import com.cyreto.webservices.WebServiceMethods;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SocialJobsTest extends AppTest {

	/**
	 * A new WebServiceMethods on the test application for each call, used to ask the server
	 * directly what a screen has changed.
	 */
	WebServiceMethods web() {
		return new WebServiceMethods(app);
	}

	/**
	 * Builds the FriendListGetSet extra that the profile screen is opened with. Only the id, the
	 * names and the gender are copied from the registered user, and every other field keeps its
	 * default.
	 */
	static FriendListGetSet friend(UserData user) {
		FriendListGetSet friend = new FriendListGetSet();
		friend.UserID = user.user_id;
		friend.FirstName = user.first_name;
		friend.LastName = user.last_name;
		friend.Gender = user.gender;
		return friend;
	}

	@Test
	public void searchFindsNearbyUserByTypeAndRadius() throws Exception {
		logIn(register("Tara"));
		// The search below filters by the FRIENDS account type. The server answers userSearch only
		// for a category the searcher holds as active, so the searcher subscribes before the other
		// user exists.
		subscribe("FRIENDS");
		// The server lists users in the order they registered, so Ugo, registered last, is
		// expected in the last row of the results.
		UserData other = register("Ugo");
		final Activity search = open(SearchActivity.class, intent(SearchActivity.class));
		final ListView list = (ListView) search.findViewById(R.id.listview);
		listReady(list, 0);
		// The taps follow the popups in turn: the search field opens the type popup, the friends
		// button opens the radius popup, and the 1000 m button starts the search.
		click(search, R.id.et_search);
		assertEquals(View.VISIBLE, search.findViewById(R.id.popUpLayout).getVisibility());
		click(search, R.id.btn_friends);
		assertEquals(View.VISIBLE, search.findViewById(R.id.popUpLayoutForRadius).getVisibility());
		click(search, R.id.btn_1000mtr);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 0;
			}
		});
		FriendListGetSet found = (FriendListGetSet) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
		assertEquals(other.user_id, found.UserID);
		assertEquals(View.GONE, search.findViewById(R.id.tv_searchMoreTool).getVisibility());
		// Clicking the found row must start that user's profile, and next(search) gives the intent
		// the activity started.
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		Intent opened = next(search);
		assertEquals(OnlineUsersProfileActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void userProfileBlocksAndUnblocks() throws Exception {
		logIn(register("Vera"));
		subscribe("FRIENDS");
		UserData other = register("Walt");
		// The profile reads its user from the friendList extra and is told that it was opened from
		// SearchActivity.
		final Activity screen = open(OnlineUsersProfileActivity.class, intent(OnlineUsersProfileActivity.class)
				.putExtra("friendList", friend(other)).putExtra("activityName", "SearchActivity"));
		final TextView block = (TextView) screen.findViewById(R.id.title_right_block);
		// Waits for the loaded name and the visible chat button, so the block click acts on a
		// profile that has finished loading.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(screen, R.id.tv_userName).startsWith("Walt")
						&& screen.findViewById(R.id.title_right_chat).getVisibility() == View.VISIBLE;
			}
		});
		block.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return block.getText().toString().equals("Unblock");
			}
		});
		// Status 2 means that the logged-in user blocked this friend. The server looks for the
		// pair in blocker:blocked order, so a block made the other way round would give 3 instead.
		assertEquals("2", web().userChatEligibilityCheck(logInUserId(), other.user_id, "").result.status);
		block.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return block.getText().toString().equals("Block");
			}
		});
		// With the block lifted, the chat button must open ChatActivity for the other user under
		// the extra key recieverUserId.
		click(screen, R.id.title_right_chat);
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(other.user_id, chat.getStringExtra("recieverUserId"));
	}

	/**
	 * The id the app stored for the logged-in user, read through CommonMethods instead of being
	 * kept from register.
	 */
	String logInUserId() {
		return new CommonMethods(app).getUserID();
	}

	@Test
	public void chatSendsTextAndImage() throws Exception {
		UserData me = logIn(register("Xena"));
		UserData other = register("Yuri");
		final ChatActivity chat = open(ChatActivity.class, intent(ChatActivity.class).putExtra("recieverUserId", other.user_id));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_send_attachment).getVisibility());
		// Cyrillic text checks that a non-ASCII message reaches the server and comes back
		// unchanged.
		type(chat, R.id.et_chat, "Привет, Yuri");
		click(chat, R.id.btn_send_chat);
		// The attachment button opens the picker, and pickImage answers it with beach.png, whose
		// name the screen must then show before the send.
		click(chat, R.id.btn_send_attachment);
		pickImage(chat, "beach.png");
		assertEquals("beach.png", text(chat, R.id.image_name));
		click(chat, R.id.btn_send_chat);
		// The first call pins Yuri as the receiver. Each receive returns only messages not handed
		// out before, so the results of later polls are added up until both messages have arrived.
		final List<Data> received = receiveAll(other);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				received.addAll(receiveAll(null));
				return received.size() == 2;
			}
		});
		assertEquals("Привет, Yuri", received.get(0).message);
		assertEquals(me.user_id, received.get(0).sender);
		assertEquals("IMAGE", received.get(1).type);
		assertEquals("chat/" + me.user_id + "/beach.png", received.get(1).message);
		assertEquals(2, ((LinearLayout) chat.findViewById(R.id.chat_layout)).getChildCount());

		// With no active network the app's connectivity check fails, so this send must show the
		// no-network dialog and leave the attachment button enabled for a retry.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(chat, R.id.btn_send_attachment);
		pickImage(chat, "cave.png");
		click(chat, R.id.btn_send_chat);
		assertEquals(app.getString(R.string.checkNetMessage), dialogText());
		assertTrue(chat.findViewById(R.id.btn_send_attachment).isEnabled());
	}

	/**
	 * The user that receiveAll polls for. It is set only by a non-null argument and kept for later
	 * null calls, so the first call must pass a user.
	 */
	UserData receiver;

	List<Data> receiveAll(UserData user) {
		if (user != null)
			receiver = user;
		return web().userChatReceive(receiver.user_id, "").result.data;
	}

	@Test
	public void receivedMessagesShowInOpenChatInOrderAndInvitationsNotify() throws Exception {
		final UserData me = logIn(register("Zoe"));
		UserData other = register("Abel");
		UserData third = register("Cyd");
		// Eleven messages from a third user sit in local history for another chat, while the chat
		// opened below is with Abel.
		for (int i = 0; i < 11; i++)
			new CommonMethods(app).saveChatHistory(third.user_id, "earlier " + i, "", 1, "TEXT", "09:00 AM");
		web().userChatSend(third.user_id, me.user_id, "from another chat", "");
		web().userChatSend(other.user_id, me.user_id, "first", "");
		web().userChatSend(other.user_id, me.user_id, "second", "");
		// Abel also invites the logged-in user to an event, which reaches the receiver as a
		// pending message of type EVENT.
		String event = web().createEvent(other.user_id, "Picnic", "In the park", "Park", "2026-12-20", "10:00", "12:00", "").result.new_event.id;
		web().eventInvitation(other.user_id, event, me.user_id, "");
		final ChatActivity chat = open(ChatActivity.class, intent(ChatActivity.class).putExtra("recieverUserId", other.user_id));
		final LinearLayout layout = (LinearLayout) chat.findViewById(R.id.chat_layout);
		// The service is created and started by hand because Robolectric only records startService
		// calls and does not run them. Flags are 0 and the start id is 1.
		Robolectric.buildService(ReceivingMessageService.class).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return layout.getChildCount() == 3;
			}
		});
		assertEquals("first", ((TextView) layout.getChildAt(0).findViewById(R.id.tv_chat_text)).getText().toString());
		assertEquals("second", ((TextView) layout.getChildAt(1).findViewById(R.id.tv_chat_text)).getText().toString());
		// Two rows from Abel must be stored in local ChatHistory; the sender id is placed inside
		// the SQL text.
		assertEquals(2, DatabaseQuareNia.getAllRows("ChatHistory", "SenderUserID = '" + other.user_id + "'").getCount());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(2, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void subscriptionNeedsPaidPurchase() throws Exception {
		UserData me = logIn(register("Bea"));
		Activity screen = open(SubscriptionTypeActivity.class, intent(SubscriptionTypeActivity.class));
		// No test has called setPurchase here, so the billing stub's purchase flow fails. After
		// the main looper idles, the server still reports no subscription (203) and no next screen
		// starts.
		click(screen, R.id.btn_subscribe_friend);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("203", web().userSubscriptionStatus(me.user_id, "").result.code);
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
		// Subscribing records FRIENDS, and the status call then lists it as the first active
		// category.
		subscribe("FRIENDS");
		assertEquals("FRIENDS", web().userSubscriptionStatus(me.user_id, "").result.category_type.get(0).user_subscription_category_type);
	}

	@Test
	public void toolbarTabsOpenTheirScreens() throws Exception {
		logIn(register("Carl"));
		Activity events = open(EventActivity.class, intent(EventActivity.class));
		// tab1 is labelled Profile on the events screen and must open ProfileActivity there, and
		// also from a user's profile screen.
		TextView profileTab = (TextView) events.findViewById(R.id.tab1);
		assertEquals("Profile", profileTab.getText().toString());
		profileTab.performClick();
		assertEquals(ProfileActivity.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
		UserData other = register("Dina");
		Activity userProfile = open(OnlineUsersProfileActivity.class, intent(OnlineUsersProfileActivity.class)
				.putExtra("friendList", friend(other)).putExtra("activityName", "SearchActivity"));
		click(userProfile, R.id.tab1);
		assertEquals(ProfileActivity.class.getName(), shadowOf(userProfile).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void chatHistoryShowsDayAndDeletes() throws Exception {
		final UserData me = logIn(register("Elsa"));
		final UserData other = register("Fred");
		// One message goes each way between the two users, so the history must show two rows with
		// the reply last.
		web().userChatSend(other.user_id, me.user_id, "hi", "");
		web().userChatSend(me.user_id, other.user_id, "hello back", "");
		Activity history = open(ChatHistoryActivity.class, intent(ChatHistoryActivity.class).putExtra("recieverUserId", other.user_id));
		final LinearLayout layout = (LinearLayout) history.findViewById(R.id.chat_layout);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return layout.getChildCount() == 2;
			}
		});
		assertEquals("hello back", text(layout.getChildAt(1), R.id.tv_chat_text));
		// Deleting must show its dialog and empty the layout. The server's history for the getDate
		// day with a range of 0 days must also be empty.
		click(history, R.id.title_right);
		assertEquals("Chat history deleted.", dialogText());
		assertEquals(0, layout.getChildCount());
		assertTrue(web().userChatHistory(me.user_id, other.user_id, new CommonMethods(app).getDate(), "0", "").result.chat.isEmpty());
	}
}
