/*
 * Every POST is parsed from its form body and answered inside a lock on the server, so requests
 * change the shared collections one at a time; the result is wrapped under "result" as JSON.
 * Refusals answer code 201 with a message, and any exception becomes HTTP 500 carrying its text. A
 * sent message joins both the history list and a pending queue, and a receive call hands the
 * receiver its pending messages once, then drops them. A GET answers 404 unless the path resolves
 * to a file inside the data folder. Users, events, invites and photo names share one id counter.
 */
package server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the app's remote PHP server, which can't be had: one POST endpoint (server.php)
 * answering every "method" the app sends with {"result": {...}}, and GET of the images it stores.
 * Users, messages, events and subscriptions live in memory; images, and the mails that carry new
 * passwords, are files under the data folder. It grants nothing by itself: only userSubscribe
 * records a subscription.
 *
 * Start: java -cp CLASSPATH server.QuareNiaServer [port] [data folder]
 */
public class QuareNiaServer implements HttpHandler {

	static class User {
		String id, email, password, firstName, lastName, gender, description, questionId, answer, imagePath = "";
		String createdAt, updatedAt;
		double latitude, longitude;
		boolean online;
		List<String> album = new ArrayList<String>();
	}

	static class Message {
		String sender, receiver, message, type;
		Date createdAt = new Date();
	}

	static class Subscription {
		String category;
		Date expiry;
	}

	static class Event {
		String id, userId, subject, description, location, date, startTime, endTime;
	}

	static class Invite {
		String id, eventId, inviteeId, status = "PENDING";
	}

