/*
 * Part of the stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the one place
 * where a caller (a test or the example) hands in the signed-in Facebook account and the Graph's
 * objects (pages with their fan count, the account's invitable friends, its granted and declined
 * permissions). Session, Request and SimpleFacebook answer from it; it keeps what was published
 * and liked.
 */
package com.facebook;

import com.sromku.simple.fb.entities.Feed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class FacebookHolder {
	private static Account account;
	private static final Map<String, Integer> pages = new LinkedHashMap<String, Integer>();
	private static final JSONArray friends = new JSONArray();
	private static final Set<String> granted = new LinkedHashSet<String>();
	private static final Set<String> declined = new LinkedHashSet<String>();
	/** "account id/object id" of each like. */
	private static final Set<String> liked = new HashSet<String>();
	private static final List<Feed> posts = new ArrayList<Feed>();

	/** The account that signs in: login succeeds only once one is handed in. */
	public static class Account {
		public final String id;
		public final String name;
		public final String email;
		public final String gender;
		private String token;

		Account(String id, String name, String email, String gender, String token) {
			this.id = id;
			this.name = name;
			this.email = email;
			this.gender = gender;
			this.token = token;
		}

		public synchronized String getToken() {
			return token;
		}
	}

	/** Hands in the account that signs in, with its access token. */
	public static synchronized void signIn(String id, String name, String email, String gender, String token) {
		account = new Account(id, name, email, gender, token);
	}

	/** The signed-in account, or null. */
	public static synchronized Account account() {
		return account;
	}

	/** A page of the Graph with its fan count. */
	public static synchronized void addPage(String pageId, int fanCount) {
		pages.put(pageId, fanCount);
	}

	/** A friend of the account whom it may invite. */
	public static synchronized void addInvitableFriend(String id, String name, String pictureUrl) {
		try {
			friends.put(new JSONObject().put("id", id).put("name", name)
					.put("picture", new JSONObject().put("data", new JSONObject().put("url", pictureUrl))));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Permissions the account granted to the app. */
	public static synchronized void grant(List<String> permissions) {
		granted.addAll(permissions);
		declined.removeAll(permissions);
	}

	/** Permissions the account declined. */
	public static synchronized void decline(List<String> permissions) {
		declined.addAll(permissions);
		granted.removeAll(permissions);
	}

	public static synchronized List<String> granted() {
		return new ArrayList<String>(granted);
	}

	/**
	 * The account likes the object; a known page's fan count goes up by one the first time.
	 * False when no account is signed in or it liked the object already.
	 */
	public static synchronized boolean like(String objectId) {
		if (account == null || !liked.add(account.id + "/" + objectId)) {
			return false;
		}
		if (pages.containsKey(objectId)) {
			pages.put(objectId, pages.get(objectId) + 1);
		}
		return true;
	}

	/** Keeps a feed the account published and gives its post id; null when no account is signed in. */
	public static synchronized String post(Feed feed) {
		if (account == null) {
			return null;
		}
		posts.add(feed);
		return account.id + "_" + posts.size();
	}

	/** The feeds published, in order. */
	public static synchronized List<Feed> posts() {
		return new ArrayList<Feed>(posts);
	}

	/** Gives the account a new token (as after a permission request) and returns it. */
	static synchronized String renewToken() {
		account.token = UUID.randomUUID().toString();
		return account.token;
	}

	/** Forgets the account, the Graph's objects and what was kept, and drops the active session. */
	public static synchronized void reset() {
		account = null;
		pages.clear();
		while (friends.length() > 0) {
			friends.remove(0);
		}
		granted.clear();
		declined.clear();
		liked.clear();
		posts.clear();
		Session.setActiveSession(null);
	}

	/** The Graph's answer to a request made with that session. */
	static synchronized Response answer(Session session, String path, String fields, String object, HttpMethod method) {
		if (session == null || !session.isOpened() || account == null || !Objects.equals(account.getToken(), session.getAccessToken())) {
			return Response.error(190, "OAuthException", "Not signed in", "An active access token must be used");
		}
		try {
			String[] parts = path.replaceFirst("^/", "").split("/");
			if (method == HttpMethod.GET && parts.length == 1 && pages.containsKey(parts[0])) {
				JSONObject page = new JSONObject().put("id", parts[0]);
				if (fields == null || fields.contains("fan_count")) {
					page.put("fan_count", pages.get(parts[0]));
				}
				return new Response(page.toString(), null);
			} else if (parts.length == 2 && parts[0].equals(account.id)) {
				if (method == HttpMethod.GET && parts[1].equals("invitable_friends")) {
					return new Response(new JSONObject().put("data", friends).toString(), null);
				} else if (method == HttpMethod.GET && parts[1].equals("permissions")) {
					JSONArray data = new JSONArray();
					for (String p : granted) {
						data.put(new JSONObject().put("permission", p).put("status", "granted"));
					}
					for (String p : declined) {
						data.put(new JSONObject().put("permission", p).put("status", "declined"));
					}
					return new Response(new JSONObject().put("data", data).toString(), null);
				} else if (method == HttpMethod.POST && parts[1].equals("og.likes") && object != null) {
					like(object);
					return new Response(new JSONObject().put("id", account.id + "_" + object).toString(), null);
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return Response.error(803, "GraphMethodException", "Not found", "Unknown object or path: " + method + " " + path);
	}
}
