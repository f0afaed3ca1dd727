/*
 * Stand-in for the Simple Facebook library's Profile (not rebuilt here): the signed-in account's
 * properties that were asked for.
 */
package com.sromku.simple.fb.entities;

import com.facebook.FacebookHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Copies the account's id, name, email and gender only where asked for, so a getter for an unasked
 * property answers null.
 */
public class Profile {
	private final Map<String, String> values = new HashMap<String, String>();

	public Profile(Properties properties, FacebookHolder.Account account) {
		put(properties, "id", account.id);
		put(properties, "name", account.name);
		put(properties, "email", account.email);
		put(properties, "gender", account.gender);
	}

	private void put(Properties properties, String property, String value) {
		if (properties.names.contains(property)) {
			values.put(property, value);
		}
	}

	public String getId() {
		return values.get("id");
	}

	public String getName() {
		return values.get("name");
	}

	public String getEmail() {
		return values.get("email");
	}

	public String getGender() {
		return values.get("gender");
	}

	/** The properties asked for. */
	public static class Properties {
		private final Set<String> names;

		private Properties(Set<String> names) {
			this.names = names;
		}

		public static class Builder {
			private final Set<String> names = new HashSet<String>();

			public Builder add(String property) {
				names.add(property);
				return this;
			}

			public Properties build() {
				return new Properties(names);
			}
		}
	}
}
