package com.philips.caregiver.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Test-only stand-in for the app's REST API server; it is NOT the real server. It binds
 * 127.0.0.1 on a free port and keeps members, communities, memberships, e-mail invitations,
 * tasks, volunteer requests and notification settings in memory. Its JSON answers follow the
 * shapes and key order that Parser reads. Credentials come in the X-Auth-Token and
 * X-Auth-Secret headers, POST bodies are form encoded, and a refusal is a 4xx status.
 */
public class ApiServer {
	private static final String[] SETTINGS = {"notification:volunteer_request", "notification:unclaimed",
			"notification:claim_deleted", "notification:volunteer_me", "notification:volunteer_other",
			"notification:new_unclaimed"};
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private static class Member {
		int id;
		String name, email, password, temporary;
		boolean usedTemporary;
		final Map<String, Integer> settings = new LinkedHashMap<String, Integer>();
	}

	private static class Community {
		int id;
		String name, description;
	}

	private static class Task {
		int id, communityId, claimedBy, createdBy, modifiedBy;
		String title, description, location, startDate, startTime, endTime, claimedOn, createdOn, modifiedOn;
		boolean completed;
	}

	private static class Request {
		int id, taskId, communityId, memberId, requestedBy;
		String requestedOn;
	}

	private static class Session {
		int member;
		String token, secret;
	}

	/** A refusal: answered with its status and a small error object. */
	private static class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, Member> members = new TreeMap<Integer, Member>();
	private final Map<Integer, Community> communities = new TreeMap<Integer, Community>();
	// community id -> (member id -> type L, M, I or T)
	private final Map<Integer, Map<Integer, String>> memberships = new HashMap<Integer, Map<Integer, String>>();
	// community id -> e-mail addresses invited that have no account yet
	private final Map<Integer, Set<String>> invitations = new HashMap<Integer, Set<String>>();
	private final Map<Integer, Task> tasks = new TreeMap<Integer, Task>();
	private final Map<Integer, Request> requests = new TreeMap<Integer, Request>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private int nextMember = 1, nextCommunity = 1, nextTask = 1, nextRequest = 1;

