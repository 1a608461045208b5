package com.philips.caregiver.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test-only stand-in for the device's contacts provider (the host's part): register it under
 * ContactsContract.AUTHORITY. It keeps the rows inserted under each URI and answers queries on
 * that URI with the asked columns, sorted by the sort column.
 */
public class ContactsStandIn extends ContentProvider {
	private final Map<Uri, List<ContentValues>> tables = new HashMap<Uri, List<ContentValues>>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		if (!tables.containsKey(uri)) tables.put(uri, new ArrayList<ContentValues>());
		tables.get(uri).add(new ContentValues(values));
		return Uri.withAppendedPath(uri, Integer.toString(tables.get(uri).size()));
	}

	/**
	 * Selection is ignored and sortOrder is taken as one column compared as text, unlike the real
	 * contacts provider, which filters rows and takes an SQL ORDER BY.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			final String sortOrder) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		if (tables.containsKey(uri)) rows.addAll(tables.get(uri));
		if (sortOrder != null) {
			Collections.sort(rows, new Comparator<ContentValues>() {
				public int compare(ContentValues a, ContentValues b) {
					return String.valueOf(a.getAsString(sortOrder)).compareTo(String.valueOf(b.getAsString(sortOrder)));
				}
			});
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = projection[i].equals(BaseColumns._ID) ? tables.get(uri).indexOf(row) + 1 : row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Deletes nothing, unlike the real provider.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
