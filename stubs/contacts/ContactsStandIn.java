/*
 * Stand-in for the phone's contacts app, the provider behind content://com.android.contacts,
 * which Robolectric does not supply. It keeps in memory the contacts that its caller inserts and
 * answers the two queries that MessageDraft makes after the contact picker returns: the contact
 * at the picked URI, and its phone numbers under Phone.CONTENT_URI.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactsStandIn extends ContentProvider {

	/** Contact n is at index n - 1; each holds Phone.DISPLAY_NAME and, if it has one, Phone.NUMBER. */
	private final List<ContentValues> contacts = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Adds a contact and returns its URI under Contacts.CONTENT_URI, as the picker hands it back. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		contacts.add(new ContentValues(values));
		return ContentUris.withAppendedId(Contacts.CONTENT_URI, contacts.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Projection and sort order are ignored, and each cursor has fixed columns. The device's
		// contacts provider returns the columns that were asked for.
		if (uri.equals(Phone.CONTENT_URI)) {
			// The app selects "contact_id = <id>".
			long id = Long.parseLong(selection.substring(selection.indexOf('=') + 1).trim());
			MatrixCursor phones = new MatrixCursor(new String[] {Phone.NUMBER, Phone.DISPLAY_NAME});
			ContentValues contact = find(id);
			if (contact != null && contact.containsKey(Phone.NUMBER))
				phones.addRow(new Object[] {contact.getAsString(Phone.NUMBER), contact.getAsString(Phone.DISPLAY_NAME)});
			return phones;
		}
		long id = ContentUris.parseId(uri);
		MatrixCursor contact = new MatrixCursor(new String[] {Contacts._ID, Contacts.HAS_PHONE_NUMBER});
		if (find(id) != null)
			contact.addRow(new Object[] {id, find(id).containsKey(Phone.NUMBER) ? 1 : 0});
		return contact;
	}

	private ContentValues find(long id) {
		return id >= 1 && id <= contacts.size() ? contacts.get((int) id - 1) : null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Always deletes nothing and returns 0, whereas the device's contacts provider removes the
	 * matching rows and returns their count.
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