	private ApiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
	}

	public static ApiServer start() throws IOException {
		ApiServer api = new ApiServer();
		api.server.start();
		return api;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
	}

	// ---- transport ----

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Object answer;
		try {
			String method = exchange.getRequestMethod();
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			List<String> path = new ArrayList<String>();
			for (String part : exchange.getRequestURI().getPath().split("/")) {
				if (part.length() != 0) path.add(part);
			}
			String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
			String secret = exchange.getRequestHeaders().getFirst("X-Auth-Secret");
			synchronized (this) {
				answer = route(method, path, form, token, secret);
			}
		} catch (Refusal e) {
			status = e.status;
			answer = obj("status", "error", "message", e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			answer = obj("status", "error", "message", String.valueOf(e));
		}
		byte[] body = json(new StringBuilder(), answer).toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return form;
	}

	private Object route(String method, List<String> p, Map<String, String> f, String token, String secret) {
		boolean post = method.equals("POST");
		if (!post && !method.equals("GET")) throw new Refusal(405, "method not allowed");
		String first = p.isEmpty() ? "" : p.get(0);
		if (p.size() == 2 && first.equals("member")) {
			if (p.get(1).equals("login")) return login(need(post, f));
			if (p.get(1).equals("new")) return signup(need(post, f));
			if (p.get(1).equals("reset_password")) return resetPassword(need(post, f));
		}
		Session s = session(token, secret);
		Member me = members.get(s.member);
		if (p.size() == 2 && first.equals("member")) {
			switch (p.get(1)) {
			case "me":
				return post ? editMe(s, f) : memberAnswer(me, s);
			case "logout":
				sessions.remove(s.token);
				return ok();
			case "settings":
				need(post, f);
				for (String key : SETTINGS) {
					String value = f.get(key);
					if (value != null) me.settings.put(key, value.trim().equals("1") || value.trim().equals("true") ? 1 : 0);
				}
				return ok();
			}
		} else if (first.equals("community") && p.size() == 2 && p.get(1).equals("new")) {
			need(post, f);
			if (empty(f.get("name"))) throw new Refusal(400, "name required");
			int id = addCommunity(f.get("name"), f.get("description"), me.id);
			return communityAnswer(communities.get(id));
		} else if (first.equals("community") && p.size() >= 2 && p.size() <= 3) {
			Community c = communities.get(number(p.get(1), 404));
			if (c == null) throw new Refusal(404, "no such community");
			String type = memberType(c.id, me.id);
			if (p.size() == 2 && !post) {
				if (type == null) throw new Refusal(403, "not in this community");
				return communityAnswer(c);
			}
			String what = p.size() == 2 ? "" : p.get(2);
			if (what.equals("tasks") && !post) {
				active(type);
				List<Object> list = new ArrayList<Object>();
				for (Task t : tasks.values()) {
					if (t.communityId == c.id) list.add(taskAnswer(t));
				}
				return list;
			}
			need(post, f);
			if (what.equals("membership")) return membership(c, me, type, f);
			if (!"L".equals(type)) throw new Refusal(403, "leaders only");
			if (what.equals("")) {
				if (empty(f.get("name"))) throw new Refusal(400, "name required");
				c.name = f.get("name");
				if (f.containsKey("description")) c.description = f.get("description");
				return communityAnswer(c);
			}
			if (what.equals("delete")) {
				deleteCommunity(c.id);
				return ok();
			}
		} else if (first.equals("task") && p.size() == 2 && p.get(1).equals("new")) {
			need(post, f);
			Community c = communities.get(number(f.get("community_id"), 400));
			if (c == null) throw new Refusal(404, "no such community");
			active(memberType(c.id, me.id));
			if (empty(f.get("title"))) throw new Refusal(400, "title required");
			int claim = claimer(f.get("claimed_by"), me);
			Task t = tasks.get(addTask(c.id, me.id, f.get("title"), f.get("start_date"), f.get("start_time"),
					f.get("end_time"), claim));
			t.description = f.get("description");
			t.location = f.get("location");
			return taskAnswer(t);
		} else if (first.equals("task") && p.size() >= 2 && p.size() <= 3) {
			need(post, f);
			Task t = tasks.get(number(p.get(1), 404));
			if (t == null) throw new Refusal(404, "no such task");
			String what = p.size() == 2 ? "" : p.get(2);
			if (what.equals("unsuggest")) {
				if (!removeRequests(r -> r.taskId == t.id && r.memberId == me.id)) throw new Refusal(404, "no request");
				return ok();
			}
			active(memberType(t.communityId, me.id));
			switch (what) {
			case "":
				return editTask(t, me, f);
			case "delete":
				tasks.remove(t.id);
				removeRequests(r -> r.taskId == t.id);
				return ok();
			case "suggest_members":
				for (String part : String.valueOf(f.get("member_ids")).split(",")) {
					int id;
					try {
						id = Integer.parseInt(part.trim());
					} catch (NumberFormatException e) {
						continue;
					}
					String type = memberType(t.communityId, id);
					if (id != me.id && ("L".equals(type) || "M".equals(type)) && !hasRequest(t.id, id)) {
						suggest(t.id, id, me.id);
					}
				}
				return ok();
			}
		}
		throw new Refusal(404, "unknown path");
	}

	private static Map<String, String> need(boolean post, Map<String, String> f) {
		if (!post) throw new Refusal(405, "POST expected");
		return f;
	}

	private static boolean empty(String text) {
		return text == null || text.length() == 0;
	}

	private static int number(String text, int status) {
		try {
			return Integer.parseInt(text == null ? "" : text.trim());
		} catch (NumberFormatException e) {
			throw new Refusal(status, "not a number: " + text);
		}
	}

	private static void active(String type) {
		if (!"L".equals(type) && !"M".equals(type)) throw new Refusal(403, "members only");
	}

	private Session session(String token, String secret) {
		Session s = token == null ? null : sessions.get(token);
		if (s == null || !s.secret.equals(secret) || !members.containsKey(s.member)) {
			throw new Refusal(401, "not logged in");
		}
		return s;
	}

	private Session newSession(Member m) {
		Session s = new Session();
		s.member = m.id;
		s.token = hex(16);
		s.secret = hex(16);
		sessions.put(s.token, s);
		return s;
	}

	private String hex(int bytes) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < bytes; i++) text.append(String.format("%02x", random.nextInt(256)));
		return text.toString();
	}

	private static String now() {
		return LocalDateTime.now().format(DATE);
	}

	private static Map<String, Object> ok() {
		return obj("status", "ok");
	}

	// ---- members ----

	private Member byEmail(String email) {
		if (email == null) return null;
		for (Member m : members.values()) {
			if (m.email.equalsIgnoreCase(email.trim())) return m;
		}
		return null;
	}

	private Object login(Map<String, String> f) {
		Member m = byEmail(f.get("email"));
		String password = f.get("password");
		if (m == null || password == null) throw new Refusal(401, "wrong e-mail or password");
		if (password.equals(m.temporary)) {
			m.usedTemporary = true;
		} else if (!password.equals(m.password)) {
			throw new Refusal(401, "wrong e-mail or password");
		}
		return memberAnswer(m, newSession(m));
	}

	private Object signup(Map<String, String> f) {
		if (empty(f.get("email"))) throw new Refusal(400, "e-mail required");
		if (byEmail(f.get("email")) != null) throw new Refusal(409, "e-mail taken");
		Member m = members.get(addMember(f.get("name"), f.get("email"), f.get("password")));
		return memberAnswer(m, newSession(m));
	}

	private Object resetPassword(Map<String, String> f) {
		Member m = byEmail(f.get("email"));
		if (m == null) throw new Refusal(404, "unknown e-mail");
		m.temporary = hex(4);
		System.out.println("[ApiServer mail] To: " + m.email + " - Your temporary password is " + m.temporary);
		return ok();
	}

	private Object editMe(Session s, Map<String, String> f) {
		Member me = members.get(s.member);
		String email = f.get("email");
		if (email != null) {
			if (empty(email)) throw new Refusal(400, "e-mail required");
			Member other = byEmail(email);
			if (other != null && other != me) throw new Refusal(409, "e-mail taken");
			me.email = email.trim();
		}
		if (f.get("name") != null) me.name = f.get("name");
		if (!empty(f.get("password"))) {
			me.password = f.get("password");
			me.temporary = null;
			me.usedTemporary = false;
		}
		return memberAnswer(me, s);
	}

	// ---- communities and memberships ----

	private Object membership(Community c, Member me, String type, Map<String, String> f) {
		String action = String.valueOf(f.get("action"));
		switch (action) {
		case "invite": {
			active(type);
			String email = f.get("email");
			if (empty(email)) throw new Refusal(400, "e-mail required");
			Member m = byEmail(email);
			if (m != null) {
				if (memberType(c.id, m.id) != null) throw new Refusal(409, "already in the community");
				setMemberType(c.id, m.id, "I");
			} else if (!invitations.computeIfAbsent(c.id, k -> new LinkedHashSet<String>()).add(email.trim().toLowerCase())) {
				throw new Refusal(409, "already invited");
			}
			return ok();
		}
		case "accept":
		case "decline":
			if (!"I".equals(type)) throw new Refusal(403, "not invited");
			setMemberType(c.id, me.id, action.equals("accept") ? "M" : null);
			return ok();
		case "ascend":
		case "stay":
			if (!"T".equals(type)) throw new Refusal(403, "not asked to lead");
			setMemberType(c.id, me.id, action.equals("ascend") ? "L" : "M");
			return ok();
		case "leave":
			if (type == null || type.equals("L")) throw new Refusal(403, "a leader can't leave");
			drop(c.id, me.id);
			return ok();
		case "promote":
		case "remove": {
			if (!"L".equals(type)) throw new Refusal(403, "leaders only");
			int target = number(f.get("member_id"), 400);
			String targetType = memberType(c.id, target);
			if (targetType == null) throw new Refusal(404, "not in the community");
			if (action.equals("promote")) {
				if (!targetType.equals("M")) throw new Refusal(403, "only a member can be promoted");
				setMemberType(c.id, target, "T");
			} else {
				if (target == me.id) throw new Refusal(403, "can't remove yourself");
				drop(c.id, target);
			}
			return ok();
		}
		case "uninvite": {
			if (!"L".equals(type)) throw new Refusal(403, "leaders only");
			String email = String.valueOf(f.get("email")).trim();
			Member m = byEmail(email);
			if (m != null && "I".equals(memberType(c.id, m.id))) {
				setMemberType(c.id, m.id, null);
			} else if (!invitations.getOrDefault(c.id, new LinkedHashSet<String>()).remove(email.toLowerCase())) {
				throw new Refusal(404, "no such invitation");
			}
			return ok();
		}
		default:
			throw new Refusal(400, "unknown action " + action);
		}
	}

	/** Removes a member from a community, releasing their claims and requests there. */
	private void drop(int communityId, int memberId) {
		setMemberType(communityId, memberId, null);
		for (Task t : tasks.values()) {
			if (t.communityId == communityId && t.claimedBy == memberId) {
				t.claimedBy = 0;
				t.claimedOn = null;
			}
		}
		removeRequests(r -> r.communityId == communityId && (r.memberId == memberId || r.requestedBy == memberId));
	}

	private void deleteCommunity(int id) {
		communities.remove(id);
		memberships.remove(id);
		invitations.remove(id);
		tasks.values().removeIf(t -> t.communityId == id);
		removeRequests(r -> r.communityId == id);
	}

	// ---- tasks ----

	/** The member id a claimed_by field names: 0 for none, else it must be the caller. */
	private static int claimer(String claimedBy, Member me) {
		if (empty(claimedBy)) return 0;
		int id = number(claimedBy, 400);
		if (id != 0 && id != me.id) throw new Refusal(403, "can only claim for yourself");
		return id;
	}

	private Object editTask(Task t, Member me, Map<String, String> f) {
		if (f.containsKey("title")) {
			if (empty(f.get("title"))) throw new Refusal(400, "title required");
			t.title = f.get("title");
		}
		if (f.containsKey("description")) t.description = f.get("description");
		if (f.containsKey("location")) t.location = f.get("location");
		if (f.containsKey("start_date")) t.startDate = f.get("start_date");
		if (f.containsKey("start_time")) t.startTime = f.get("start_time");
		if (f.containsKey("end_time")) t.endTime = f.get("end_time");
		if (f.containsKey("claimed_by")) {
			int claim = claimer(f.get("claimed_by"), me);
			if (claim == 0) {
				t.claimedBy = 0;
				t.claimedOn = null;
			} else {
				if (t.claimedBy != claim) t.claimedOn = now();
				t.claimedBy = claim;
				removeRequests(r -> r.taskId == t.id && r.memberId == me.id);
			}
		}
		if (f.containsKey("is_completed")) {
			String done = f.get("is_completed").trim();
			if (!done.equals("0") && !done.equals("1")) throw new Refusal(400, "is_completed must be 0 or 1");
			t.completed = done.equals("1");
		}
		t.modifiedBy = me.id;
		t.modifiedOn = now();
		return taskAnswer(t);
	}

	private interface RequestTest {
		boolean matches(Request r);
	}

	private boolean removeRequests(RequestTest test) {
		boolean removed = false;
		for (Iterator<Request> it = requests.values().iterator(); it.hasNext();) {
			if (test.matches(it.next())) {
				it.remove();
				removed = true;
			}
		}
		return removed;
	}

	// ---- JSON answers ----

	private Object memberAnswer(Member m, Session s) {
		List<Object> list = new ArrayList<Object>();
		for (Community c : communities.values()) {
			String type = memberType(c.id, m.id);
			if (type != null) {
				list.add(obj("description", c.description, "id", c.id, "name", c.name, "display_name", c.name,
						"member_type", type));
			}
		}
		List<Object> asked = new ArrayList<Object>();
		for (Request r : requests.values()) {
			if (r.memberId == m.id) asked.add(requestAnswer(r));
		}
		Map<String, Object> settings = new LinkedHashMap<String, Object>(m.settings);
		return obj("email", m.email, "id", m.id, "name", m.name, "communities", list, "volunteer_requests", asked,
				"used_temporary_password", m.usedTemporary ? 1 : 0, "settings", settings, "token", s.token,
				"secret", s.secret);
	}

	private Object communityAnswer(Community c) {
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<Integer, String> e : new TreeMap<Integer, String>(memberships.getOrDefault(c.id,
				new HashMap<Integer, String>())).entrySet()) {
			Member m = members.get(e.getKey());
			if (m != null) {
				list.add(obj("email", m.email, "id", m.id, "name", m.name, "display_name", m.name,
						"member_type", e.getValue()));
			}
		}
		return obj("description", c.description, "id", c.id, "name", c.name, "members", list);
	}

	private Object requestAnswer(Request r) {
		return obj("community_id", r.communityId, "id", r.id, "member_id", r.memberId, "requested_by", r.requestedBy,
				"requested_on", r.requestedOn, "task_id", r.taskId, "member_suggested", person(r.memberId),
				"member_requested", person(r.requestedBy));
	}

	private Object person(int id) {
		Member m = members.get(id);
		return obj("id", id, "name", m == null ? null : m.name, "email", m == null ? null : m.email);
	}

	private Object taskMember(Task t, int id) {
		Member m = members.get(id);
		String type = memberType(t.communityId, id);
		return obj("email", m.email, "id", m.id, "name", m.name, "display_name", m.name,
				"member_type", type == null ? "M" : type);
	}

	private Object taskAnswer(Task t) {
		Community c = communities.get(t.communityId);
		Map<String, Object> o = obj("claimed_by", t.claimedBy == 0 ? null : t.claimedBy, "claimed_on", t.claimedOn,
				"community_id", t.communityId, "created_by", t.createdBy, "created_on", t.createdOn,
				"description", t.description, "end_time", t.endTime, "id", t.id, "is_completed", t.completed ? 1 : 0,
				"location", t.location, "modified_by", t.modifiedBy, "modified_on", t.modifiedOn,
				"start_date", t.startDate, "start_time", t.startTime, "title", t.title,
				"community", obj("description", c.description, "id", c.id, "name", c.name));
		if (t.claimedBy != 0 && members.containsKey(t.claimedBy)) o.put("member_claimed", taskMember(t, t.claimedBy));
		if (members.containsKey(t.createdBy)) o.put("member_created", taskMember(t, t.createdBy));
		List<Object> list = new ArrayList<Object>();
		for (Request r : requests.values()) {
			if (r.taskId == t.id) list.add(requestAnswer(r));
		}
		o.put("volunteer_requests", list);
		return o;
	}

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	private static StringBuilder json(StringBuilder out, Object value) {
		if (value == null || value instanceof Number || value instanceof Boolean) {
			out.append(value);
		} else if (value instanceof Map) {
			out.append('{');
			String comma = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				json(out.append(comma), String.valueOf(e.getKey())).append(':');
				json(out, e.getValue());
				comma = ",";
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			String comma = "";
			for (Object item : (List<?>) value) {
				json(out.append(comma), item);
				comma = ",";
			}
			out.append(']');
		} else {
			out.append('"');
			for (char ch : value.toString().toCharArray()) {
				switch (ch) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
					else out.append(ch);
				}
			}
			out.append('"');
		}
		return out;
	}

	// ---- helpers for tests to seed and inspect the store ----

	/** Adds a member; pending e-mail invitations to that address become invitations (I). */
	public synchronized int addMember(String name, String email, String password) {
		if (email == null || byEmail(email) != null) throw new IllegalArgumentException("e-mail taken: " + email);
		Member m = new Member();
		m.id = nextMember++;
		m.name = name;
		m.email = email.trim();
		m.password = password;
		for (String key : SETTINGS) m.settings.put(key, 1);
		members.put(m.id, m);
		for (Map.Entry<Integer, Set<String>> e : invitations.entrySet()) {
			if (e.getValue().remove(m.email.toLowerCase()) && communities.containsKey(e.getKey())) {
				setMemberType(e.getKey(), m.id, "I");
			}
		}
		return m.id;
	}

	/** Adds a community led by leaderId (0: no leader). */
	public synchronized int addCommunity(String name, String description, int leaderId) {
		Community c = new Community();
		c.id = nextCommunity++;
		c.name = name;
		c.description = description;
		communities.put(c.id, c);
		if (leaderId != 0) setMemberType(c.id, leaderId, "L");
		return c.id;
	}

	/** Adds or changes a membership; a null type removes it. */
	public synchronized void setMemberType(int communityId, int memberId, String type) {
		Map<Integer, String> map = memberships.computeIfAbsent(communityId, k -> new HashMap<Integer, String>());
		if (type == null) map.remove(memberId);
		else map.put(memberId, type);
	}

	public synchronized String memberType(int communityId, int memberId) {
		Map<Integer, String> map = memberships.get(communityId);
		return map == null ? null : map.get(memberId);
	}

	public synchronized boolean pendingInvitation(int communityId, String email) {
		Set<String> set = invitations.get(communityId);
		return set != null && email != null && set.contains(email.trim().toLowerCase());
	}

	public synchronized boolean communityExists(int id) {
		return communities.containsKey(id);
	}

	public synchronized String communityName(int id) {
		Community c = communities.get(id);
		return c == null ? null : c.name;
	}

	/** Adds a task with no description or location; claimedBy 0 leaves it unclaimed. */
	public synchronized int addTask(int communityId, int creatorId, String title, String startDate, String startTime,
			String endTime, int claimedBy) {
		Task t = new Task();
		t.id = nextTask++;
		t.communityId = communityId;
		t.title = title;
		t.startDate = startDate;
		t.startTime = startTime;
		t.endTime = endTime;
		t.claimedBy = claimedBy;
		t.createdBy = t.modifiedBy = creatorId;
		t.createdOn = t.modifiedOn = now();
		if (claimedBy != 0) t.claimedOn = t.createdOn;
		tasks.put(t.id, t);
		return t.id;
	}

	/** Records that requestedBy asked memberId to volunteer for the task. */
	public synchronized void suggest(int taskId, int memberId, int requestedBy) {
		Request r = new Request();
		r.id = nextRequest++;
		r.taskId = taskId;
		r.communityId = tasks.get(taskId).communityId;
		r.memberId = memberId;
		r.requestedBy = requestedBy;
		r.requestedOn = now();
		requests.put(r.id, r);
	}

	public synchronized boolean hasRequest(int taskId, int memberId) {
		for (Request r : requests.values()) {
			if (r.taskId == taskId && r.memberId == memberId) return true;
		}
		return false;
	}

	/** The task's fields as text (claimed_by "0" when none, is_completed "0"/"1"), or null when deleted. */
	public synchronized Map<String, String> task(int taskId) {
		Task t = tasks.get(taskId);
		if (t == null) return null;
		Map<String, String> map = new LinkedHashMap<String, String>();
		List<Object> fields = Arrays.asList("id", t.id, "community_id", t.communityId, "title", t.title,
				"description", t.description, "location", t.location, "start_date", t.startDate,
				"start_time", t.startTime, "end_time", t.endTime, "claimed_by", t.claimedBy,
				"is_completed", t.completed ? 1 : 0, "created_by", t.createdBy, "modified_by", t.modifiedBy);
		for (int i = 0; i < fields.size(); i += 2) {
			Object value = fields.get(i + 1);
			map.put((String) fields.get(i), value == null ? null : value.toString());
		}
		return map;
	}

	public synchronized String memberName(int id) {
		Member m = members.get(id);
		return m == null ? null : m.name;
	}

	/** The temporary password last issued by reset_password, or null. */
	public synchronized String temporaryPassword(String email) {
		Member m = byEmail(email);
		return m == null ? null : m.temporary;
	}

	/** A notification setting (0/1) of a member, or -1 if the member or key is unknown. */
	public synchronized int setting(int memberId, String key) {
		Member m = members.get(memberId);
		Integer value = m == null ? null : m.settings.get(key);
		return value == null ? -1 : value;
	}

	public synchronized boolean tokenLive(String token) {
		return token != null && sessions.containsKey(token);
	}
}
