/*
 * Static helpers for filtering strings, parsing and formatting dates in fixed patterns, reading
 * Cursor columns with defaults, and turning rows into ContentValues, JSON or Bundle. The numeric
 * readers convert comma decimals to dot decimals before parsing.
 */
package com.neo.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.firestore.DocumentSnapshot;

import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * dateFormat, day/month/year, is the pattern that strToDate and dateToStr use when no pattern
     * is given.
     */
    public static SimpleDateFormat dateTimeSqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat dateSqlFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Keeps only the digits, in order: "(11) 9-88" becomes "11988".
     */
    public static String onlyNumber(String val){
        return removeAll(val,"1234567890");
    }

    /**
     * The accepted decimal separator follows the default locale; with a comma locale, "abc
     * 1.234,5" becomes "1234,5".
     */
    public static String onlyFloatNumber(String val){

        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        return removeAll(val,"1234567890"+dfs.getDecimalSeparator());
    }

    /**
     * Keeps each character of val found in valAcept, in its original order; input that is empty or
     * only whitespace gives "".
     */
    public static String removeAll(String val, String valAcept){
        if (val.trim().equals("") )
            return "";

        String r="";
        for (int i =0; i< val.length(); i++){
            if (valAcept.indexOf(val.substring(i,i+1)) > -1)
                r+= val.substring(i,i+1);

        }
        return r;
    }

    public static String dateTimeToSql(Date dtHr) {
        return dateTimeSqlFormat.format(dtHr);
    }

    public static String dateToSql(Date dt) {
        return dateSqlFormat.format(dt);
    }

    /**
     * Parses day/month/year text; a parse failure is logged and gives null.
     */
    public static Date strToDate(String value){
        try {
            return dateFormat.parse(value);

        } catch (Exception ex){
            Log.e("erro","erro",ex);
            return null;
        }
    }

    public static Date strToDate(String value, String pattern){
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        try {
            return df.parse(value);

        } catch (Exception ex){
            Log.e("erro","erro",ex);
            return null;
        }
    }

    /**
     * Only errors from format are caught and give null, because an invalid pattern throws in the
     * constructor, before the try.
     */
    public static String dateToStr(Date value, String pattern){

        SimpleDateFormat  df = new SimpleDateFormat(pattern);
        try{

            return df.format(value);
        } catch (Exception ex){
            Log.e("erro","erro",ex);
            return null;

        }
    }

    public static String dateToStr(Date value){

        return dateFormat.format(value);
    }

    /**
     * Only an exact "" is replaced; null and whitespace-only strings are returned unchanged.
     */
    public static String ifIsEmpty(String value,String defaultValue){
        if ("".equals(value)) return defaultValue;
        return value;
    }

    public static String cursorValue( Cursor c, String fieldName ){

        return cursorValue(c,fieldName,"");
    }

    /**
     * Throws IllegalArgumentException when the column does not exist; SQL NULL and empty text both
     * give defaultValue.
     */
    public static String cursorValue( Cursor c, String fieldName, String defaultValue ){

        int i = c.getColumnIndexOrThrow(fieldName);
        if ( c.isNull(i) )
            return defaultValue;
        else
            return ifIsEmpty(c.getString(i),defaultValue);

    }

    /**
     * Parses the column as day/month/year and writes it back in the same pattern; an empty or
     * unparseable value gives "".
     */
    public static String cursorDateSql( Cursor c, String fieldName ){

        String value = cursorValue(c,fieldName,"");

        if (value == "")
            return "";
        else {
            Date dt = strToDate(value);
            if (dt == null)
                return "";
            else {

                return dateToStr(dt);
            }
        }

    }

    /**
     * Reads day/month/year text and returns it as year-month-day, as in dateSqlFormat; an empty or
     * unparseable value gives "".
     */
    public static String cursorDateSqlFmt( Cursor c, String fieldName ){

        String value = cursorValue(c,fieldName,"");

        if (value == "")
            return "";
        else {
            Date dt = strToDate(value);
            if (dt == null)
                return "";
            else {

                return dateSqlFormat.format(dt);
            }
        }

    }

    /**
     * Returns the value with a dot as the decimal point: "1.234,56" becomes "1234.56", "12,5"
     * becomes "12.5", and text without commas is returned unchanged. NULL or empty text gives "0".
     */
    public static String cursorFloatSql( Cursor c, String fieldName ){

        String value = cursorValue(c,fieldName,"0");

        if (value == "")
            return "0";
        else {
            if ( value.contains(",") && value.contains("."))
                return value.replace(".","").replace(",",".");
            else if ( value.contains(","))
                return value.replace(",",".");
            else
                return value;
        }

    }

    /**
     * Applies the same rules as cursorFloatSql and then parses; text that is not a number throws
     * NumberFormatException.
     */
    public static Double cursorDouble( Cursor c, String fieldName ){

        String value = cursorValue(c,fieldName,"0");

        if (value == "")
            return 0.0;
        else {
            // When both marks appear, dots are taken as thousands separators and the comma as the
            // decimal point.
            if ( value.contains(",") && value.contains("."))
                return Double.parseDouble(value.replace(".","").replace(",","."));
            else if ( value.contains(","))
                return Double.parseDouble(value.replace(",","."));
            else
                return Double.parseDouble(value);
        }

    }
    /**
     * Scans from the first row and returns the 0-based position of the first row whose column
     * equals id, or -1 when none does. The cursor is left on that row, or past the last one.
     */
    public static int getItemPosition(Cursor c, String fieldName, String id ) {

        if ( c.moveToFirst() ) {
            while ( !c.isAfterLast() ) {
                if ( Utils.cursorValue(c,fieldName).equals(id) )
                    return c.getPosition();
                c.moveToNext();
            }
        }
        return -1;
    }

    /**
     * Puts every listed column, each taking the document's string field of the same name.
     */
    public static ContentValues firebaseDocToContentValues(DocumentSnapshot doc, List<String> cols) {
        ContentValues c = new ContentValues();
        for (String col : cols) {
            c.put(col, doc.getString(col));
        }
        return c;
    }

    /**
     * Only columns present in the JSON are put; JSON null becomes "", and any other value goes in
     * as getString's text form.
     */
    public static ContentValues jsonToContentValues(JSONObject json, List<String> cols) throws Exception {
        ContentValues c = new ContentValues();
        for (String col : cols) {
            if (json.has(col)) {
                if (json.isNull(col)) {
                    c.put(col, "");
                }else
                    c.put(col, json.getString(col));
            }
        }
        return c;
    }

    /**
     * "" and "null" give 0.0, and a comma becomes the decimal point, so "3,5" gives 3.5.
     */
    public static Double strToDouble(String value){

        if ( value.isEmpty() || value.equals("null") )
            return 0.0;
        return Double.valueOf(value.replace(',','.'));
    }

    /**
     * Converts every row, starting from the first, and closes the cursor, so the caller must not
     * use it afterwards.
     */
    public static JSONArray cursorToJson(Cursor cursor) {
        JSONArray resultSet = new JSONArray();
        JSONObject rowObject;

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            rowObject = cursorRowToJson(cursor, null);

            resultSet.put(rowObject);
            cursor.moveToNext();
        }
        cursor.close();
        return resultSet;
    }

    /**
     * Reads the row the cursor is on; null columns means every column. Text equal to "null" is
     * skipped.
     */
    public static JSONObject cursorRowToJson(Cursor cursor, List<String> columns) {
        int totalColumn = cursor.getColumnCount();
        JSONObject rowObject = new JSONObject();

            for (int i = 0; i < totalColumn; i++) {
                if (cursor.getColumnName(i) != null) {
                    try {
                        if ((columns == null || columns.contains(cursor.getColumnName(i))) && !cursor.getString(i).equals("null"))
                            rowObject.put(cursor.getColumnName(i), cursor.getString(i));
                    } catch (Exception e) {
                        Log.d("", e.getMessage());
                    }
                }
            }
        return rowObject;
    }

    /**
     * Copies the current row's columns as strings; a closed cursor gives an empty Bundle. The
     * cursor must already be positioned on a row.
     */
    public static Bundle cursorToBundle(Cursor cursor) {
        Bundle b = new Bundle();

        if (!cursor.isClosed()) {
            int totalColumn = cursor.getColumnCount();


            for (int i = 0; i < totalColumn; i++) {
                if (cursor.getColumnName(i) != null) {
                    try {
                        b.putString(cursor.getColumnName(i), cursor.getString(i));
                    } catch (Exception e) {
                        Log.d("", e.getMessage());
                    }
                }
            }
        }
        return b;
    }

    /**
     * Normalises the value the same way as cursorFloatSql, then formats it with grouping and two
     * decimals in the default locale, so "1234,5" gives "1,234.50" in an English locale. NULL or
     * empty text is formatted as 0.
     */
    public static String cursorDoubleFormated(Cursor cursor, String fieldName){
        String value = cursor.getString(cursor.getColumnIndexOrThrow(fieldName));
        String strFormater = "%,.2f";
        if ((value == null) || value.isEmpty()){
            return String.format(strFormater,0.0);
        }
        if ( value.contains(".") && value.contains(","))
            value = value.replace(".","").replace(",",".");
        else if ( value.contains(","))
            value = value.replace(",",".");

       return String.format(strFormater,Double.valueOf(value));
    }

    /**
     * Uses the same "%,.2f" format as above; a null value throws when it is unboxed.
     */
    public static String formatFloat(Double value) {
        String strFormater = "%,.2f";
        return String.format(strFormater, value.doubleValue());
    }
}
