/*
 * Splits a resource id of the form prefix:number:path and classifies a part by typeOf: a letter s,
 * d, a or l followed only by digits. For "s12:5:a3" the prefix is "s12", number 5, path "a3" and
 * type 'a'. With fewer than two colons the whole id becomes the prefix, typed by itself, so "s1:2"
 * gets ' ' because ':' is not a digit.
 */
package com.braririx.droidviewer.util;

public final class ParsedResourceId {
	public final String prefix;
	public final String path;
	public final int number;
	public final char type;

	public ParsedResourceId(String id) {
		char type = 0;
		String prefix;
		String path;
		int number;

		if (id == null || id.isEmpty()) {
			prefix = null;
			path = null;
			number = -1;
			type = ' ';
		} else {
			int start = id.indexOf(':');
			if (start == -1) {
				prefix = id;
				type = ParsedResourceId.typeOf(id);
				path = null;
				number = -1;
			} else {
				int endstart = id.indexOf(':', start + 1);
				if (endstart == -1) {
					prefix = id;
					type = ParsedResourceId.typeOf(id);
					path = null;
					number = -1;
				} else {
					prefix = id.substring(0, start);
					if (endstart > (start + 1)) {
						number = TextUtils.parseInt(id.substring(start + 1,
								endstart));
					} else {
						number = -1;
					}
					// The pre-increment moves past the second colon; an id that ends there gets an
					// empty path rather than null.
					if (++endstart < id.length()) {
						path = id.substring(endstart);
						type = ParsedResourceId.typeOf(path);
					} else {
						path = "";
						type = ' ';
					}
				}
			}
		}
		this.prefix = prefix;
		this.path = path;
		this.number = number;
		this.type = type;
	}

	public final boolean isLocal() {
		return (this.prefix != null) && (this.path != null)
				&& typeOf(this.prefix) == 'l';
	}

	private static char typeOf(String url) {
		char type = ' ';
		// Callers pass only non-empty strings here; a lone letter such as "s" qualifies because
		// the digit loop never runs.
		char prefix = url.charAt(0);
		if (prefix == 's' || prefix == 'd' || prefix == 'a' || prefix == 'l') {
			for (int i = 1, length = url.length(); i < length; ++i) {
				char c = url.charAt(i);
				if (c > '9' || c < '0') {
					return type;
				}
			}
			type = prefix;
		}
		return type;
	}

	@Override
	public final String toString() {
		if (this.path == null) {
			return TextUtils.toSafeString(this.prefix);
		}
		return String.format("%s:%d:%s", this.prefix, this.number,
				TextUtils.toSafeString(this.path));
	}
}
