// URL query built from name=value pairs, each URL-encoded, joined with &.
package com.zenvobex.android.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class QueryString {

	private final StringBuilder query = new StringBuilder();

	public QueryString(String name, Object value) {
		add(name, value);
	}

	/**
	 * The "&" separator goes in only after the first pair, and a null value becomes empty. For
	 * example, new QueryString("token", null).add("page", 2) gives "token=&page=2". Returns this
	 * so calls can be chained.
	 */
	public QueryString add(String name, Object value) {
		if (query.length() > 0) query.append('&');
		query.append(encode(name)).append('=').append(encode(value == null ? "" : String.valueOf(value)));
		return this;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return query.toString();
	}
}
