/*
 * Stores HTTP headers as name to value lists with case-insensitive lookup. Two maps are kept: one
 * keyed by the name as first given, used for size and name listing, and one keyed by the
 * upper-cased name, used for every lookup. For a header added through addHeader both maps point at
 * the same List object, so appending through the upper-case entry also updates the original-case
 * entry. Null or empty names are ignored and null values are stored as empty strings.
 */
package net.rim.firefly.http;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpHeaderList
{
	/**
	 * Keyed by the name as first added; a later addHeader with different case appends to this same
	 * list without adding a key.
	 */
	private final Map<String, List<String>> _headers = new HashMap<String, List<String>>();
	private final Map<String, List<String>> _upperCaseHeaders = new HashMap<String, List<String>>();

	public int size()
	{
		return _headers == null ? 0 : _headers.size();
	}

	public Set<String> getHeaderNames()
	{
		return Collections.unmodifiableSet(_headers.keySet());
	}

	public String getHeader(String headerName)
	{
		// Upper-casing makes lookups case-insensitive, e.g. "content-length" finds
		// "Content-Length".
		final String uHeaderName = headerName == null ? null : headerName.toUpperCase();
		String headerValue = null;
		if (uHeaderName != null)
		{
			final List<String> headerValues = _upperCaseHeaders.get(uHeaderName);
			if (headerValues != null && headerValues.size() != 0)
			{
				// Return just the first header.
				headerValue = headerValues.get(0);
			}
		}
		return headerValue;
	}

	/**
	 * Never returns null: a missing header gives an empty read-only list.
	 */
	public List<String> getHeaders(String headerName)
	{
		final String uHeaderName = headerName == null ? null : headerName.toUpperCase();
		List<String> headerValues = null;
		if (uHeaderName != null)
		{
			headerValues = _upperCaseHeaders.get(uHeaderName);
		}
		if (headerValues == null)
		{
			headerValues = new LinkedList<String>();
		}
		return Collections.unmodifiableList(headerValues);
	}

	public boolean containsHeader(String headerName)
	{
		final String uHeaderName = headerName == null ? null : headerName.toUpperCase();
		boolean containsHeader = false;
		if (uHeaderName != null)
		{
			containsHeader = _upperCaseHeaders.containsKey(uHeaderName);
		}
		return containsHeader;
	}

	public void addHeader(String headerName, String headerValue)
	{
		if (headerName != null && headerName.length() > 0)
		{
			List<String> headerValues = _upperCaseHeaders.get(headerName.toUpperCase());
			if (headerValues == null)
			{
				headerValues = new LinkedList<String>();
				_upperCaseHeaders.put(headerName.toUpperCase(), headerValues);
				_headers.put(headerName, headerValues);
			}
			// Null headers values are allowed.
			headerValues.add(headerValue == null ? "" : headerValue);
		}
	}

	public void setHeader(String headerName, String headerValue)
	{
		if (headerName != null && headerName.length() > 0)
		{
			// Replaces all earlier values with a one-element list in both maps, dropping the name
			// as first given when its letter case differs. The scan is skipped when the name is
			// stored as given, as it is for Content-Length on every appended body byte.
			if (!_headers.containsKey(headerName))
			{
				_headers.keySet().removeIf(name -> name.equalsIgnoreCase(headerName));
			}
			final List<String> headerValues = new LinkedList<String>();
			_upperCaseHeaders.put(headerName.toUpperCase(), headerValues);
			_headers.put(headerName, headerValues);

			// Null headers values are allowed.
			headerValues.add(headerValue == null ? "" : headerValue);
		}
	}

	public void addHeaders(HttpHeaderList headers)
	{
		if (headers != null)
		{
			// Same-named entries here are replaced, in any letter case, and list objects are shared
			// with the source, so later adds on either list show in both.
			for (String headerName : headers._headers.keySet())
			{
				_headers.keySet().removeIf(name -> name.equalsIgnoreCase(headerName));
			}
			_upperCaseHeaders.putAll(headers._upperCaseHeaders);
			_headers.putAll(headers._headers);
		}
	}
}
