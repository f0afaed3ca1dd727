/*
 * Stand-in for the Simple Facebook library's Feed (not rebuilt here): a post's name, description,
 * link and picture.
 */
package com.sromku.simple.fb.entities;

/**
 * An immutable post built through Builder: unset fields stay null, and build copies the builder's
 * current values.
 */
public class Feed {
	private final String name;
	private final String description;
	private final String link;
	private final String picture;

	private Feed(Builder builder) {
		name = builder.name;
		description = builder.description;
		link = builder.link;
		picture = builder.picture;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public String getPicture() {
		return picture;
	}

	public static class Builder {
		private String name;
		private String description;
		private String link;
		private String picture;

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setLink(String link) {
			this.link = link;
			return this;
		}

		public Builder setPicture(String picture) {
			this.picture = picture;
			return this;
		}

		public Feed build() {
			return new Feed(this);
		}
	}
}
