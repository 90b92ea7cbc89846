package com.draterio.auditcompanion;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import java.util.Date;
import java.util.List;
import java.util.Vector;

public class ValueHandler {	
	
	/*
	 * Retrieves String values from a Cursor. Wrapper for the getString method 
	 * of Cursor. 
	 */
	public static String getCursorString(Cursor cursor, String columnName) {
		// The column must be in the cursor's projection, and the cursor must be positioned on a
		// row.
		return cursor.getString(cursor.getColumnIndex(columnName));
	}
	
	/*
	 * Retrieves a specified long value from a Cursor. Wrapper for the getLong 
	 * method of Cursor. 
	 */
	 public static long getCursorLong(Cursor cursor, String columnName) {
		 return cursor.getLong(cursor.getColumnIndex(columnName));
	 }

	 /*
	  * Retrieves a specified int value from a Cursor. Wrapper for the getInt
	  * method of Cursor.
	  */
	 public static int getCursorInt(Cursor cursor, String columnName) {
		 return cursor.getInt(cursor.getColumnIndex(columnName));
	 }

	 /*
	  * Retrieves a specified boolean value from a Cursor. Wrapper for the getInt
	  * method of Cursor but returns a boolean value.
	  */
	 public static boolean getCursorBoolean(Cursor cursor, String columnName) {
	     // Any nonzero stored int counts as true.
	     return cursor.getInt(cursor.getColumnIndex(columnName)) != 0;
	 }
	 
	 /**
	  * Returns a date formatted to the user's locale.
	  * @param dateToFormat
	  * @param ctxt
	  * @return
	  */
	 public static String getFormattedDate(Date dateToFormat, Context ctxt) {
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(ctxt);
		return dateFormat.format(dateToFormat);

	 }
	 
	 /**
	 * Returns a date and time formatted to the user's locale.
	 * @param dateToFormat
	 * @param ctxt
	 * @return
	 */
	 public static String getFormattedDateTime(Date dateToFormat, Context ctxt) {
		 java.text.DateFormat dateFormat = java.text.DateFormat.getDateTimeInstance();
		 return dateFormat.format(dateToFormat);
	 }
	 
	 /*
	  * This method will return the identifier of a specified drawable resource by
	  * passing in the drawable path name and application context (transient).
	  */	 
	 public static int getDrawableResource (String drawablePath, Context ctxt) {
		// With a null type, drawablePath must carry the type, as in "drawable/appicon". The result
		// is 0 when no such resource exists.
		return ctxt.getResources().getIdentifier(drawablePath, null, ctxt.getPackageName());
	 }
	 
	 /*
	  * This method will return the identifier of a specified drawable resource by
	  * passing in the drawable path name, an integer value (e.g. '1' for '
	  * appicon1.png') and the application context (transient).
	  */
	 public static int getDrawableResource(String drawablePath, int position, Context ctxt) {
		 // For example, ("drawable/appicon", 1) gives "drawable/appicon1".
		 String imageName = String.format("%s%s", drawablePath, position);
		 return ctxt.getResources().getIdentifier(imageName, null, ctxt.getPackageName());		 
	 }
	 
	 /**
	  * This method will return the application string associated with a given integer
	  * that is the definition for the resource in the Application Resource file.
	  * 
	  * @param resourceId
	  * @param currentContext
	  * @return
	  */
	 public static String getStringResource(int resourceId, Context currentContext) {
		 Resources currentResources = currentContext.getResources();
		 return currentResources.getString(resourceId);
	 }
	 
	 /**
	  * Returns default String for dialog list item.
	  * 
	  * @param configCursor
	  * @param nameColumn
	  * @param descriptionColumn
	  */
	 public static String getDialogListItem(Cursor configCursor, 
			 								String nameColumn, 
			 								String descriptionColumn,
			 								boolean isDescNeedToAppend, 
			 								boolean isDescNeedToDisplay) {
		 // The description is added on a second line only when both flags are set. %n inserts the
		 // platform line separator.
		 if (isDescNeedToAppend && isDescNeedToDisplay) {
			 return String.format("%s%n%s", 
					 getCursorString(configCursor, nameColumn),
					 getCursorString(configCursor, descriptionColumn));
		 } else {
			 return getCursorString(configCursor, nameColumn);
		 }
	 }
	 
	 /**
	  * Returns true if a String value is 'null' or equal to an empty String.
	  * @param stringValue
	  * @return
	  */
	 public static boolean isStringValueNull(String stringValue){
		 // The literal text "null" is treated like a null or empty value.
		 return stringValue == null || stringValue.length() == 0 ||
		 		stringValue.equals("") || stringValue.equals("null");
	 }
	 
	 /**
	  * Returns input value if it isn't null, returns replacement value otherwise.
	  * @param input
	  * @param replacement
	  * @return
	  */
	 public static <T> T replaceIfNull(T input, T replacement) {
		 return (input != null) ? input : replacement;
	 }
	 
	 public static boolean[] toPrimitiveBooleanArray(List<Boolean> booleanList) {
		 boolean[] primitives = new boolean[booleanList.size()];
		 int index = 0;
		 for (Boolean object : booleanList) {
			 // Unboxing a null element throws NullPointerException.
			 primitives[index++] = object;
		 }
		 return primitives;
	 }
	 
	 public static void addStringsToArray(Vector<String> array, String[] elements) {
		 for (String element : elements) {
			 array.add(element);
		 }
	 }
	 
	 public static int getSumOfIntVectorValues(Vector<Integer> intVector) {
		 int total = 0;
		 // A null element throws NullPointerException. A total above Integer.MAX_VALUE wraps
		 // without notice.
		 for (int intValue : intVector) {
			 total += intValue;
		 }
		 return total;
	 }
	 
	 /**
	  * Method to create the correct number of parameter place holders for 
	  * multi value SQL statements
	  * 
	  * @param len
	  * @return String
	  */
	 public static String makePlaceholders(int len) {
		    // For example, len 3 builds ",?,?,?" and then "?,?,?". A len of zero or below gives
		    // "".
		    StringBuffer sb = new StringBuffer();
		    if (len > 0) {
		    	int index;
		    	for (index = 0; index < len; index++) {
		    		sb.append(",?");
		    	}
		    	sb.delete(0, 1); //remove leading comma
		    }
		    return sb.toString();
	 }
	 
}
