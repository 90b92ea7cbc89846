/*
 * Maps rows of the media item table to objects and back. The cursor constructor reads all six
 * table columns and keeps each blob twice: as bytes and as a string made by TypeConverter. The
 * static lookups query either the table or the media_item view, which selects every table column,
 * and build one item, a list or a cursor. save writes through a caller-supplied Transaction,
 * inserting when rowId is 0 and updating by _id otherwise. DbCreator builds the table and three
 * views, including one that joins items to audits on library id.
 */
package com.draterio.auditcompanion.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.CloudResource;
import com.draterio.apputils.TypeConverter;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;

import java.util.ArrayList;

public final class MediaItem extends CloudResource implements IDbObject {
	public static final String TABLE_NAME = "media_item_tab";
	public static final String VIEW_NAME = "media_item";
	public static final String COUNT_VIEW_NAME = "media_item_count";
	public static final String VIEW_AUDIT_JOIN = "audit_media_item_join";
	public static final String COL_LIBRARY_ID = "library_id";
	public static final String COL_ITEM_ID = "item_id";
	public static final String COL_COUNT = "mediaitems";
	public static final String COL_THUMBNAIL = "thumbnail";
	public static final String COL_IMAGE = "image";
	public static final String COL_TRY_ME = "try_me";
	/**
	 * Matches the item_id column, not _id, so the lookups and the static image update that use it
	 * select by item id.
	 */
	private static final String WHERE_PK_EQUALS = "item_id = ?";
	private static final String WHERE_LIBRARY = "library_id = ?";
	private static final String DELETE_LIBRARY_WHERE = "library_id = ?";
	private static final String TAG = MediaItem.class.getSimpleName();
	public static final String[] ALL_TABLE_COLUMNS = { "_id",
													   COL_LIBRARY_ID,
													   COL_ITEM_ID,
													   COL_THUMBNAIL,
													   COL_IMAGE,
													   COL_TRY_ME };
	/**
	 * The same array object as ALL_TABLE_COLUMNS, which works because the view selects table.*
	 * unchanged.
	 */
	public static final String[] ALL_VIEW_COLUMNS = ALL_TABLE_COLUMNS;
	public static final String[] ALL_COUNT_VIEW_COLUMNS = { COL_COUNT };
	/**
	 * A subset that leaves out the image and try_me columns.
	 */
	public static final String[] COLUMNS = { "_id",
											 COL_LIBRARY_ID,
											 COL_ITEM_ID,
											 COL_THUMBNAIL };
	/**
	 * 0 means the item has not been inserted yet; save relies on this to choose insert or update.
	 */
	private long rowId;
	private String libraryId;
	private long itemId;
	private byte[] thumbnail;
	/**
	 * The serialized form of the thumbnail; save turns it into bytes only when thumbnail is null.
	 */
	private String thumbnailString;
	private byte[] image;
	private String imageString;
	private boolean tryMe;
	
	/**
	 * Leaves every field at its default, including rowId 0, so a later save inserts a new row.
	 */
	MediaItem() { }
	
	/**
	 * The cursor must be on a row and include all six columns in ALL_TABLE_COLUMNS; try_me reads
	 * as true only when it holds 1, so 0 or any other value gives false.
	 */
	MediaItem(Cursor c) {
		rowId = c.getLong(c.getColumnIndex("_id"));
		libraryId = c.getString(c.getColumnIndex(COL_LIBRARY_ID));
		itemId = c.getLong(c.getColumnIndex(COL_ITEM_ID));
		thumbnail = c.getBlob(c.getColumnIndex(COL_THUMBNAIL));
		thumbnailString = TypeConverter.nativeBinaryToSerial(thumbnail);
		image = c.getBlob(c.getColumnIndex(COL_IMAGE));
		imageString = TypeConverter.nativeBinaryToSerial(image);
		tryMe = c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1;
	}

	public String getLibraryId() {
		return libraryId;
	}