	private final HttpServer http;
	private final File dataDir;
	private final ObjectMapper mapper = new ObjectMapper();
	private final List<String> questions = new ArrayList<String>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Set<String> blocks = new HashSet<String>();
	private final Map<String, List<Subscription>> subscriptions = new LinkedHashMap<String, List<Subscription>>();
	private final List<Message> messages = new ArrayList<Message>();
	private final List<Message> pending = new ArrayList<Message>();
	private final Map<String, Event> events = new LinkedHashMap<String, Event>();
	private final Map<String, Invite> invites = new LinkedHashMap<String, Invite>();
	private int nextId = 1;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port, new File(args.length > 1 ? args[1] : "target/server-data"));
		System.out.println("QuareNia server replacement on http://127.0.0.1:" + port + "/");
	}

	public static QuareNiaServer start(int port, File dataDir) throws IOException {
		QuareNiaServer server = new QuareNiaServer(port, dataDir);
		server.http.start();
		return server;
	}

	private QuareNiaServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				QuareNiaServer.class.getResourceAsStream("security_questions.txt"), "UTF-8"));
		for (String line; (line = reader.readLine()) != null;)
			if (line.trim().length() > 0)
				questions.add(line.trim());
		reader.close();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
	}

	public void stop() {
		http.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		int status = 200;
		try {
			if (exchange.getRequestMethod().equals("GET")) {
				File file = new File(dataDir, exchange.getRequestURI().getPath()).getCanonicalFile();
				if (file.isFile() && file.getPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
					body = Files.readAllBytes(file.toPath());
				} else {
					status = 404;
					body = new byte[0];
				}
			} else {
				Map<String, String> params = parseForm(read(exchange.getRequestBody()));
				Map<String, Object> result;
				synchronized (this) {
					result = answer(params.get("method"), params);
				}
				Map<String, Object> reply = new LinkedHashMap<String, Object>();
				reply.put("result", result);
				body = mapper.writeValueAsBytes(reply);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = String.valueOf(e).getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	/** Form fields "method" and "params[params][name]", the latter kept under their name. */
	static Map<String, String> parseForm(byte[] body) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : new String(body, "US-ASCII").split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0)
				continue;
			String name = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
			if (name.startsWith("params[params][") && name.endsWith("]"))
				name = name.substring("params[params][".length(), name.length() - 1);
			params.put(name, URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private Map<String, Object> answer(String method, Map<String, String> p) throws IOException {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		User me = users.get(p.get("user_id"));
		if (method == null) {
			return fail(r, "No method given.");
		} else if (method.equals("security_question")) {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < questions.size(); i++)
				list.add(map("id", String.valueOf(i + 1), "security_question", questions.get(i)));
			r.put("code", "200");
			r.put("question", list);
		} else if (method.equals("userAvailability")) {
			r.put("code", "200");
			r.put("status", byEmail(p.get("user")) == null ? "Available" : "Not Available");
		} else if (method.equals("userRegistration")) {
			if (byEmail(p.get("username")) != null)
				return fail(r, "This e-mail is already registered.");
			User u = new User();
			u.id = String.valueOf(nextId++);
			u.email = p.get("username");
			u.password = p.get("password");
			u.createdAt = now("yyyy-MM-dd HH:mm:ss");
			users.put(u.id, u);
			updateProfile(u, p);
			logIn(u, p);
			r.put("code", "200");
			r.put("message", "Registration successful.");
			r.put("userdata", userData(u));
		} else if (method.equals("userAuthentication")) {
			User u = byEmail(p.get("user"));
			if (u == null || !u.password.equals(p.get("pass")))
				return fail(r, "Invalid e-mail or password.");
			logIn(u, p);
			r.put("code", "200");
			r.put("userdata", userData(u));
		} else if (method.equals("userForgotpassword")) {
			User u = byEmail(p.get("user"));
			if (u == null || !u.questionId.equals(p.get("security_question_id"))
					|| !u.answer.equalsIgnoreCase(p.get("security_question_answer")))
				return fail(r, "The e-mail, security question or answer is wrong.");
			// No mail here: the new password goes to a file in the data folder.
			u.password = UUID.randomUUID().toString().substring(0, 8);
			File mail = new File(dataDir, "mail/" + u.email + ".txt");
			mail.getParentFile().mkdirs();
			Files.write(mail.toPath(), ("Your new password is " + u.password + "\n").getBytes("UTF-8"));
			r.put("code", "200");
			r.put("message", "A new password has been sent to your e-mail.");
		} else if (me == null) {
			return fail(r, "Unknown user.");
		} else if (method.equals("userProfileupdate")) {
			updateProfile(me, p);
			r.put("code", "200");
			r.put("message", "Profile updated successfully.");
			r.put("userdata", userData(me));
		} else if (method.equals("userLogout")) {
			me.online = false;
			r.put("code", "200");
			r.put("message", "Logged out successfully.");
		} else if (method.equals("userResetpassword")) {
			if (!me.password.equals(p.get("old_pass")))
				return fail(r, "The current password is wrong.");
			me.password = p.get("pass");
			r.put("code", "200");
			r.put("message", "Password changed successfully.");
		} else if (method.equals("userOnlinelist")) {
			setLocation(me, p);
			List<Object> list = new ArrayList<Object>();
			for (User u : others(me))
				list.add(map("users_id", u.id, "first_name", u.firstName, "last_name", u.lastName, "image_path", u.imagePath));
			r.put("code", "200");
			r.put("friendsdata", list);
		} else if (method.equals("userFriendsdetail")) {
			r.put("code", "200");
			r.put("onlineuserdata", map("user_id", me.id, "image_path", me.imagePath, "first_name", me.firstName,
					"last_name", me.lastName, "gender", me.gender, "description", me.description, "images", join(me.album)));
		} else if (method.equals("userFriendBlock") || method.equals("userFriendUnblock")) {
			boolean block = method.equals("userFriendBlock");
			if (block)
				blocks.add(me.id + ":" + p.get("friend_id"));
			else
				blocks.remove(me.id + ":" + p.get("friend_id"));
			r.put("code", "200");
			r.put("message", block ? "Block successfully." : "Unblock successfully.");
		} else if (method.equals("userChatEligibilityCheck")) {
			String friend = p.get("friend_id");
			List<Subscription> mine = subscriptions.get(me.id);
			r.put("code", "200");
			if (blocks.contains(me.id + ":" + friend)) {
				r.put("status", "2");
			} else if (blocks.contains(friend + ":" + me.id)) {
				r.put("status", "3");
			} else if (mine == null) {
				r.put("status", "4");
				r.put("message", "Chat needs a subscription. Do you want to subscribe?");
			} else if (active(me.id).isEmpty()) {
				r.put("status", "5");
				r.put("message", "Your subscription has expired. Do you want to subscribe again?");
			} else {
				r.put("status", "1");
			}
		} else if (method.equals("userSubscribe")) {
			if (!"1".equals(p.get("payment_status")))
				return fail(r, "The payment was not completed.");
			Subscription s = new Subscription();
			s.category = p.get("user_subscription_category_type");
			// A month or a year from the purchase time the app sends ("yyyy-MM-dd hh:mm a").
			Calendar expiry = Calendar.getInstance();
			try {
				expiry.setTime(new SimpleDateFormat("yyyy-MM-dd hh:mm a").parse(p.get("subscription_datetime")));
			} catch (java.text.ParseException e) {
				return fail(r, "The subscription time is not valid.");
			}
			expiry.add("2".equals(p.get("subscription_type")) ? Calendar.YEAR : Calendar.MONTH, 1);
			s.expiry = expiry.getTime();
			if (!subscriptions.containsKey(me.id))
				subscriptions.put(me.id, new ArrayList<Subscription>());
			subscriptions.get(me.id).add(s);
			r.put("code", "200");
			r.put("message", "Subscribed successfully.");
		} else if (method.equals("userSubscriptionstatus")) {
			if (!subscriptions.containsKey(me.id)) {
				r.put("code", "203");
				r.put("message", "You have no subscription yet. Do you want to subscribe?");
			} else {
				List<Object> list = new ArrayList<Object>();
				for (String category : active(me.id))
					list.add(map("user_subscription_category_type", category));
				r.put("code", "200");
				r.put("category_type", list);
				r.put("status", list.isEmpty() ? "0" : "1");
				r.put("message", "Your subscription has expired. Do you want to subscribe again?");
			}
		} else if (method.equals("userSearch")) {
			if (!active(me.id).contains(p.get("user_accounttype")))
				return fail(r, "You have no " + p.get("user_accounttype") + " subscription.");
			double lat = Double.parseDouble(p.get("latitude")), lon = Double.parseDouble(p.get("longitude"));
			double radius = Double.parseDouble(p.get("radius"));
			List<User> found = new ArrayList<User>();
			for (User u : others(me))
				if (distance(lat, lon, u.latitude, u.longitude) <= radius)
					found.add(u);
			int offset = Integer.parseInt(p.get("offset")), max = Integer.parseInt(p.get("max"));
			List<Object> list = new ArrayList<Object>();
			for (User u : found.subList(Math.min(offset, found.size()), Math.min(offset + max, found.size())))
				list.add(map("friends_id", u.id, "first_name", u.firstName, "last_name", u.lastName,
						"gender", u.gender, "image_path", u.imagePath));
			r.put("code", "200");
			r.put("row_count", String.valueOf(found.size()));
			r.put("usersearchdata", list);
		} else if (method.equals("userChatSend") || method.equals("userChatImageShare")) {
			User receiver = users.get(p.get("receiver_id"));
			if (receiver == null || blocks.contains(receiver.id + ":" + me.id))
				return fail(r, "This user can not receive your messages.");
			Message m = new Message();
			m.sender = me.id;
			m.receiver = receiver.id;
			if (method.equals("userChatSend")) {
				m.type = "TEXT";
				m.message = p.get("message");
			} else {
				m.type = "IMAGE";
				m.message = saveImage("chat", me.id, new File(p.get("image_name")).getName(), p.get("image"));
			}
			messages.add(m);
			pending.add(m);
			r.put("code", "200");
			r.put("message", "Message sent.");
		} else if (method.equals("userChatReceive")) {
			List<Object> list = new ArrayList<Object>();
			for (Iterator<Message> it = pending.iterator(); it.hasNext();) {
				Message m = it.next();
				if (m.receiver.equals(me.id)) {
					User sender = users.get(m.sender);
					list.add(map("sender", m.sender, "message", m.message, "type", m.type,
							"created_at", utc("hh:mm a", m.createdAt), "image_path", sender.imagePath,
							"first_name", sender.firstName, "last_name", sender.lastName));
					it.remove();
				}
			}
			r.put("code", "200");
			r.put("data", list);
		} else if (method.equals("userChatHistory")) {
			User friend = users.get(p.get("friend_id"));
			r.put("friend_image", friend == null ? "" : friend.imagePath);
			List<Object> list = new ArrayList<Object>();
			for (Message m : chatBetween(me.id, p.get("friend_id"), p.get("t_date"), p.get("date_range")))
				list.add(map("sender", m.sender, "receiver", m.receiver, "message", m.message, "type", m.type,
						"created_at", utc("yyyy-MM-dd HH:mm:ss", m.createdAt)));
			r.put("code", "200");
			r.put("chat", list);
		} else if (method.equals("userDeleteChatHistory")) {
			messages.removeAll(chatBetween(me.id, p.get("friend_id"), utc("yyyy-MM-dd", new Date()), p.get("date_range")));
			r.put("code", "200");
			r.put("message", "Chat history deleted.");
		} else if (method.equals("userAlbumImageDelete")) {
			for (String path : me.album) {
				if (path.endsWith("/" + p.get("image_name"))) {
					me.album.remove(path);
					new File(dataDir, path).delete();
					r.put("code", "200");
					r.put("message", "Image deleted successfully.");
					return r;
				}
			}
			return fail(r, "Image not found.");
		} else if (method.equals("eventCreate")) {
			Event e = new Event();
			e.id = String.valueOf(nextId++);
			e.userId = me.id;
			e.subject = p.get("subject");
			e.description = p.get("description");
			e.location = p.get("location");
			e.date = p.get("date");
			e.startTime = p.get("start_time");
			e.endTime = p.get("end_time");
			events.put(e.id, e);
			r.put("code", "200");
			r.put("message", "Event created successfully.");
			r.put("new_event", eventData(e, e.id));
		} else if (method.equals("eventSendinvitation")) {
			Event e = events.get(p.get("event_id"));
			if (e == null || !e.userId.equals(me.id))
				return fail(r, "Event not found.");
			for (String invitee : p.get("invitees_id").split(",")) {
				if (!users.containsKey(invitee) || invitee.equals(me.id) || inviteOf(e.id, invitee) != null)
					continue;
				Invite invite = new Invite();
				invite.id = String.valueOf(nextId++);
				invite.eventId = e.id;
				invite.inviteeId = invitee;
				invites.put(invite.id, invite);
				Message m = new Message();
				m.sender = me.id;
				m.receiver = invitee;
				m.type = "EVENT";
				m.message = e.subject;
				pending.add(m);
			}
			r.put("code", "200");
			r.put("message", "Invitation sent.");
		} else if (method.equals("eventsList")) {
			List<Object> list = new ArrayList<Object>();
			String type = p.get("type");
			for (Event e : events.values()) {
				if (!inRange(e.date, p.get("date_range")))
					continue;
				Invite invite = inviteOf(e.id, me.id);
				if (type.equals("CREATED") && e.userId.equals(me.id))
					list.add(eventData(e, e.id));
				else if (invite != null && invite.status.equals(type))
					list.add(eventData(e, type.equals("PENDING") ? invite.id : e.id));
			}
			r.put("code", "200");
			r.put("events", list);
		} else if (method.equals("eventInvitationaction")) {
			Invite invite = invites.get(p.get("event_invite_id"));
			if (invite == null || !invite.inviteeId.equals(me.id))
				return fail(r, "Invitation not found.");
			invite.status = p.get("action");
			r.put("code", "200");
			r.put("message", invite.status.equals("ACCEPTED") ? "Invitation accepted." : "Invitation rejected.");
		} else if (method.equals("eventInvites")) {
			List<Object> list = new ArrayList<Object>();
			for (Invite invite : invites.values()) {
				if (invite.eventId.equals(p.get("event_id"))) {
					User u = users.get(invite.inviteeId);
					list.add(map("event_id", invite.eventId, "invitee_id", invite.inviteeId, "status", invite.status,
							"first_name", u.firstName, "last_name", u.lastName));
				}
			}
			r.put("code", "200");
			r.put("events", list);
		} else {
			return fail(r, "Unknown method " + method + ".");
		}
		return r;
	}

	private Map<String, Object> fail(Map<String, Object> r, String message) {
		r.put("code", "201");
		r.put("message", message);
		return r;
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
			m.put((String) pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
		return m;
	}

	private User byEmail(String email) {
		for (User u : users.values())
			if (u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	private void logIn(User u, Map<String, String> p) {
		u.online = true;
		setLocation(u, p);
	}

	private static void setLocation(User u, Map<String, String> p) {
		u.latitude = Double.parseDouble(p.get("latitude"));
		u.longitude = Double.parseDouble(p.get("longitude"));
	}

	/** Fields a registration or profile update sends; a photo, when sent, joins the album too. */
	private void updateProfile(User u, Map<String, String> p) throws IOException {
		u.firstName = p.get("first_name");
		u.lastName = p.get("last_name");
		u.gender = p.get("gender");
		u.description = p.get("description");
		u.questionId = p.get("security_question_id");
		u.answer = p.get("security_question_answer");
		u.updatedAt = now("yyyy-MM-dd HH:mm:ss");
		String image = p.get("image_path");
		if (image != null && image.length() > 0) {
			u.imagePath = saveImage("images", u.id, "photo" + (nextId++) + ".png", image);
			u.album.add(u.imagePath);
		}
	}

	private String saveImage(String dir, String userId, String name, String base64) throws IOException {
		String path = dir + "/" + userId + "/" + name;
		File file = new File(dataDir, path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(Base64.getMimeDecoder().decode(base64));
		out.close();
		return path;
	}

	private Map<String, Object> userData(User u) {
		List<Object> types = new ArrayList<Object>();
		for (String category : active(u.id))
			types.add(map("user_subscription_category_type", category));
		return map("user_id", u.id, "first_name", u.firstName, "last_name", u.lastName, "emailID", u.email,
				"gender", u.gender, "description", u.description, "image_path", u.imagePath,
				"account_types", types, "security_question_id", u.questionId,
				"security_question_answer", u.answer, "created_at", u.createdAt, "updated_at", u.updatedAt);
	}

	/** Categories of the user's subscriptions that have not expired. */
	private List<String> active(String userId) {
		List<String> categories = new ArrayList<String>();
		if (subscriptions.containsKey(userId))
			for (Subscription s : subscriptions.get(userId))
				if (s.expiry.after(new Date()) && !categories.contains(s.category))
					categories.add(s.category);
		return categories;
	}

	/** Online users other than me, with no block between us. */
	private List<User> others(User me) {
		List<User> list = new ArrayList<User>();
		for (User u : users.values())
			if (u.online && u != me && !blocks.contains(me.id + ":" + u.id) && !blocks.contains(u.id + ":" + me.id))
				list.add(u);
		return list;
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Messages between the two users on the days from daysBack days before lastDay to lastDay. */
	private List<Message> chatBetween(String user, String friend, String lastDay, String daysBack) {
		List<Message> list = new ArrayList<Message>();
		String firstDay = addDays(lastDay, -Integer.parseInt(daysBack));
		for (Message m : messages) {
			String day = utc("yyyy-MM-dd", m.createdAt);
			boolean between = (m.sender.equals(user) && m.receiver.equals(friend))
					|| (m.sender.equals(friend) && m.receiver.equals(user));
			if (between && day.compareTo(firstDay) >= 0 && day.compareTo(lastDay) <= 0)
				list.add(m);
		}
		return list;
	}

	/** A date range is one day (yyyy-MM-dd) or a number of days from today on. */
	private static boolean inRange(String date, String range) {
		if (range.contains("-"))
			return date.equals(range);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		return date.compareTo(today) >= 0 && date.compareTo(addDays(today, Integer.parseInt(range))) <= 0;
	}

	private static String addDays(String day, int days) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Calendar c = Calendar.getInstance();
			c.setTime(format.parse(day));
			c.add(Calendar.DAY_OF_MONTH, days);
			return format.format(c.getTime());
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(day);
		}
	}

	private Invite inviteOf(String eventId, String inviteeId) {
		for (Invite invite : invites.values())
			if (invite.eventId.equals(eventId) && invite.inviteeId.equals(inviteeId))
				return invite;
		return null;
	}

	private Map<String, Object> eventData(Event e, String id) {
		User owner = users.get(e.userId);
		return map("id", id, "user_id", e.userId, "first_name", owner.firstName, "last_name", owner.lastName,
				"subject", e.subject, "description", e.description, "location", e.location, "date", e.date,
				"start_time", e.startTime, "end_time", e.endTime);
	}

	private static String join(List<String> paths) {
		StringBuilder sb = new StringBuilder();
		for (String path : paths)
			sb.append(sb.length() == 0 ? "" : ",").append(path);
		return sb.toString();
	}

	private static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	private static String utc(String pattern, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
