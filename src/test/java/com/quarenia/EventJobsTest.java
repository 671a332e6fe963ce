/*
 * Runs the calendar and event screens against the server replacement: choosing a date, creating an
 * event, inviting from search, accepting an invitation and the event details. Setup events and
 * invitations go straight through WebServiceMethods, while the steps under test go through the
 * screens. Results are checked on screen and by asking the server. Events use CommonMethods'
 * current date, so the server queries ask about today.
 */
package com.quarenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyreto.generalclasses.CommonMethods;
import com.cyreto.jasonclasses.Events;
import com.cyreto.jasonclasses.UserData;
import com.cyreto.webservices.WebServiceMethods;
import com.roomorama.caldroid.CaldroidFragment;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class EventJobsTest extends AppTest {

	WebServiceMethods web() {
		return new WebServiceMethods(app);
	}

	String today() {
		// The date in the app's own format, so events made and queried in the tests fall on the
		// same day.
		return new CommonMethods(app).getDate();
	}

	/** An event of the owner's with the guest invited, made through the app's own calls. */
	String invite(UserData owner, UserData guest) {
		// Today from ten to twelve; the new event's id is what the invitation and later queries
		// need.
		String event = web().createEvent(owner.user_id, "Picnic", "Lunch outside", "Park", today(), "10:00", "12:00", "").result.new_event.id;
		web().eventInvitation(owner.user_id, event, guest.user_id, "");
		return event;
	}

	@Test
	public void calendarPicksDateAndOpensEventLists() throws Exception {
		logIn(register("Emil"));
		FragmentActivity screen = open(EventActivity.class, intent(EventActivity.class));
		// The calendar fragment has drawn its grid into the container.
		assertTrue(((ViewGroup) screen.findViewById(R.id.calendar)).getChildCount() > 0);
		CaldroidFragment calendar = (CaldroidFragment) screen.getSupportFragmentManager().findFragmentById(R.id.calendar);
		// Calls the fragment's listener as a tap on a day would; the View argument only fills the
		// parameter.
		calendar.getCaldroidListener().onSelectDate(new SimpleDateFormat("yyyy-MM-dd").parse("2027-03-05"), new View(screen));
		// CommonMethods keeps the chosen date in year-month-day form.
		assertEquals("2027-03-05", new CommonMethods(app).getDateSelected());
		click(screen, R.id.btn_viewEvent);
		// View events first opens a pop-up of lists, whose pending button starts the list screen
		// with eventType PENDING.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.popUpLayout).getVisibility());
		click(screen, R.id.btn_pending_event);
		Intent list = shadowOf(screen).getNextStartedActivity();
		assertEquals(ViewEventActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("PENDING", list.getStringExtra("eventType"));
	}

	@Test
	public void createEventThenInviteFromSearch() throws Exception {
		logIn(register("Finn"));
		// Inviting from search needs a live FRIENDS subscription.
		subscribe("FRIENDS");
		UserData guest = register("Gina");
		// The create screen takes its date from this preference, so the event lands today.
		new CommonMethods(app).setSelectedDatePreference(today());
		Activity screen = open(CreateEventActivity.class, intent(CreateEventActivity.class));
		type(screen, R.id.et_eventTitle, "Picnic");
		type(screen, R.id.et_eventDescription, "Lunch outside");
		type(screen, R.id.et_Location, "Park");
		click(screen, R.id.startTime);
		// pickTime sets the newest time dialog and presses OK; 9 and 5 show zero padded as 09:05.
		pickTime(9, 5);
		click(screen, R.id.endTime);
		pickTime(11, 30);
		assertEquals("09:05", text(screen, R.id.tv_startTime));
		click(screen, R.id.btn_create);
		// confirm answers the success dialog, whose OK leads to search for inviting.
		assertEquals("Event created successfully.", confirm());
		Intent pick = next(screen);
		// The activityName extra tells search that it is choosing guests for the event just made.
		assertEquals("CreateEventActivity", pick.getStringExtra("activityName"));

		Activity search = open(SearchActivity.class, pick);
		ListView list = (ListView) search.findViewById(R.id.listview);
		// Search starts with an empty list, and the footer shows until a type and distance are
		// chosen.
		listReady(list, 0);
		assertEquals(View.VISIBLE, search.findViewById(R.id.footerLayout).getVisibility());
		click(search, R.id.et_search);
		// Friends type and 3500 m; all test users sit at 0.0,0.0, so the guest is in range.
		click(search, R.id.btn_friends);
		click(search, R.id.btn_3500mtr);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 0;
			}
		});
		int last = list.getAdapter().getCount() - 1;
		// A tap on the last row's layout marks that user for invitation.
		list.getAdapter().getView(last, null, list).findViewById(R.id.listViewLinearLayout).performClick();
		// Done sends the invitations. The server then lists the event as pending for the guest,
		// with the chosen start time.
		click(search, R.id.tv_done);
		assertEquals(getString(R.string.invitationMessage), dialogText());
		List<Events> pending = web().viewEvent(guest.user_id, "PENDING", "365", "").result.events;
		assertEquals("Picnic", pending.get(0).subject);
		assertEquals("09:05", pending.get(0).start_time);
	}

	String getString(int id) {
		return app.getString(id);
	}

	static void pickTime(int hour, int minute) {
		// The newest dialog is the time picker that the click just opened.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void pendingInvitationAccepted() throws Exception {
		UserData owner = register("Hugo");
		UserData me = logIn(register("Ida"));
		String event = invite(owner, me);
		Activity screen = open(ViewEventActivity.class, intent(ViewEventActivity.class).putExtra("eventType", "PENDING"));
		ListView list = (ListView) screen.findViewById(R.id.listview);
		listReady(list, 1);
		// Tapping the row asks whether to join, and confirming sends the acceptance.
		list.performItemClick(null, 0, 0);
		assertEquals(app.getString(R.string.joinEventMessage), confirm());
		// The accept runs in the background, so the test polls the owner's view of the event until
		// its status reads ACCEPTED.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return web().viewEventStatus(owner.user_id, event, "").result.events.get(0).status.equals("ACCEPTED");
			}
		});
		// The accepted event then appears in the guest's ACCEPTED list.
		assertEquals(event, web().viewEvent(me.user_id, "ACCEPTED", today(), "").result.events.get(0).id);
	}

	/** A calendar that has no calendar 1, so it inserts nothing. */
	public static class NoCalendar extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * A null cursor is what the app gets when it looks for a calendar.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Returning null means no event row is stored.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void pendingInvitationAcceptedWithoutThatCalendar() throws Exception {
		// Registers NoCalendar under the calendar provider's authority, so accepting must still
		// succeed when no calendar is found.
		Robolectric.setupContentProvider(NoCalendar.class, "com.android.calendar");
		pendingInvitationAccepted();
	}

	@Test
	public void inviteDoneBeforeAnyListAsksForFriends() throws Exception {
		logIn(register("Lars"));
		Activity search = open(SearchActivity.class, intent(SearchActivity.class).putExtra("activityName", "CreateEventActivity"));
		// Without a subscription, search opens with a dialog first, which dialogText clears.
		dialogText();
		// Done with no friend picked asks for one instead of sending.
		click(search, R.id.tv_done);
		assertEquals(getString(R.string.selectFriendMessage), dialogText());
	}

	@Test
	public void eventDetailsListInviteesAndInviteMore() throws Exception {
		UserData me = logIn(register("Jon"));
		UserData guest = register("Kim");
		invite(me, guest);
		// The owner's CREATED list for today gives the Events object that the details screen takes
		// as eventsList.
		Events created = web().viewEvent(me.user_id, "CREATED", today(), "").result.events.get(0);
		Activity screen = open(EventDetailsActivity.class, intent(EventDetailsActivity.class)
				.putExtra("eventsList", created).putExtra("eventType", "CREATED"));
		ListView list = (ListView) screen.findViewById(R.id.eventStatusListView);
		listReady(list, 1);
		View row = list.getAdapter().getView(0, null, list);
		// Each invitee row shows the full name and the status; the invited user has not answered
		// yet.
		assertEquals("Kim Tester", text(row, R.id.invitedFriendName));
		assertEquals("PENDING", text(row, R.id.eventStatus));
		// Invite more opens search with the source screen's name and the event id, so new guests
		// join this event.
		click(screen, R.id.inviteFriends);
		Intent search = shadowOf(screen).getNextStartedActivity();
		assertEquals("EventDetailsActivity", search.getStringExtra("activityName"));
		assertEquals(created.id, search.getStringExtra("eventID"));
	}
}