	public long getItemId() {
		return itemId;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public String getThumbnailString() {
		return thumbnailString;
	}

	public byte[] getImage() {
		return image;
	}

	public String getImageString() {
		return imageString;
	}

	/**
	 * Only the byte form changes; thumbnailString keeps its earlier value.
	 */
	public void setThumbnail(byte[] thumb) {
		thumbnail = thumb;
	}

	public void setImage(byte[] img) {
		image = img;
	}

	/**
	 * Takes effect in save only while image is null, because bytes win over the string there.
	 */
	public void setImageString(String imgString) {
		imageString = imgString;
	}

	/**
	 * Writes only the image column, for every row whose item_id equals itemID, without loading the
	 * item; a null string stores NULL.
	 */
	public static void setImageString(Transaction tx, String imageString, long itemID) {
		ContentValues values = new ContentValues(1);
		if (imageString != null) {
			values.put(COL_IMAGE, TypeConverter.serialBinaryToNative(imageString));
		} else {
			values.putNull(COL_IMAGE);
		}
		tx.update(TABLE_NAME, values, WHERE_PK_EQUALS, new String[] { Long.toString(itemID) });
	}
	
	public void save(Transaction tx) throws SQLException {
		ContentValues values = new ContentValues(7);
		values.put(COL_LIBRARY_ID, libraryId);
		values.put(COL_ITEM_ID, itemId);
		// A byte array wins over the serialized string. The string is converted only when no bytes
		// are set; the bytes are kept and the string is cleared once written, so a later save
		// writes the same bytes.
		if (thumbnail == null) {
			if (thumbnailString != null) {
				thumbnail = TypeConverter.serialBinaryToNative(thumbnailString);
				values.put(COL_THUMBNAIL, thumbnail);
				thumbnailString = null;
			} else {
				values.putNull(COL_THUMBNAIL);
			}
		} else {
			values.put(COL_THUMBNAIL, thumbnail);
		}
		if (image == null) {
			if (imageString != null) {
				image = TypeConverter.serialBinaryToNative(imageString);
				values.put(COL_IMAGE, image);
				imageString = null;
			} else {
				values.putNull(COL_IMAGE);
			}
		} else {
			values.put(COL_IMAGE, image);
		}
		// The cursor constructor reads this back and treats a stored 1 as true.
		values.put(COL_TRY_ME, tryMe);
		// The row id from insert is kept, so a second save on the same object updates that row
		// instead of adding another.
		if (rowId == 0) {
			rowId = tx.insert(TABLE_NAME, values);
		} else {
			tx.update(TABLE_NAME, values, "_id = ?", new String[] { Long.toString(rowId) } );
		}
	}
	
	/**
	 * Two items are equal when their library ids match, with two nulls counting as a match, and
	 * their item ids match. rowId, images and tryMe are ignored, so two different rows can be
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean retVal = false;
		if (o != null && o instanceof MediaItem) {
			MediaItem other = (MediaItem)o; 
			boolean sameLibrary = this.libraryId == null ? other.libraryId == null : this.libraryId.equals(other.libraryId);
			retVal = sameLibrary && this.itemId == other.itemId;
		}
		return retVal;
    }

	/**
	 * Built from the same library id and item id as equals, so equal items share a hash code.
	 */
	@Override
	public int hashCode() {
		// The long item id is folded to an int by XOR-ing its high and low halves. For a null
		// library id and itemId 5, the result is 31 * 0 + 5 = 5.
		return 31 * (libraryId == null ? 0 : libraryId.hashCode()) + (int) (itemId ^ (itemId >>> 32));
	}

	/**
	 * Returns the first view row whose library id and item id both match, or null when no row
	 * matches.
	 */
	public static MediaItem getByColumnId(Context context, String libraryId, long itemId) {
		return getByParam(context, COL_LIBRARY_ID, libraryId, COL_ITEM_ID, itemId);
	}

	/**
	 * An id of 0 returns null without a query, since 0 is the unsaved row id; otherwise it looks
	 * up the table by _id.
	 */
	public static MediaItem getWithId(Context context, long id) {
		MediaItem mi = null;
		if (id != 0) {
			String[] whereParams = new String[] { Long.toString(id) };
			Cursor c = DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS, "_id = ?", whereParams, null);
			if (c.moveToFirst()) {
				mi = new MediaItem(c);
			}
	        c.close();
		}
        return mi;
	}
	
	/**
	 * Looks up by item_id alone, so if several libraries share an item id, the first row the query
	 * yields is returned.
	 */
	public static MediaItem getByItemId(Context context, long itemID) {
		Cursor c = null;
		MediaItem item = null;
		try {
        	c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, WHERE_PK_EQUALS, new String[] { Long.toString(itemID) });
        	if (c.moveToFirst()) {
        		item = new MediaItem(c);
        	}
 		} finally {
         	if (c != null)
         		c.close();
        }
		return item;
	}
	
	/**
	 * The same item_id lookup, run through the caller's transaction rather than a context.
	 */
	public static MediaItem getByItemId(Transaction tx, long itemID) {
		Cursor c = null;
		MediaItem item = null;
		try {
			c = tx.query(VIEW_NAME, ALL_VIEW_COLUMNS, WHERE_PK_EQUALS, new String[] { Long.toString(itemID) });
        	if (c.moveToFirst()) {
        		item = new MediaItem(c);
        	}
 		} finally {
         	if (c != null)
         		c.close();
        }
		return item;
	}
	
	/**
	 * The two column names are joined into the SQL text, and only the values are bound as
	 * arguments, so callers pass column constants as names.
	 */
	private static MediaItem getByParam(Context context, String param1, String value1, String param2, long value2) {
		Cursor c = null;
		MediaItem item = null;
		try {
        	c = DbHelper.query(context,
	        				   VIEW_NAME,
	        				   ALL_VIEW_COLUMNS,
	        				   param1 + " = ? AND " + param2 + " = ?",
	        				   new String[] { value1, Long.toString(value2) });
        	if (c.moveToFirst()) {
        		item = new MediaItem(c);
        	}
 		} finally {
         	if (c != null)
         		c.close();
        }
		return item;
	}
	
	/**
	 * Rows come in item_id order; the caller owns the cursor and must close it.
	 */
	public static Cursor getAll(Context context) throws SQLException {
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, null, null, "item_id");
		return c;
	}
	
	/**
	 * Counts rows with a count(*) query on the view and returns 0 when the library has none.
	 */
	public static int getCount(Context context, String mediaLibraryId) throws SQLException {
		int count = 0;
        Cursor c = null;
        try {
        	c = DbHelper.query(context, VIEW_NAME, new String[] { "count(*)" }, WHERE_LIBRARY, new String[] { mediaLibraryId });
			if (c.moveToFirst())
				count = c.getInt(0);
        } finally {
        	if (c != null)
        		c.close();
        }
		return count;
	}
	
	/**
	 * Loads every column, full images included, for one library in item_id order; with no rows, it
	 * returns an empty list.
	 */
	public static ArrayList<MediaItem> getThumbsAsListById(Context context, String mediaLibraryId) throws SQLException {
		ArrayList<MediaItem> list = new ArrayList<MediaItem>();
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, WHERE_LIBRARY, new String[] { mediaLibraryId }, "item_id");
		if (c.moveToFirst()) {
    		do {
    			MediaItem item = new MediaItem(c);
        		list.add(item);
    		} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return list;
	}
	
	public static ArrayList<MediaItem> getAllAsList(Context context) throws SQLException {
		ArrayList<MediaItem> list = new ArrayList<MediaItem>();
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, null, null, "item_id");
		if (c.moveToFirst()) {
    		do {
    			MediaItem item = new MediaItem(c);
        		list.add(item);
    		} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return list;
	}
	
	/**
	 * Deletes every media item row regardless of library and returns the result of tx.delete.
	 */
	public static int deleteAll(Transaction tx) {
		return tx.delete(TABLE_NAME, null, null);
	}
	
	public static int deleteLibraryId(Transaction tx, String libraryId) {
		return tx.delete(TABLE_NAME, DELETE_LIBRARY_WHERE, new String[] { libraryId });
	}
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		new DbCreator().doCreate(db);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		new DbCreator().doUpgrade(db, oldVersion, newVersion);
	}
	
	/**
	 * Builds the schema objects. The table uses an autoincrement _id, and only the thumbnail and
	 * image columns may be null.
	 */
	static class DbCreator {
    	public void doCreate(SQLiteDatabase db) {
	    	String createTableText = "create table " + MediaItem.TABLE_NAME + " (_id integer primary key autoincrement,\n" +
    				 "   " + MediaItem.COL_LIBRARY_ID + " text not null,\n" + 
    				 "   " + MediaItem.COL_ITEM_ID +" long not null,\n" + 
    				 "   " + MediaItem.COL_THUMBNAIL +" blob null,\n" + 
    				 "   " + MediaItem.COL_IMAGE +" blob null,\n" + 
    				 "   " + MediaItem.COL_TRY_ME + " boolean not null)";
    		String createViewText = "create view " + MediaItem.VIEW_NAME + " as select\n" +
    			    "   " + MediaItem.TABLE_NAME + ".*" + "\n" +
    			   "from " + MediaItem.TABLE_NAME;
    		String createCountViewText = "create view " + MediaItem.COUNT_VIEW_NAME + " as select\n" +
    			   "   count(*) as " + MediaItem.COL_COUNT + "\n" +
    			   " from " + MediaItem.TABLE_NAME;
    		// Joins on media_library_id of the audit table, so an item appears once for each audit
    		// that uses its library, and never if no audit does.
    		String createViewAuditJoinText = "create view " + MediaItem.VIEW_AUDIT_JOIN + " as select\n" + 
    			   "   " + MediaItem.VIEW_NAME + "._id as _id,\n" + 
    			   " " + MediaItem.VIEW_NAME + "." + MediaItem.COL_ITEM_ID + " as " + MediaItem.COL_ITEM_ID + ",\n" + 
    			   " " + MediaItem.VIEW_NAME + "." + MediaItem.COL_LIBRARY_ID + " as " + MediaItem.COL_LIBRARY_ID + ",\n" +
    			   " " + MediaItem.VIEW_NAME + "." + MediaItem.COL_THUMBNAIL + " as " + MediaItem.COL_THUMBNAIL + ",\n" + 
    			   " " + MediaItem.VIEW_NAME + "." + MediaItem.COL_IMAGE + " as " + MediaItem.COL_IMAGE + ",\n" + 
    			   " " + MediaItem.VIEW_NAME + "." + MediaItem.COL_TRY_ME + " as " + MediaItem.COL_TRY_ME + ",\n" + 
    			   " audit.audit_id as audit_id\n" + 
    			   " from " + MediaItem.VIEW_NAME + ", audit\n" + 
    			   " where " + MediaItem.VIEW_NAME + "." + MediaItem.COL_LIBRARY_ID + " = audit.media_library_id";
        	db.execSQL(createTableText);
        	db.execSQL(createViewText);
        	db.execSQL(createCountViewText);
        	db.execSQL(createViewAuditJoinText);
    	}
    	/**
    	 * Does nothing, so a schema version change leaves these table and view definitions as they
    	 * are.
    	 */
    	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
	}
}
