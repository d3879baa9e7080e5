/*
 * Static helpers for an Android expense tracker. They cover number and date formatting and
 * parsing, files in an app folder on external storage, dialogs and toasts, alarms and
 * notifications, calendar events, theme and text sizing, and the CSV import/export and database
 * backup/restore flows. Most parse helpers swallow exceptions and fall back to 0, null or an empty
 * string, so callers get a default instead of an error. The folder helpers build on getAppPath,
 * which reports a mount status (0 writable, 1 read-only, 2 otherwise), and on makeDirs, which
 * creates each subfolder on demand. Database helpers open the given DBAdapter before a query and
 * close it afterwards, and doImport runs all its inserts inside one transaction. Period helpers
 * read the first day of week, first day of month and first month of year from default shared
 * preferences and turn a base date into a from/to range.
 */
package com.t2.t2expense.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaandroiddev.adfreedetector.Detector;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.t2.t2expense.HelpActivity;
import com.t2.t2expense.MyAlarmReceiver;
import com.t2.t2expense.MyApplication;
import com.t2.t2expense.R;
import com.t2.t2expense.T2ListView;
import com.t2.t2expense.db.DBAdapter;
import com.t2.t2expense.db.DBService;
import com.t2.t2expense.widget.T2WidgetProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utils {

    private static final String LOG_TAG = "com.t2.t2expense.Utils";
    private static String defaultCurrencySymbol = null;

    /**
     * Binds the list to the spinner using the platform's simple spinner item and dropdown layouts.
     * The adapter wraps the given list, so the spinner shows the entries in list order.
     */
    public static void fillSpinner(Context cxt, Spinner spinner, ArrayList<String> spinnerArray) {

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(cxt, android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Array variant. The selection is applied only for positions above 0, so passing 0 or -1 both
     * leave the spinner on its default first item.
     */
    public static void fillSpinner(Context cxt,
            Spinner spinner,
            String[] spinnerArray,
            int selectedPosition) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(cxt, android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        if (selectedPosition > 0) {
            spinner.setSelection(selectedPosition);
        }
    }

    /**
     * ArrayList variant of the overload above, with the same rule that only positions above 0 are
     * applied.
     */
    public static void fillSpinner(Context cxt,
            Spinner spinner,
            ArrayList<String> spinnerArray,
            int selectedPosition) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(cxt, android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        if (selectedPosition > 0) {
            spinner.setSelection(selectedPosition);
        }
    }

    /**
     * Parses value as a double and formats it with a DecimalFormat pattern built on the default
     * locale's symbols. For example, pattern "#,##0.00" and value "1234.5" give "1,234.50" under
     * ',' grouping and '.' decimals. Null or empty input, an unparsable value and a bad pattern
     * all yield the empty string.
     */
    public static String customFormat(String pattern, String value) {
        String result = "";
        if (value == null || "".equals(value)) {
            return result;
        }
        try {
            DecimalFormat myFormatter = new DecimalFormat(pattern);
            result = myFormatter.format(Double.parseDouble(value));
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Parses toString() of the object as an int. Null (toString throws), a decimal such as "2.5"
     * and text outside int range all give 0, so a real 0 cannot be told apart from a failed parse.
     * Callers pass Editable, String and map values alike.
     */
    public static int toInteger(Object i) {
        int result = 0;
        try {
            result = Integer.parseInt(i.toString());
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Same fallback as toInteger but with Double.parseDouble. That accepts forms like "1e3" and
     * surrounding whitespace, but not grouped text such as "1,234", which gives 0.0.
     */
    public static Double toDouble(Object i) {
        double result = 0;
        try {
            result = Double.parseDouble(i.toString());
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Parses with the app's default-locale number format, so grouping separators are accepted
     * ("1,234.56" gives 1234.56 where that locale groups with commas). Parsing stops at the first
     * character it cannot use, so "12abc" gives 12. The fraction-digit settings only shape
     * formatting, not parsing. On a ParseException the stack trace is printed and 0.0 is returned.
     */
    public static Double parseDouble(String text, int fractionDigits) {
        NumberFormat nf = NumberFormat.getNumberInstance(Constant.DEFAULT_LOCALE);
        nf.setMaximumFractionDigits(fractionDigits);
        nf.setMinimumFractionDigits(fractionDigits);
        Double d = 0.0;
        try {
            d = nf.parse(text).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    public static String formatDouble(String text, int fractionDigits) {
        NumberFormat nf = NumberFormat.getNumberInstance(Constant.DEFAULT_LOCALE);
        nf.setMaximumFractionDigits(fractionDigits);
        nf.setMinimumFractionDigits(fractionDigits);
        double val = toDouble(text);
        return nf.format(val);
    }
    
    /**
     * Uses a fixed '.' decimal separator whatever the locale, and keeps up to ten fraction digits
     * with trailing zeros dropped. For example, 12.50 gives "12.5" and 3.0 gives "3". The pattern
     * has no grouping, so ',' never appears even though a grouping separator is set.
     */
    public static String formatDouble(Double d) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        NumberFormat formatter = new DecimalFormat("#.##########", otherSymbols);
        return formatter.format(d);
    }

    public static String formatDouble(Double d, int fractionDigits) {
        d = d == null ? 0 : d;
        NumberFormat nf = NumberFormat.getNumberInstance(Constant.DEFAULT_LOCALE);
        nf.setMaximumFractionDigits(fractionDigits);
        nf.setMinimumFractionDigits(fractionDigits);
        return nf.format(d);
    }

    public static String formatDoubleNoGroup(String text, int fractionDigits) {
        NumberFormat nf = NumberFormat.getNumberInstance(Constant.DEFAULT_LOCALE);
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(fractionDigits);
        nf.setMaximumFractionDigits(fractionDigits);
        double val = toDouble(text);
        return nf.format(val);
    }

    /**
     * Null and exact zero return "0" with no fraction digits. Other values get exactly
     * fractionDigits decimals and no grouping, e.g. 1234.5 with 2 gives "1234.50" where the
     * default locale uses '.' for decimals.
     */
    public static String formatDoubleNoGroup(Double d, int fractionDigits) {

        d = d == null ? 0 : d;
        if (d == 0) {
            return "0";
        }

        NumberFormat nf = NumberFormat.getNumberInstance(Constant.DEFAULT_LOCALE);
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(fractionDigits);

        nf.setMinimumFractionDigits(fractionDigits);

        return nf.format(d);
    }

    /**
     * Float-based variant. The text goes through toFloat, so precision is that of a float (about
     * seven significant digits), and unparsable text prints as "0".
     */
    public static String formatCurencyNoGroup(String number, int fractionDigits) {
        NumberFormat nf = NumberFormat.getNumberInstance(Constant.DEFAULT_LOCALE);
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(fractionDigits);
        nf.setMaximumFractionDigits(fractionDigits);
        float val = Utils.toFloat(number);
        return nf.format(val);
    }

    /**
     * Same formatting for a Float. toFloat maps a null number to 0, which prints as "0".
     */
    public static String formatCurencyNoGroup(Float number, int fractionDigits) {
        NumberFormat nf = NumberFormat.getNumberInstance(Constant.DEFAULT_LOCALE);
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(fractionDigits);
        nf.setMaximumFractionDigits(fractionDigits);
        float val = Utils.toFloat(number);
        return nf.format(val);
    }

    /**
     * Parses the display text with the locale-aware parseDouble, then prints two decimals in a
     * width-10 field and trims the padding. For example, "1,234.5" becomes "1234.50" in a locale
     * with ',' grouping and '.' decimals, because %f without the ',' flag adds no grouping.
     */
    public static String formatDoubleForDB(String value) {
        String formatted = String.format(Constant.DEFAULT_LOCALE, "%10.2f", Utils.parseDouble(value, 2));
        return Utils.isNotBlank(formatted) ? formatted.trim() : null;
    }

    /**
     * Same two-decimal, trimmed output as the String overload, but the value is formatted directly
     * without a parse step.
     */
    @Deprecated
    public static String formatDoubleForDB(Double value) {
        String formatted = String.format(Constant.DEFAULT_LOCALE, "%10.2f", value);
        return Utils.isNotBlank(formatted) ? formatted.trim() : null;
    }

    /**
     * Uses the JVM default locale, not Constant.DEFAULT_LOCALE, with grouping and two decimals.
     * For example, 1234.5 gives "1,234.50" under an English default, and unparsable input prints
     * as "0.00".
     */
    public static String toCurrencyString(Object i) {
        return String.format("%,10.2f", toDouble(i)).trim();
    }

    public static String toDoubleWithCurrency(Object i, String symbol) {
        String formatted = formatDouble(i.toString(), MyApplication.getDecimal());
        return addCurrencySymbol(formatted, symbol);
    }

    /**
     * Formats with the app's decimal count and attaches defaultCurrencySymbol; the symbol comes
     * from that field, not from the context.
     */
    public static String toDoubleWithCurrency(Double i, Context context) {

        String amount = formatDouble(i, MyApplication.getDecimal());
        return addCurrencySymbol(amount, defaultCurrencySymbol);
    }

    /**
     * Position 0 from MyApplication.getSymbolPosition puts the symbol after the amount, and any
     * other value puts it before. One space always separates them, and trim removes that space
     * when the symbol is null or empty. For example, ("12.00", "$") gives "12.00 $" or "$ 12.00",
     * and ("12.00", null) gives "12.00".
     */
    public static String addCurrencySymbol(String amount, String symbol) {
        if (symbol == null)
            symbol = "";
        if (MyApplication.getSymbolPosition() == 0) {
            return new StringBuilder().append(amount).append(" ").append(symbol).toString().trim();
        } else {
            return new StringBuilder().append(symbol).append(" ").append(amount).toString().trim();
        }
    }

    /**
     * Converts a date typed in Constant.APPLICATION_DATE_PATTERN into the yyyy-MM-dd form stored
     * in the database. Unparsable text, including null, yields null. SimpleDateFormat is lenient
     * by default, so out-of-range fields roll over instead of failing.
     */
    public static String formatDateToSQLStyle(String string) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat df2 = new SimpleDateFormat(Constant.APPLICATION_DATE_PATTERN);
        String result = null;
        try {
            result = df.format(df2.parse(string));
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Null gives null; any other date is written as yyyy-MM-dd in the default time zone.
     */
    public static String formatDateToSQLStyle(Date date) {
        String result = null;
        if (date == null) {
            return result;
        }
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        result = df.format(date);
        return result;
    }

    /**
     * Inverse of formatDateToSQLStyle(String): a yyyy-MM-dd value becomes the display pattern.
     * parse reads only a matching prefix, so stored text with a trailing time part still converts.
     * Unparsable or null input yields null.
     */
    public static String formatDateFromSQLStyle(String string) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat df2 = new SimpleDateFormat(Constant.APPLICATION_DATE_PATTERN);
        String result = null;
        try {
            result = df2.format(df.parse(string));
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Same as the overload above, but the target pattern is chosen by the caller.
     */
    public static String formatDateFromSQLStyle(String string, String targetFormat) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat df2 = new SimpleDateFormat(targetFormat);
        String result = null;
        try {
            result = df2.format(df.parse(string));
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Only strings that contain '.' are changed. Trailing zeros are stripped, then a dangling '.'
     * is removed, so "12.500" gives "12.5" and "12.000" gives "12". "1200" is returned unchanged
     * because it has no '.', so its zeros are never touched.
     */
    public static String trimTrailingZeros(String number) {
        if (!number.contains(".")) {
            return number;
        }
        number = number.replaceAll("0*$", "");
        if (number.charAt(number.length() - 1) == '.') {
            return number.substring(0, number.length() - 1);
        }
        return number;
    }

    /**
     * Null becomes "", so callers can chain string methods or concatenate without a null check.
     */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Returns null when the text is null or does not match sourceFormat. Parsing is lenient, so
     * out-of-range day or month values roll into the next period instead of failing.
     */
    public static Date toDate(String date, String sourceFormat) {
        DateFormat df = new SimpleDateFormat(sourceFormat);
        Date date1 = null;
        try {
            date1 = df.parse(date);
        } catch (Exception e) {
        }
        return date1;
    }

    /**
     * Null date gives null rather than throwing; otherwise the date is formatted with the given
     * SimpleDateFormat pattern.
     */
    public static String formatDate(Date date, String format) {
        String result = null;
        if (date == null) {
            return result;
        }
        DateFormat df = new SimpleDateFormat(format);
        result = df.format(date);
        return result;
    }

    /**
     * Null, or an object whose toString() is empty, counts as blank; a string of spaces does not.
     * doImport relies on this for Long ids: null is blank, while 0L prints "0" and is not.
     */
    public static boolean isBlank(Object str) {
        return str == null || str.toString().length() == 0;
    }

    public static boolean isNotBlank(Object str) {
        return !isBlank(str);
    }

    /**
     * Finds the index of the code in the code array and returns the sign at the same index, so the
     * two resource arrays must share length and order. When MyApplication.isValuePack() is true,
     * the value-pack arrays replace both. An unknown code gives null.
     */
    public static String getCurrencySymbol(Context context, String currencyCode) {

        String currencyCodesArray[] = context.getResources().getStringArray(R.array.currencyCode);
        String currencySign[] = context.getResources().getStringArray(R.array.currencySign);
        MyApplication applicationContext = (MyApplication) context.getApplicationContext();
        if (MyApplication.isValuePack()) {
            currencyCodesArray = context.getResources().getStringArray(R.array.currencyCode_ValuePack);
            currencySign = context.getResources().getStringArray(R.array.currencySign_ValuePack);
        }
        int i = 0;
        for (String currentCode : currencyCodesArray) {
            if (currentCode.equals(currencyCode)) {
                return currencySign[i];
            }
            i++;
        }
        return null;
    }

    /**
     * Opens the database for one lookup and closes it again. A stored null currency comes back as
     * "" through toString.
     */
    public static String getAccountCurrencyCode(DBAdapter dbAdapter, String selectedToAccount) {
        String query = "select currency from account where id = ?";
        dbAdapter.openDataBase();
        HashMap<String, Object> rec = dbAdapter.getRecord(query, new String[] {Utils.toString(selectedToAccount)});
        dbAdapter.close();
        return Utils.toString(rec.get("currency"));
    }

    /**
     * Any failure is swallowed, including the case where no view has focus and getCurrentFocus()
     * returns null. With nothing focused, the call does nothing.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        } catch (Exception ex) {
        }
    }

    /**
     * Doubles each single quote for use inside a SQL string literal, e.g. it's becomes it''s. Null
     * input throws.
     */
    public static String escapeSQL(String str) {
        return str.replaceAll("'", "''");
    }

    /**
     * Decodes in two passes. The first reads only the image bounds, and the second decodes with a
     * power-of-two inSampleSize. The stream is opened again for the second pass because the bounds
     * pass has consumed the first one.
     */
    public static Bitmap decodeUri(
            Uri selectedImage, Context cxt)
            throws IOException {

        // Decode image size
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        InputStream input = cxt.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(input, null, boundsOptions);

        // Halves the size while both halves stay at least 240 px. For 2000x1500 it steps to
        // 1000x750, then 500x375, and stops because 375/2 = 187 is under 240, giving scale 4 and a
        // bitmap of about 500x375.
        int width_tmp = boundsOptions.outWidth, height_tmp = boundsOptions.outHeight;
        int scale = 1;
        while (true) {
            if (width_tmp / 2 < 240 || height_tmp / 2 < 240)
                break;
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // decode with inSampleSize
        input.close();
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        input = cxt.getContentResolver().openInputStream(selectedImage);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, o2);
        input.close();

        return bitmap;
    }

    /**
     * Copies in 1 KB chunks and returns true only when every chunk is written and both streams
     * flush and close without error. The input stream is closed in every case, so callers must not
     * reuse it. An IOException returns false and can leave a partly written outFile.
     */
    public static boolean copyFile(InputStream input, File outFile) {

        boolean result = false;
        OutputStream myOutput = null;

        try {
            myOutput = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            myOutput.close();
            input.close();
            result = true;

        } catch (IOException e) {

        } finally {
            closeQuietly(myOutput);
            closeQuietly(input);
        }

        return result;
    }

    /** Closes the stream, if any, and ignores a failure to close it. */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Always the same temp.jpg in the receipt folder, created empty if missing, so every caller
     * shares that one file. On an IOException it shows an error dialog, which needs a context that
     * can host a dialog, and returns null.
     */
    public static File getPhotoFile(Context cxt) {

        File file = null;
        String path = null;
        try {
            path = new StringBuilder().append(getPhotoDir()).append("/temp.jpg").toString();
            file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            alert(cxt, new StringBuilder().append(cxt.getResources().getString(R.string.file_creation_failed)).append(" ").append(path).toString());
            Log.e("t2expense", e.getMessage());
            file = null;
        }
        return file;
    }

    /**
     * Same as getPhotoFile but for a caller-given name in the receipt folder. An existing file is
     * returned as is, with its contents untouched.
     */
    public static File getImageFile(Context cxt, String fileName) {

        File file = null;
        String path = null;
        try {
            path = new StringBuilder().append(getPhotoDir()).append("/").append(fileName).toString();
            file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            alert(cxt, new StringBuilder().append(cxt.getResources().getString(R.string.file_creation_failed)).append(" ").append(path).toString());
            Log.e("t2expense", e.getMessage());
            file = null;
        }
        return file;
    }

    /**
     * Same pattern for wallpaper.jpg in the wallpaper folder, the path that setWallpaper reads
     * back.
     */
    public static File getWallpaperFile(Context cxt) {

        File file = null;
        String path = null;
        try {
            path = new StringBuilder().append(getWallpaperDir()).append("/wallpaper.jpg").toString();
            file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            alert(cxt, new StringBuilder().append(cxt.getResources().getString(R.string.file_creation_failed)).append(" ").append(path).toString());
            Log.e("t2expense", e.getMessage());
            file = null;
        }
        return file;
    }

    /**
     * True only for MEDIA_MOUNTED; read-only media counts as not mounted.
     */
    public static boolean isSDCardMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equalsIgnoreCase(state);
    }

    /**
     * Builds <external storage>/t2expense and stores it under "path". "status" is 0 when writable
     * (the folder is created then), 1 when read-only and 2 otherwise. getExportDir and
     * getReportDir write only when the status is 0.
     */
    public static HashMap getAppPath() {

        HashMap result = null;
        try {
            File sdCard = Environment.getExternalStorageDirectory();
            String state = Environment.getExternalStorageState();
            final String APP_FOLDER = "t2expense";
            String appPath = new StringBuilder().append(sdCard.getAbsolutePath()).append("/").append(APP_FOLDER).toString();
            result = new HashMap();
            result.put("path", appPath);

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File dir = new File(appPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                result.put("status", 0);
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                result.put("status", 1);
            } else {
                result.put("status", 2);
            }

        } catch (Exception e) {
            Log.d("T2Expense", e.getMessage());
            result.put("status", 2);
        }

        return result;
    }

    /**
     * The wallpaper, receipt, temp, backup and license folder helpers ignore the mount status.
     * makeDirs attempts creation and the path is returned whether or not the folder now exists.
     */
    public static String getWallpaperDir() {

        HashMap appPath = Utils.getAppPath();
        return makeDirs(new StringBuilder().append(Utils.toString(appPath.get("path"))).append("/wallpaper").toString());
    }

    /**
     * Folder for receipt images, shared by getPhotoFile, getImageFile and saveReceiptImage.
     */
    public static String getPhotoDir() {

        HashMap appPath = Utils.getAppPath();
        return makeDirs(new StringBuilder().append(Utils.toString(appPath.get("path"))).append("/receipt").toString());
    }

    /**
     * Temp folder under the app path, created on demand like the others.
     */
    public static String getTempFolder() {

        HashMap appPath = Utils.getAppPath();
        return makeDirs(new StringBuilder().append(Utils.toString(appPath.get("path"))).append("/temp").toString());
    }

    /**
     * Names the copy by the current time in milliseconds plus the subtype of its MIME type, e.g.
     * image/jpeg gives <millis>.jpeg. It returns only the file name, not the folder. Null means
     * the copy did not complete.
     */
    public static String saveReceiptImage(Context context, Uri fileName) {

        String result = null;
        try {
            String[] arr = context.getContentResolver().getType(fileName).split("/");
            String type = arr[arr.length - 1];
            String newFileName = System.currentTimeMillis() + "." + type;
            File newFile = getImageFile(context, newFileName);
            InputStream is = context.getContentResolver().openInputStream(fileName);
            if (copyFile(is, newFile)) {
                result = newFile.getName();
            }
        } catch (IOException e) {

        }
        return result;
    }

    /**
     * Default backup folder <app path>/backup.
     */
    public static String getBackupDir() {

        HashMap appPath = Utils.getAppPath();
        return makeDirs(new StringBuilder().append(Utils.toString(appPath.get("path"))).append("/backup").toString());
    }

    /**
     * A backup_dir preference, when set, wins over the default. Java evaluates the fallback
     * argument first, so the default folder is still computed and created on every call.
     */
    public static String getBackupDir(SharedPreferences preferences) {

        return preferences.getString("backup_dir", getBackupDir());
    }

    public static String getLicenseDir() {

        HashMap appPath = Utils.getAppPath();
        return makeDirs(new StringBuilder().append(Utils.toString(appPath.get("path"))).append("/license").toString());
    }

    /**
     * When storage is not writable (status 1 or 2), it shows an error dialog and returns null, so
     * callers must handle null. loadCSVFileList checks for this with isNotBlank.
     */
    public static String getExportDir(Context cxt) {

        HashMap appPath = Utils.getAppPath();
        String result = null;
        if (Utils.toInteger(appPath.get("status")) == 0) {
            result = makeDirs(new StringBuilder().append(Utils.toString(appPath.get("path"))).append("/export").toString());
        } else {
            alert(cxt, cxt.getResources().getString(R.string.file_access_error));
        }
        return result;
    }

    /**
     * Same status check as getExportDir, for the reports folder.
     */
    public static String getReportDir(Context cxt) {

        HashMap appPath = Utils.getAppPath();
        String result = null;
        if (Utils.toInteger(appPath.get("status")) == 0) {
            result = makeDirs(new StringBuilder().append(Utils.toString(appPath.get("path"))).append("/reports").toString());
        } else {
            alert(cxt, cxt.getResources().getString(R.string.file_access_error));
        }
        return result;
    }

    /**
     * Creates the folder and any missing parents. The mkdirs result is not checked, so the path is
     * returned even when creation did not happen.
     */
    private static String makeDirs(String path) {

        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Names the file by the current time to the second (yyyyMMddHHmmss.csv), so two exports in the
     * same second share one file. Creation failure shows a dialog and returns null.
     */
    public static File getCSVFile(Context cxt) {

        File file = null;
        String path = null;
        try {
            path = new StringBuilder().append(getExportDir(cxt)).append("/").append(formatDate(new Date(System.currentTimeMillis()), "yyyyMMddHHmmss")).append(".csv").toString();
            file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            alert(cxt, new StringBuilder().append(cxt.getResources().getString(R.string.file_creation_failed)).append(" ").append(path).toString());
            Log.e("t2expense", e.getMessage());
            file = null;
        }
        return file;
    }

    /**
     * Creates the named file in the reports folder if missing. An existing report of the same name
     * is returned as is, for the caller to overwrite.
     */
    public static File getReportFile(Context cxt, String filename) {

        File file = null;
        String path = null;
        try {
            path = new StringBuilder().append(getReportDir(cxt)).append("/").append(filename).toString();
            file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            alert(cxt, new StringBuilder().append(cxt.getResources().getString(R.string.file_creation_failed)).append(" ").append(path).toString());
            Log.e("t2expense", e.getMessage());
            file = null;
        }
        return file;
    }

    /**
     * Uses app-private internal storage instead of the external app folder, so it does not depend
     * on mounted media. Its error dialog shows a fixed English message.
     */
    public static File getReportTempFile(Context cxt, String filename) {

        File file = null;
        try {
            String path = new StringBuilder().append(cxt.getFilesDir()).append("/").append(filename).toString();
            file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            alert(cxt, "Save report error!");
            file = null;
        }
        return file;
    }

    /**
     * Timestamped .bak file in the default backup folder. Creation errors are only printed, so the
     * returned File may not exist on disk.
     */
    public static File getDBBackupFile(Context cxt) {

        File file = null;
        String path = getBackupDir();
        file = new File(path, new StringBuilder().append(formatDate(new Date(System.currentTimeMillis()), "yyyyMMddHHmmss")).append(".bak").toString());
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Same naming with an _auto suffix, placed in the backup folder chosen in preferences.
     * loadDBBackupFileList matches names containing ".bak", so manual and automatic backups are
     * listed together.
     */
    public static File getAutoDBBackupFile(Context cxt) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(cxt);
        File file = null;
        String path = getBackupDir(preferences);
        file = new File(path, new StringBuilder().append(formatDate(new Date(System.currentTimeMillis()), "yyyyMMddHHmmss")).append("_auto").append(".bak").toString());
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Set wallpaper as the background image to the application
     * 
     * @param activity
     */
    public static void setWallpaper(Activity activity) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The mode is stored as a string preference. Mode 0 sets the bitmap as a plain drawable
        // background and 1 repeats it in both directions; any other value leaves the background
        // unchanged.
        int display_mode = Utils.toInteger(preferences.getString("pref_wallpaper_display_mode", "0"));
        boolean useCustomwallpaper = preferences.getBoolean("pref_custom_wallpaper_checkbox", false);
        LinearLayout rootLayout = (LinearLayout) activity.findViewById(R.id.rootLayout);
        Bitmap bitmap = null;
        // Starts true, so when custom wallpaper is off, the choice of fallback below depends only
        // on useCustomwallpaper.
        boolean customWallpaperFileExists = true;

        if (useCustomwallpaper) {
            try {
                String fileName = new StringBuilder().append(getWallpaperDir()).append("/wallpaper.jpg").toString();
                customWallpaperFileExists = new File(fileName).exists();
                if (customWallpaperFileExists) {
                    bitmap = BitmapFactory.decodeFile(fileName);
                }
            } catch (Exception e) {
                Log.e("com.t2.t2expense.Utils", e.getMessage());
            }
        }

        // The bundled wallpaper is used when custom wallpaper is off or its file is missing, and
        // it is always tiled whatever mode was saved. A custom file that exists but fails to
        // decode does not reach this branch.
        if (!useCustomwallpaper || !customWallpaperFileExists) {
            try {
                bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.wallpaper_01);
                display_mode = 1;
            } catch (Exception e) {
                Log.e("com.t2.t2expense.Utils", e.getMessage());
            }
        }

        // A null bitmap leaves the layout's current background. The activity layout must contain
        // R.id.rootLayout, since the setter is called on the looked-up view.
        if (bitmap != null) {
            if (display_mode == 0) {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                rootLayout.setBackgroundDrawable(bitmapDrawable);
            } else if (display_mode == 1) {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                rootLayout.setBackgroundDrawable(bitmapDrawable);
            }
        }
    }

    /**
     * Returns a color resource id, not a color value. Expense and loan share one color, income and
     * borrow another, and any other type, including null, gets black; case is ignored.
     */
    public static int getTransactionTextColor(String transactionType) {
        if ("expense".equalsIgnoreCase(transactionType) || "loan".equalsIgnoreCase(transactionType)) {
            return R.color.expense;
        } else if ("income".equalsIgnoreCase(transactionType) || "borrow".equalsIgnoreCase(transactionType)) {
            return R.color.income;
        }
        return R.color.black;
    }

    /**
     * Shows a cancelable info dialog whose OK listener does nothing beyond the default dismissal.
     */
    public static void info(Context cxt, String message) {
        new AlertDialog.Builder(cxt)
                .setMessage(message)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(cxt.getResources().getString(R.string.info))
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }).create().show();
    }

    /**
     * Like info, but with a caller-given title and the alert icon.
     */
    public static void message(Context cxt, String message, String title) {
        new AlertDialog.Builder(cxt)
                .setMessage(message)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                }).create().show();
    }

    /**
     * Error-titled dialog used by most failure paths in this class. The context must be able to
     * host a dialog, typically an Activity.
     */
    public static void alert(Context cxt, String message) {
        new AlertDialog.Builder(cxt)
                .setMessage(message)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(cxt.getResources().getString(R.string.error))
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }).create().show();
    }

    /**
     * Maps the spinner's selected position into the value array, so the array must be parallel to
     * the spinner's entries.
     */
    public static Object lookupSpinnerSelectedValue(Spinner spinner, String[] valueArray) {

        return valueArray[spinner.getSelectedItemPosition()];
    }

    /**
     * Reverses the CSV quoting written by doExportCSV. One leading and one trailing quote are
     * removed, then each doubled quote becomes one, e.g. the field "a ""b""" (quotes included)
     * becomes a "b". A lone quote character becomes an empty string.
     */
    public static String toStringStrippedQuote(String string) {
        if (string.startsWith("\"")) {
            string = string.substring(1, string.length());
        }
        if (string.endsWith("\"")) {
            string = string.substring(0, string.length() - 1);
        }
        string = string.replace("\"\"", "\"");
        return string;
    }

    /**
     * Casts rather than parses: only a Boolean object gives its value. A String such as "true"
     * fails the cast and gives false, and null fails on unboxing and also gives false.
     */
    public static Boolean toBoolean(Object object) {

        boolean result = false;
        try {
            result = (Boolean) object;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Returns 0 for a null array or spinner, or when the selected position is past the end of the
     * array; otherwise it returns the value at the selected position.
     */
    public static int getSelectedItemId(Spinner spn, Integer[] values) {
        return (values == null || spn == null || spn.getSelectedItemPosition() >= values.length) ? 0 : values[spn.getSelectedItemPosition()];
    }

    /**
     * Returns the text after the last dot, e.g. "a.tar.gz" gives "gz". "name." gives "" because
     * split drops trailing empty strings, ".hidden" gives "hidden", and null gives "".
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        String[] arr = fileName.split("\\.");
        return arr.length > 1 ? arr[arr.length - 1] : "";
    }

    public static String getFileExtension(File fileName) {
        return getFileExtension(fileName.getName());
    }

    /**
     * Maps each checked position to its entry, in the order of checkItemPosition. Positions are
     * cast to int and must lie inside the list; null entries become "".
     */
    public static String[] getSelectedItems(ArrayList<String> valueList, long checkItemPosition[]) {

        String[] checkedValue = new String[checkItemPosition.length];
        for (int i = 0; i < checkItemPosition.length; i++) {
            checkedValue[i] = Utils.toString(valueList.get((int) checkItemPosition[i]));
        }
        return checkedValue;
    }

    /**
     * Array version of the lookup above, with the same ordering and bounds rules.
     */
    public static String[] getSelectedItems(String[] valueList, long checkItemPosition[]) {

        String[] checkedValue = new String[checkItemPosition.length];
        for (int i = 0; i < checkItemPosition.length; i++) {
            checkedValue[i] = Utils.toString(valueList[(int) checkItemPosition[i]]);
        }
        return checkedValue;
    }

    /**
     * Takes the "title" value of each checked row map, for lists backed by maps instead of plain
     * strings.
     */
    public static String[] getSelectedListItems(ArrayList<HashMap<String, String>> valueList, long[] checkItemPosition) {

        String[] checkedValue = new String[checkItemPosition.length];
        for (int i = 0; i < checkItemPosition.length; i++) {
            checkedValue[i] = valueList.get((int) checkItemPosition[i]).get("title");
        }
        return checkedValue;
    }

    /**
     * Int array version; each picked value is turned into its decimal text.
     */
    public static String[] getSelectedItems(int[] valueList, long checkItemPosition[]) {

        String[] checkedValue = new String[checkItemPosition.length];
        for (int i = 0; i < checkItemPosition.length; i++) {
            checkedValue[i] = Utils.toString(valueList[(int) checkItemPosition[i]]);
        }
        return checkedValue;
    }

    /**
     * Copies the list into an array and delegates to the String[] overload.
     */
    public static String joinArray(ArrayList<String> items, String separater) {
        String[] array = new String[items.size()];
        String[] array1 = items.toArray(array);
        return joinArray(array1, separater);
    }

    /**
     * Appends the separator after every item, then cuts the last one off by its length. For
     * example, {"a","b"} with ", " builds "a, b, " and returns "a, b". Null items print as "null",
     * and null or empty input gives "".
     */
    public static String joinArray(String[] itemValue, String separater) {
        if (itemValue == null || itemValue.length == 0) {
            return "";
        }
        String result = "";
        for (int i = 0; i < itemValue.length; i++) {
            result += itemValue[i] + separater;
        }
        return result.substring(0, result.length() - separater.length());
    }

    /**
     * Same join for ints, e.g. {1,2,3} with "," gives "1,2,3".
     */
    public static String joinArray(int itemValue[], String separater) {
        if (itemValue == null || itemValue.length == 0) {
            return "";
        }
        String result = "";
        for (int i = 0; i < itemValue.length; i++) {
            result += itemValue[i] + separater;
        }
        return result.substring(0, result.length() - separater.length());
    }

    /**
     * Minus signs are dropped because the pattern has no '-', so "-12.5 USD" gives "12.5". Only
     * the first number is returned, so "3 x 4.5" gives "3".
     */
    public static String extractNumber(String amt) {

        String result = null;

        try {
            // Commas are removed first, then the first number with its decimal part is taken. For
            // example, "1,234.56" gives "1234.56". With no digit at all, group() throws and the
            // result is null.
            String s1 = amt.replace(",", "");
            Pattern intsOnly = Pattern.compile("\\d+(\\.\\d+)?");
            Matcher makeMatch = intsOnly.matcher(s1);
            makeMatch.find();
            result = makeMatch.group();
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Sets both calendars to midnight in place, changing the caller's objects, then divides the
     * millisecond gap by one day. A positive result means to is later. For example, to at 09:00
     * three days after c at 23:00 gives 3, because both become midnight first.
     */
    public static long dayDiff(Calendar to, Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        to.set(Calendar.HOUR_OF_DAY, 0);
        to.set(Calendar.MINUTE, 0);
        to.set(Calendar.SECOND, 0);
        to.set(Calendar.MILLISECOND, 0);

        // 1000*60*60*24 is 86,400,000, which fits in an int, so the int multiplication does not
        // overflow before widening.
        long millsPerDay = 1000 * 60 * 60 * 24;
        return (to.getTimeInMillis() - c.getTimeInMillis()) / millsPerDay;
    }

    /**
     * Returns the raw millisecond gap when it is under one whole day in either direction (integer
     * division gives 0), otherwise -1. For example, 5 hours returns 18,000,000 and 30 hours
     * returns -1. A negative gap under a day is returned as is.
     */
    public static long timeDiff(Calendar to, Calendar c) {
        long millsPerDay = 1000 * 60 * 60 * 24;
        long days = (to.getTimeInMillis() - c.getTimeInMillis()) / millsPerDay;

        return days == 0 ? (to.getTimeInMillis() - c.getTimeInMillis()) : -1L;
    }

    /**
     * Stores one string and commits synchronously, so the value is written before the method
     * returns.
     */
    public static void updatePrefrence(SharedPreferences preferences, String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Null and already-closed cursors are skipped, so this can be called unconditionally in
     * cleanup code.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null && cursor.isClosed() == false) {
            cursor.close();
        }
    }

    /**
     * Long version of toInteger: null, decimals such as "3.0" and out-of-range text all give 0.
     */
    public static Long toLong(Object i) {
        long result = 0;
        try {
            result = Long.parseLong(i.toString());
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns {file names, folder File}, or null when the export folder is unavailable. The filter
     * accepts any name containing ".csv", not only names ending with it.
     */
    public static Object[] loadCSVFileList(Context cxt) {

        String mPath = Utils.getExportDir(cxt);
        if (Utils.isNotBlank(mPath)) {
            File f = new File(mPath);
            String mFileList[] = null;
            if (f.exists()) {
                FilenameFilter fileNameFilter = new FilenameFilter() {
                    public boolean accept(File dir, String filename) {
                        File sel = new File(dir, filename);
                        return filename.contains(".csv");
                    }
                };
                mFileList = f.list(fileNameFilter);
            } else {
                mFileList = new String[0];
            }
            Object[] result = {mFileList, f};
            return result;
        }
        return null;
    }

    /**
     * Lists .zip names in the backup folder chosen in preferences, sorted by name in reverse, so
     * names that start with a timestamp come newest first. The result has the same {names, folder}
     * shape as loadCSVFileList, and a missing folder gives an empty list.
     */
    public static Object[] loadDBArchivesBackupFileList(Context cxt) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(cxt);
        String mPath = Utils.getBackupDir(preferences);
        File f = new File(mPath);
        String mFileList[] = null;
        if (f.exists()) {
            FilenameFilter fileNameFilter = new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    return filename.contains(".zip");
                }
            };
            mFileList = f.list(fileNameFilter);
        } else {
            mFileList = new String[0];
        }
        // sort reverse order
        Arrays.sort(mFileList, Collections.reverseOrder());
        
        Object[] result = {mFileList, f};
        return result;
        
    }

    /**
     * Same listing for .bak files. The yyyyMMddHHmmss names from getDBBackupFile and
     * getAutoDBBackupFile therefore sort newest first.
     */
    public static Object[] loadDBBackupFileList(Context cxt) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(cxt);
        String mPath = Utils.getBackupDir(preferences);
        File f = new File(mPath);
        String mFileList[] = null;
        if (f.exists()) {
            FilenameFilter fileNameFilter = new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    return filename.contains(".bak");
                }
            };
            mFileList = f.list(fileNameFilter);
        } else {
            mFileList = new String[0];
        }
        
        // sort reverse order
        Arrays.sort(mFileList, Collections.reverseOrder());
        
        Object[] result = {mFileList, f};
        return result;
    }

    /**
     * Sends an explicit broadcast aimed at T2WidgetProvider, carrying a custom action string.
     */
    public static void broadcastWidgetUpdate(Context context) {

        Intent updateWidgetIntent = new Intent(context, T2WidgetProvider.class);
        updateWidgetIntent.setAction("com.t2.t2expense.widget.T2WidgetProvider?update");
        context.sendBroadcast(updateWidgetIntent);
    }

    /**
     * Uses hh, a 12-hour clock with no AM/PM marker, so 14:30 and 02:30 both print "02:30". A null
     * time is caught and gives null.
     */
    public static String formatTime(Date time) {
        DateFormat df = new SimpleDateFormat("hh:mm");
        String result = null;
        try {
            result = df.format(time);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Converts to String so that the String overload, not the Date one, handles the value.
     */
    public static String formatTime(CharSequence time) {
        return formatTime(Utils.toString(time));
    }

    /**
     * Normalizes "H:m" text to HH:mm:ss with seconds set to zero. "9:5" gives "09:05:00", and
     * "14:30:59" gives "14:30:00" since only the first two parts are read. Text without ':'
     * returns null. Non-numeric parts become 0, and the lenient Calendar rolls "25:00" over to
     * "01:00:00".
     */
    public static String formatTime(String time) {
        if (Utils.isBlank(time)) {
            return null;
        }
        String result = null;
        String[] timeParts = time.split(":");
        if (timeParts != null && timeParts.length >= 2) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, Utils.toInteger(timeParts[0]));
            c.set(Calendar.MINUTE, Utils.toInteger(timeParts[1]));
            c.set(Calendar.SECOND, 0);
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern("HH:mm:ss");
            result = sdf.format(c.getTime());
        }

        return result;
    }

    /**
     * Adds char codes at even indexes and subtracts those at odd indexes, then takes the absolute
     * value, e.g. "ab" gives |97 - 98| = 1. Different strings can give the same result.
     */
    public static int sumOfCode(String str) {
        int sum = 0;
        for (int i = 0; i < str.length(); i++) {
            if (i % 2 == 0) {
                sum += str.charAt(i);
            } else {
                sum -= str.charAt(i);
            }
        }
        return Math.abs(sum);
    }

    /**
     * Shortens the buffer in place, to maxLength characters including a "..." suffix, only when it
     * is more than three characters longer than maxLength. For example, "abcdefghij" with
     * maxLength 6 becomes "abc...". The caller's buffer is changed as well as returned.
     */
    public static String truncate(StringBuffer str, int maxLength) {
        if (str != null && maxLength < str.length() - 3) {
            str.delete(maxLength - 3, str.length());
            str.append("...");
        }
        return str.toString();
    }

    /**
     * The delimiter is a regular expression, not a literal, so "." or "|" must be escaped. Each
     * piece is trimmed, and null or empty input returns null rather than an empty array.
     */
    public static String[] explode(String str, String delimiter) {
        String[] newArr = null;
        if (Utils.isBlank(str)) {
            return newArr;
        }
        String[] arr = str.split(delimiter);
        newArr = new String[arr.length];
        for (int i = 0; i < arr.length; i++) {
            newArr[i] = arr[i].trim();
        }
        return newArr;
    }

    /**
     * Returns "quarter" (1-4) and the "fromDate"/"toDate" of the fiscal quarter holding baseDate,
     * or the current time when baseDate is null. Quarters count from the configured first month of
     * the year, and each month boundary falls on the configured first day of the month.
     */
    public static HashMap<String, Object> getQuarterDateRange(Context context,
            Date baseDate) {

        HashMap<String, Object> map = new HashMap<String, Object>();
        Calendar fromCalendar = Calendar.getInstance();
        Calendar toCalendar = Calendar.getInstance();
        Calendar baseCalendar = Calendar.getInstance();

        if (baseDate != null) {
            fromCalendar.setTime(baseDate);
            baseCalendar.setTime(baseDate);
            toCalendar.setTime(baseDate);
        }
        int firstMonthOfYear = getFirstMonthOfYear(context);
        int[] monthsShift = getMonthShift(firstMonthOfYear);
        int baseMonthOffset = getMonthOffset(fromCalendar.get(Calendar.MONTH), monthsShift);
        int firstDayOfMonth = getFirstDayOfMonth(context);
        // baseMonthOffset / 3 is integer division, so ceil has nothing to round. Offsets 0-2 give
        // quarter 1, 3-5 give 2, 6-8 give 3 and 9-11 give 4.
        int quarter = (int) Math.ceil(baseMonthOffset / 3 + 1);
        map.put("quarter", quarter); // return quarter number 1-4

        int toMonth = 3 * quarter;
        int fromMonth = toMonth - 2;

        int fromMonthOffset = getMonthOffset(monthsShift[fromMonth - 1], monthsShift);
        // Moves back by the distance from the quarter's first month. With firstMonthOfYear 4
        // (Calendar month 3) and a base in Calendar month 7, the offset is 4 and the quarter is 2,
        // so this moves back one month to Calendar month 6. The day is then set to the first day
        // of the month.
        fromCalendar.add(Calendar.MONTH, 0 - (baseMonthOffset - fromMonthOffset));
        fromCalendar.set(Calendar.DATE, firstDayOfMonth);
        map.put("fromDate", fromCalendar.getTime()); // return start date of
                                                     // period

        int toMonthOffset = getMonthOffset(monthsShift[toMonth - 1], monthsShift);
        // Moves forward to the quarter's last month; in the example above that is +1, to Calendar
        // month 8.
        toCalendar.add(Calendar.MONTH, toMonthOffset - baseMonthOffset);
        // The day becomes that month's length plus firstDayOfMonth - 1. With firstDayOfMonth 1
        // this is the month's last day. With 15 on a 30-day month it is day 44, which leniently
        // becomes the 14th of the following month, one day before the next period starts.
        toCalendar.set(Calendar.DATE, toCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) + firstDayOfMonth - 1);
        map.put("toDate", toCalendar.getTime()); // return end date of period

        return map;
    }

    /**
     * Returns the index of a 0-based Calendar month within the shifted year from getMonthShift, or
     * 0 when the month is not in the array.
     */
    public static int getMonthOffset(int actualMonth, int[] monthsShift) {

        for (int i = 0; i < monthsShift.length; i++) {
            if (actualMonth == monthsShift[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Lists the 12 Calendar months starting from the 1-based firstMonthOfYear, wrapping after
     * DECEMBER (11) back to 0. For example, 4 gives 3,4,...,11,0,1,2.
     */
    public static int[] getMonthShift(int firstMonthOfYear) {

        int[] monthsShift = new int[12];
        int theMonth = firstMonthOfYear - 1;
        for (int i = 0; i < monthsShift.length; i++) {
            monthsShift[i] = theMonth;
            theMonth++;
            if (theMonth > Calendar.DECEMBER) {
                theMonth = 0;
            }
        }

        return monthsShift;
    }

    /**
     * Copies the database file byte for byte into backupDB and returns 0. It returns -1 when the
     * external storage root is not writable or when anything throws, with the exception message
     * logged.
     */
    public static int doBackupDB(Context context, File backupDB, boolean forceCloseConnection) {

        try {
            if (forceCloseConnection) {
                // force close connection to prevent locking
                DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
                // Closes the shared static connection and then the adapter before the file is
                // copied.
                DBAdapter.mDBConnection.close();
                dbAdapter.close();
            }
            File sd = Environment.getExternalStorageDirectory();
            // Writability is checked on the external storage root, not on the folder of backupDB.
            if (sd.canWrite()) {
                File currentDB = new File(new StringBuilder().append(DBAdapter.DB_PATH).append("/").append("t2expense.db").toString());
                if (currentDB.exists()) {
                    FileChannel src = null;
                    FileChannel dst = null;
                    try {
                        src = new FileInputStream(currentDB).getChannel();
                        dst = new FileOutputStream(backupDB).getChannel();
                        // transferFrom copies src.size() bytes starting at position 0. The nested
                        // finally blocks close dst even if closing src throws.
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        try {
                            if (src != null) {
                                src.close();
                            }
                        } finally {
                            if (dst != null) {
                                dst.close();
                            }
                        }
                    }
                }
                return 0; // Success
            }
        } catch (Exception e) {
            Log.e("com.t2.t2expense.Utils", e.getMessage());
        }
        return -1;
    }

    /**
     * Asks for confirmation before restoring the database from the given backup file.
     * 
     * @param context
     * @param fromFile
     */
    public static void doRestoreDB(final Context context, final File fromFile) {

        // First step of a two-step confirmation: OK opens doConfirmRestoreDB's pick-an-item
        // dialog, and Cancel has a null listener, so it only dismisses.
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(context.getResources().getString(R.string.info))
                .setMessage(context.getResources().getString(R.string.restore_db_confirm))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        doConfirmRestoreDB(context, fromFile);
                    }
                })
                .setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * The title names one randomly chosen entry of confirmItemArray, and the restore runs only
     * when the user taps that same entry. Any other pick closes the list dialog and changes
     * nothing.
     */
    public static void doConfirmRestoreDB(final Context context, final File fromFile) {
        String[] items = context.getResources().getStringArray(R.array.confirmItemArray);
        Random randInt = new Random();
        final int correct = randInt.nextInt(items.length);
        new AlertDialog.Builder(context)
                .setTitle(new StringBuilder().append(context.getResources().getString(R.string.pick_to_confirm)).append(" ").append(items[correct]).toString())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == correct) {
                            try {
                                File sd = Environment.getExternalStorageDirectory();
                                Environment.getDataDirectory();

                                if (sd.canWrite()) {
                                    File currentDB = new File(new StringBuilder().append(DBAdapter.DB_PATH).append("/").append("t2expense.db").toString());
                                    try {
                                        // Opens the database file at DB_PATH as a check. A null
                                        // result shows an error dialog and an exception here is
                                        // ignored; in both cases the code below still runs.
                                        SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(currentDB.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                                        if (checkDB == null) {
                                            new AlertDialog.Builder(context)
                                                    .setTitle(context.getResources().getString(R.string.error))
                                                    .setMessage("Database is corupted!\nRestore database failed!").show();
                                        } else {
                                            checkDB.close();
                                        }
                                    } catch (Exception ignore) {

                                    }
                                    // The copy runs only when a database file already exists at
                                    // DB_PATH. It overwrites that file in place with the backup's
                                    // bytes and then sets DBAdapter.mDBConnection to null.
                                    if (currentDB.exists()) {
                                        FileChannel src = new FileInputStream(fromFile).getChannel();
                                        FileChannel dst = new FileOutputStream(currentDB).getChannel();
                                        dst.transferFrom(src, 0, src.size());
                                        src.close();
                                        dst.close();
                                        // reset connection
                                        DBAdapter.mDBConnection = null;
                                    }
                                    // refresh casts the context to Activity, so this dialog must
                                    // be started from an Activity. It resets the current user id
                                    // and relaunches the app's launch activity.
                                    Utils.refresh((Activity) context);
                                }
                            } catch (Exception e) {
                                // Any failure, including a missing fromFile (FileInputStream
                                // throws), is reported through the db_restore_failed format string
                                // with the exception message.
                                String msg = String.format(context.getResources().getString(R.string.db_restore_failed), e.getMessage());
                                Utils.alert(context, msg);
                            }
                        }
                    }
                }).create().show();
    }

    public static void toastSaveSuccess(Context cxt) {
        Toast.makeText(cxt, cxt.getResources().getString(R.string.saved_success), Toast.LENGTH_SHORT)
                .show();
    }

    public static void toastSaveFailed(Context cxt) {
        Toast.makeText(cxt, cxt.getResources().getString(R.string.saved_failed), Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Opens HelpActivity, passing the bookmark as the "bookmark" extra.
     */
    public static void showHelp(Context cxt, String bookmark) {
        Intent intent = new Intent(cxt, HelpActivity.class);
        intent.putExtra("bookmark", bookmark);
        cxt.startActivity(intent);
    }

    /**
     * Parses in the given radix, e.g. ("ff", 16) gives 255. Any failure, including null text or an
     * unsupported radix, gives 0.
     */
    public static long parseLong(String longValue, int i) {

        long result = 0;
        try {
            result = Long.parseLong(longValue, i);
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    /**
     * Only users without the gold licence are affected. With no recent ad click, it posts an ad
     * load to the UI thread and returns true. After a recent click it stops and hides the ad view
     * and returns false, and licensed users also get false. The layout must contain R.id.adView.
     */
    public static boolean showAds(Activity activity) {

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        final MyApplication appState = ((MyApplication) activity.getApplicationContext());
        if (!appState.isLicensedGold()) {

            if (!isAdsClicked(activity, preferences)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdView adView = (AdView) activity.findViewById(R.id.adView);
                        adView.loadAd(new AdRequest());
                        // The listener gets the same preferences that isAdsClicked reads.
                        adView.setAdListener(new AdsListener(preferences));
                    }
                });
                return true;
            } else {
                AdView adView = (AdView) activity.findViewById(R.id.adView);
                adView.stopLoading();
                adView.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Only unlicensed users are checked. When Detector.isAdFreeInstalled returns true, a message
     * dialog is shown and nothing else changes.
     */
    public static void adFreeDetect(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        MyApplication appState = ((MyApplication) context.getApplicationContext());
        if (!appState.isLicensedGold()) {
            boolean flag = Detector.isAdFreeInstalled(context);
            if (flag) {
                Utils.message(context, context.getResources().getString(R.string.ad_free_detected_msg), context.getResources().getString(R.string.ad_free_detected_title));
            }
        }

    }

    /**
     * A stored 0, which is also the default when the key is absent, means no click and yields
     * null. Any other value is read as epoch milliseconds.
     */
    public static Calendar getLastAdsClick(SharedPreferences preferences) {

        long lastClick = preferences.getLong("last_ads_click", 0);
        Calendar lastDate = (lastClick == 0) ? null : Calendar.getInstance();
        if (lastDate != null) {
            lastDate.setTimeInMillis(lastClick);
        }
        return lastDate;

    }

    /**
     * Stores the value under last_ads_click, which getLastAdsClick reads back as epoch
     * milliseconds; storing 0 clears it.
     */
    public static void setLastAdsClick(SharedPreferences preferences, long duration) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_ads_click", duration);
        editor.commit();
    }

    /**
     * True when a click was recorded more than 5 seconds ago and at most 3 calendar days back. A
     * click within the last 5 seconds, or one stored in the future (negative gap), takes the else
     * branch below and returns false.
     */
    public static boolean isAdsClicked(Context context, SharedPreferences preferences) {

        boolean recentlyClicked = false;
        int warnSeconds = 5;
        Calendar now = Calendar.getInstance();
        Calendar lastDate = getLastAdsClick(preferences);

        if (lastDate != null) {

            if (now.getTimeInMillis() - lastDate.getTimeInMillis() > 1000 * warnSeconds) {
                // dayDiff sets both calendars to midnight, so calendar days are compared: a gap of
                // 3 days still counts as recent and 4 does not. Both calendars are local to this
                // method, so the mutation does not leak.
                long d = Utils.dayDiff(now, lastDate);
                if (d <= 3) {
                    recentlyClicked = true;
                }
            } else {
                // The record is cleared to 0 and a warning with the number of seconds to wait is
                // shown, so the next call sees no click at all.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("last_ads_click", 0L);
                editor.commit();
                String message = String.format(context.getResources().getString(R.string.warn_wait_ads_to_load), warnSeconds);
                Utils.alert(context, message);
            }
        }
        return recentlyClicked;

    }

    /**
     * my.key in the license folder, created empty if missing. On failure it only logs, without a
     * dialog, and returns null.
     */
    public static File getKeyFile(Context cxt) {

        File file = null;
        String path = null;
        try {
            path = new StringBuilder().append(getLicenseDir()).append("/my.key").toString();
            file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            Log.e("t2expense", e.getMessage());
            file = null;
        }
        return file;
    }

    /**
     * FileWriter opens without append mode, so the previous key is truncated; append only adds to
     * the new, empty content. An IOException shows a dialog with the file's absolute path.
     */
    public static void saveKeyFile(Context cxt, String key) {

        File file = getKeyFile(cxt);
        try {
            FileWriter writer = new FileWriter(file);
            writer.append(key);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            alert(cxt, new StringBuilder().append(cxt.getResources().getString(R.string.file_access_error)).append(" ").append(file.getAbsoluteFile()).toString());
            Log.e("t2expense", e.getMessage());
        }
    }

    // Define the File Write Function.
    public void WriteSettings(Context context, String data) {
        // Try-catch block for file exceptions
        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;

        try {
            // settings.dat lives in app-private internal storage, and MODE_PRIVATE replaces any
            // previous contents.
            fOut = context.openFileOutput("settings.dat", Context.MODE_PRIVATE);
            osw = new OutputStreamWriter(fOut);
            // Write the string to the file
            osw.write(data);
            // Ensure that everything is
            // really written out and close
            osw.flush();
            Toast.makeText(context, "Settings saved", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Settings not saved", Toast.LENGTH_SHORT).show();
        } finally {
            try {
                osw.close();
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Define the File Read Function.
    public String readSettings(Context context) {
        // Define a string variable to hold the data read from the file
        String data = null;

        // Try-catch block for file exceptions
        FileInputStream fIn = null;
        InputStreamReader isr = null;
        char[] inputBuffer = new char[255];

        try {
            // Reads the private settings.dat that WriteSettings writes. A missing file shows the
            // failure toast and returns null.
            fIn = context.openFileInput("settings.dat");
            isr = new InputStreamReader(fIn);
            // Fill the Buffer with data from the file
            isr.read(inputBuffer);
            // Transform the chars to a String
            data = new String(inputBuffer);
            // Show it in a Toast
            Toast.makeText(context, "Settings read", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Settings not read", Toast.LENGTH_SHORT).show();
        } finally {
            try {
                if (isr != null) {
                    isr.close();
                }
                if (fIn != null) {
                    fIn.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Return the data from the function
        return data;
    }

    // Imports transactions from a CSV file
    public static boolean doImport(Context cxt, DBAdapter dbAdapter, String mChosenFile) {
        BufferedReader in = null;
        // dbOpened and inTransaction tell the finally block what to undo if an exception ends the
        // import early. The normal path clears both right after closing.
        boolean dbOpened = false;
        boolean inTransaction = false;
        try {

            StringBuffer messages = new StringBuffer();
            int successCount = 0;
            int failedCount = 0;
            String sCurrentLine;
            int i = 0;

            in = new BufferedReader(new FileReader(mChosenFile));
            dbAdapter.openDataBase();
            dbOpened = true;
            // Every insert in the loop runs inside this one transaction, including the users,
            // categories, accounts and payment statuses created on the fly.
            dbAdapter.beginTransaction();
            inTransaction = true;
            while ((sCurrentLine = in.readLine()) != null) {
                if (i++ > 0) {
                    if (i == 198) {
                        System.out.println("xxxxxxxxxxxxx");
                    }

                    // Splits on commas followed by an even number of quote characters, i.e. commas
                    // outside quoted fields, so "a,b","c" gives two tokens. Each row needs the 20
                    // fields in export order. A shorter row throws ArrayIndexOutOfBoundsException,
                    // which ends the whole import through the outer catch.
                    String[] token = sCurrentLine.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
                    int idx = 0;
                    // The date must be in the application display pattern, as exported. An
                    // unparsable date becomes null, and the row is then rejected by the blank-date
                    // check below.
                    String date = Utils.formatDateToSQLStyle(Utils.toStringStrippedQuote(token[idx++]));
                    String time = Utils.formatTime(Utils.toStringStrippedQuote(token[idx++]));
                    String amount = Utils.toStringStrippedQuote(token[idx++]);
                    String reason = Utils.toStringStrippedQuote(token[idx++]);
                    String category = Utils.toStringStrippedQuote(token[idx++]);
                    String account = Utils.toStringStrippedQuote(token[idx++]);
                    String paymentStatus = Utils.toStringStrippedQuote(token[idx++]);
                    String user = Utils.toStringStrippedQuote(token[idx++]);
                    // Only "+" maps to income; every other value, including an empty field, maps
                    // to expense.
                    String type = "+".equals(Utils.toStringStrippedQuote(token[idx++])) ? "income" : "expense";
                    String receipt = Utils.toStringStrippedQuote(token[idx++]);
                    String receipt_img = Utils.toStringStrippedQuote(token[idx++]);
                    String description = Utils.toStringStrippedQuote(token[idx++]);
                    String repeatFlag = Utils.toStringStrippedQuote(token[idx++]);
                    // Accepts both the export's Yes/No text and a numeric flag: "Yes" gives 1, and
                    // "No" goes through toInteger and gives 0.
                    int isRepeat = "Yes".equalsIgnoreCase(repeatFlag) ? 1 : Utils.toInteger(repeatFlag);
                    int repeatId = Utils.toInteger(Utils.toStringStrippedQuote(token[idx++]));
                    String tags = Utils.toStringStrippedQuote(token[idx++]);
                    String transferId = Utils.toStringStrippedQuote(token[idx++]);
                    String contact = Utils.toStringStrippedQuote(token[idx++]);
                    String returnDate = Utils.formatDateToSQLStyle(Utils.toStringStrippedQuote(token[idx++]));
                    int isLoans = Utils.toInteger(Utils.toStringStrippedQuote(token[idx++]));
                    int loansId = Utils.toInteger(Utils.toStringStrippedQuote(token[idx++]));

                    Long userId = null;
                    Long accountId = null;
                    Long paymentStatusId = null;
                    Long categoryId = null;
                    boolean isError = false;

                    // Only the first missing required field is reported for a row, checked in the
                    // order user, type, date, account, payment status. Amount is not checked.
                    if (Utils.isBlank(user)) {
                        isError = true;
                        messages.append(String.format(cxt.getResources().getString(R.string.data_not_found), cxt.getResources().getString(R.string.user_name)));
                        messages.append("\n");
                    } else if (Utils.isBlank(type)) {
                        isError = true;
                        messages.append(String.format(cxt.getResources().getString(R.string.data_not_found), cxt.getResources().getString(R.string.transaction_type)));
                        messages.append("\n");
                    } else if (Utils.isBlank(date)) {
                        isError = true;
                        messages.append(String.format(cxt.getResources().getString(R.string.data_not_found), cxt.getResources().getString(R.string.transaction_date)));
                        messages.append("\n");
                    } else if (Utils.isBlank(account)) {
                        isError = true;
                        messages.append(String.format(cxt.getResources().getString(R.string.data_not_found), cxt.getResources().getString(R.string.account)));
                        messages.append("\n");
                    } else if (Utils.isBlank(paymentStatus)) {
                        isError = true;
                        messages.append(String.format(cxt.getResources().getString(R.string.data_not_found), cxt.getResources().getString(R.string.payment_status)));
                        messages.append("\n");
                    }

                    // A positive transfer id must already exist in the transfer table. A null or
                    // zero query result rejects the row with a message naming the reason text.
                    if (Utils.toInteger(transferId) > 0) {
                        String query = "select id from transfer where id = ?";
                        Double count = dbAdapter.queryForDouble(query, new String[] {transferId});
                        if (count == null || count.intValue() == 0) {
                            isError = true;
                            messages.append(String.format(cxt.getResources().getString(R.string.data_not_found),
                                    new StringBuilder(cxt.getResources().getString(R.string.transfer)).append("(").append(reason)
                                            .append(")").toString()));
                            messages.append("\n");
                        }
                    }

                    // skip errors
                    if (!isError) {
                        // find user, create if not exist
                        String query = "select id from user where name=?";
                        // Lookups use exact names. No match leaves the id null, which isBlank
                        // catches; a new row is then inserted with order_no 9999 and a note is
                        // added to the report.
                        HashMap<String, Object> map = dbAdapter.getRecord(query, new String[] {user});
                        if (map != null) {
                            userId = Utils.toLong(map.get("id"));
                        }
                        if (Utils.isBlank(userId)) {
                            ContentValues initialValues = new ContentValues();
                            initialValues.put("name", user);
                            initialValues.put("order_no", 9999);
                            userId = dbAdapter.insertRecordsInDB("user", null, initialValues);
                            messages.append(String.format(cxt.getResources().getString(R.string.import_auto_created), cxt.getResources()
                                    .getString(R.string.user),
                                    user));
                            messages.append("\n");
                        }

                        // find category, create if not exist
                        if (cxt.getResources().getString(R.string.no_category).equalsIgnoreCase(category)) {
                            // The localized no_category label maps to id 0. isBlank(0L) is false,
                            // so no category row is created for it.
                            categoryId = 0L;
                        } else {
                            query = "select id from category where name=? and type=?";
                            // Categories are matched on name and type together, so the same name
                            // can exist once for income and once for expense.
                            HashMap<String, Object> map1 = dbAdapter.getRecord(query, new String[] {category, type});
                            if (map1 != null) {
                                categoryId = Utils.toLong(map1.get("id"));
                            }
                        }
                        if (Utils.isBlank(categoryId)) {
                            ContentValues initialValues = new ContentValues();
                            initialValues.put("name", category);
                            initialValues.put("type", type);
                            categoryId = dbAdapter.insertRecordsInDB("category", null, initialValues);
                            messages.append(String.format(cxt.getResources().getString(R.string.import_auto_created), cxt.getResources()
                                    .getString(R.string.category),
                                    category));
                            messages.append("\n");
                        }

                        // find account, create if not exist
                        query = "select a.id from account a inner join user u on a.user_id = u.id where a.name=? and u.name=?";
                        // Accounts are matched on account name and the owner's user name. An
                        // auto-created account is attached to userId and inserted without a
                        // currency value.
                        map = dbAdapter.getRecord(query, new String[] {account, user});
                        if (map != null) {
                            accountId = Utils.toLong(map.get("id"));
                        }
                        if (Utils.isBlank(accountId)) {
                            ContentValues initialValues = new ContentValues();
                            initialValues.put("name", account);
                            initialValues.put("user_id", userId);
                            initialValues.put("order_no", 9999);
                            accountId = dbAdapter.insertRecordsInDB("account", null, initialValues);
                            messages.append(String.format(cxt.getResources().getString(R.string.import_auto_created), cxt.getResources()
                                    .getString(R.string.account),
                                    account));
                            messages.append("\n");
                        }

                        // find payment status, create if not exist
                        query = "select id from payment_status where name=?";
                        // Payment statuses are looked up by name only, and missing ones are
                        // created with order_no 9999 like users.
                        map = dbAdapter.getRecord(query, new String[] {paymentStatus});
                        if (map != null) {
                            paymentStatusId = Utils.toLong(map.get("id"));
                        }
                        if (Utils.isBlank(paymentStatusId)) {
                            ContentValues initialValues = new ContentValues();
                            initialValues.put("name", paymentStatus);
                            initialValues.put("order_no", 9999);
                            paymentStatusId = dbAdapter.insertRecordsInDB("payment_status", null, initialValues);
                            messages.append(String.format(cxt.getResources().getString(R.string.import_auto_created), cxt.getResources()
                                    .getString(R.string.payment_status), paymentStatus));
                            messages.append("\n");
                        }

                        // OK, Let's save...
                        ContentValues initialValues = new ContentValues();
                        // The amount is stored as the text from the file without parsing, and
                        // last_update is set to the import time.
                        initialValues.put("date", date);
                        initialValues.put("time", time);
                        initialValues.put("amount", amount);
                        initialValues.put("type", type);
                        initialValues.put("category", categoryId);
                        initialValues.put("account", accountId);
                        initialValues.put("payment_status", paymentStatusId);
                        initialValues.put("user", userId);
                        initialValues.put("reason", reason);
                        initialValues.put("description", description);
                        initialValues.put("ref", receipt);
                        initialValues.put("receipt_img", receipt_img);
                        initialValues.put("last_update", Utils.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"));
                        initialValues.put("is_repeat", isRepeat);
                        initialValues.put("repeat_id", repeatId);
                        initialValues.put("tags", tags);
                        initialValues.put("transfer_id", transferId);
                        initialValues.put("contact", contact);
                        initialValues.put("return_date", returnDate);
                        initialValues.put("is_loans", isLoans);
                        initialValues.put("loans_id", loansId);

                        long result = dbAdapter.insertRecordsInDB("transactions", null, initialValues);
                        // An insert that returns -1 adds to neither counter, so success and
                        // failure counts can add up to less than the number of data rows.
                        successCount = (result != -1) ? successCount + 1 : successCount;

                    } else {
                        failedCount++;
                    }
                }
                System.out.println(i);
            }

            // On success the transaction is ended and both flags cleared before the summary, so
            // the finally block does not end or close a second time.
            dbAdapter.endTransaction();
            inTransaction = false;
            dbAdapter.close();
            dbOpened = false;
            in.close();

            // The summary dialog shows the success and failure counts, then the per-row messages
            // collected above.
            String msg = String.format(cxt.getResources().getString(R.string.n_success), successCount) + "\n"
                    + String.format(cxt.getResources().getString(R.string.n_failed), failedCount);
            msg += new StringBuilder().append("\n-----------\n").append(messages.toString()).toString();
            Utils.info(cxt, msg);
            return true;

        } catch (Exception e) {
            // Any exception, including a malformed row, ends up here. The finally block still ends
            // the transaction, closes the adapter and closes the reader.
            Log.e("t2expense", e.getMessage());
            alert(cxt, cxt.getResources().getString(R.string.import_failed));
        } finally {
            if (inTransaction) {
                dbAdapter.endTransaction();
            }
            if (dbOpened) {
                dbAdapter.close();
            }
            closeQuietly(in);
        }
        return false;
    }

    // Exports the listed transactions to a CSV file
    public static boolean doExportCSV(Context cxt, ListAdapter adapter) {

        // Nothing is written for a null or empty adapter; a toast explains why and false is
        // returned.
        if (adapter == null || adapter.getCount() <= 0) {
            Toast.makeText(cxt, cxt.getResources().getString(R.string.no_data_to_export), Toast.LENGTH_LONG).show();
            return false;
        }

        FileOutputStream fOut = null;
        try {
            // getCSVFile has already shown its own error dialog when it returns null, so no second
            // message is needed here.
            File file = getCSVFile(cxt);
            if (file == null) {
                return false;
            }
            fOut = new FileOutputStream(file);
            OutputStreamWriter osw = new OutputStreamWriter(fOut, "UTF-8");
            // Writes U+FEFF as the first character, which UTF-8 encodes as the three-byte
            // byte-order mark. doImport skips the first line, so the mark never reaches a parsed
            // field.
            osw.write(0xFEFF);

            // The header labels are localized, in the same 20-column order that doImport reads by
            // position. Reordering columns here requires the same change there.
            StringBuilder sb = new StringBuilder();
            sb.append(cxt.getResources().getString(R.string.date));
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.time));
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.amount));
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.transaction_title));
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.category));
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.account));
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.payment_status));
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.user));
            sb.append(",");
            sb.append(new StringBuilder().append(cxt.getResources().getString(R.string.income)).append("/")
                    .append(cxt.getResources().getString(R.string.expense)).toString());
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.receipt));
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.receipt_photo));
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.description));
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.repeat_transaction));
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.repeat_id));
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.tags));
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.transfer));
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.contact));
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.returned_date));
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.loans_borrow)
                    );
            sb.append(",");
            sb.append(cxt.getResources().getString(R.string.loans_id));
                    
            sb.append("\n");
            osw.write(Utils.toString(sb));

            for (int i = 0; i < adapter.getCount(); i++) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> data = (HashMap<String, Object>) adapter.getItem(i);
                StringBuilder sb1 = new StringBuilder();
                // Every value except an absent time is wrapped in quotes. Free-text fields double
                // their embedded quotes, which toStringStrippedQuote reverses on import.
                sb1.append("\"" + Utils.formatDateFromSQLStyle(Utils.toString(data.get("date"))) + "\"");
                sb1.append(",");
                // A null time writes an empty, unquoted field, so the column count stays the same.
                sb1.append((data.get("time") != null) ? "\"" + Utils.formatTime(Utils.toString(data.get("time"))) + "\"" : "");
                sb1.append(",");
                sb1.append("\"" + Utils.toString(data.get("amount")) + "\"");
                sb1.append(",");
                sb1.append("\"" + Utils.toString(data.get("reason")).replace("\"", "\"\"") + "\"");
                sb1.append(",");
                // A null category is written as the localized no_category label, which doImport
                // maps back to category id 0.
                sb1.append("\"" + ((data.get("category") != null) ? Utils.toString(data.get("category")).replace("\"", "\"\"") : cxt.getResources().getString(R.string.no_category)) + "\"");
                sb1.append(",");
                sb1.append("\"" + Utils.toString(data.get("account")).replace("\"", "\"\"") + "\"");
                sb1.append(",");
                sb1.append("\"" + Utils.toString(data.get("payment_status")).replace("\"", "\"\"") + "\"");
                sb1.append(",");
                sb1.append("\"" + Utils.toString(data.get("user_name")).replace("\"", "\"\"") + "\"");
                sb1.append(",");
                // Expense becomes "-" and every other type becomes "+", so on re-import any
                // non-expense row comes back as income.
                sb1.append("\"" + (("expense".equalsIgnoreCase(Utils.toString(data.get("type"))) ? "-" : "+")) + "\"");
                sb1.append(",");
                sb1.append("\"" + Utils.toString(data.get("ref")).replace("\"", "\"\"") + "\"");
                sb1.append(",");
                sb1.append("\"" + Utils.toString(data.get("receipt_img")) + "\"");
                sb1.append(",");
                sb1.append("\"" + Utils.toString(data.get("description")).replace("\"", "\"\"") + "\"");
                sb1.append(",");
                // is_repeat is written as Yes/No, which doImport turns back into 1/0.
                sb1.append("\"" + ((Utils.toInteger(data.get("is_repeat")) > 0) ? "Yes" : "No") + "\"");
                sb1.append(",");
                sb1.append("\"" + Utils.toInteger(data.get("repeat_id")) + "\"");
                sb1.append(",");
                sb1.append("\"" + Utils.toString(data.get("tags")).replace("\"", "\"\"") + "\"");
                sb1.append(",");
                sb1.append("\"" + Utils.toString(data.get("transfer_id")) + "\"");
                sb1.append(",");
                sb1.append("\"" + Utils.toString(data.get("contact")).replace("\"", "\"\"") + "\"");
                sb1.append(",");
                sb1.append("\"" + Utils.toString(Utils.formatDateFromSQLStyle(Utils.toString(data.get("return_date")))) + "\"");
                sb1.append(",");
                sb1.append("\"" + Utils.toString(data.get("is_loans")) + "\"");
                sb1.append(",");
                sb1.append("\"" + Utils.toString(data.get("loans_id")) + "\"");
                sb1.append("\n");
                osw.write(Utils.toString(sb1));
            }

            osw.flush();
            // The writer is flushed so all buffered text reaches fOut before the file is closed.
            // closeQuietly in finally covers the error paths.
            fOut.close();
            // Message
            new AlertDialog.Builder(cxt)
                    .setMessage(new StringBuilder().append(cxt.getResources().getString(R.string.csv_export_success)).append("\n")
                            .append(file.getAbsolutePath()).toString())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(cxt.getResources().getString(R.string.export))
                    .setPositiveButton(R.string.share_file, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_SUBJECT, cxt.getResources().getString(R.string.exported_file_email_subject));
                                i.putExtra(Intent.EXTRA_TEXT, cxt.getResources().getString(R.string.exported_file_email_subject));
                                i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
                                cxt.startActivity(i);
                            } catch (ActivityNotFoundException ex) {
                                // With no app able to handle ACTION_SEND, the error is logged and
                                // a toast is shown instead.
                                Log.e("com.t2.t2expense.Utils", ex.getMessage());
                                Toast.makeText(cxt, cxt.getResources().getString(R.string.no_email_clients),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).setNegativeButton(R.string.ok, null).create().show();
            return true;
        } catch (IOException e) {
            Log.e("t2expense", e.getMessage());
            alert(cxt, cxt.getResources().getString(R.string.csv_export_failed));
        } finally {
            closeQuietly(fOut);
        }
        return false;
    }

    /**
     * Writes to the activity's own preferences (getPreferences), not to the default shared
     * preferences that the other helpers here read.
     */
    public static void savePreferences(Activity act, String key, String value) {
        SharedPreferences mPrefs = act.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns null when the package lookup fails.
     */
    public static String getVersionName(Context cxt) {
        String versionName;
        try {
            versionName = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0).versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("com.t2.t2expense.Utils", e.getMessage());
        }
        return null;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getVersionCode(Context cxt) {
        int code = 0;
        try {
            code = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("com.t2.t2expense.Utils", e.getMessage());
        }
        return code;
    }

    /**
     * Collects every comma-separated, trimmed, non-empty tag from all transactions, removes
     * duplicates through the map keys and sorts them. Matching is case-sensitive, so "Food" and
     * "food" are both kept. With no transactions it returns null; with transactions but no tags it
     * returns an empty array.
     */
    public static String[] getTagsList(DBAdapter dbAdapter) {

        String[] uniqueTagList = null;
        dbAdapter.openDataBase();
        String query = "select tags from transactions";
        ArrayList<HashMap<String, Object>> tagsList = dbAdapter.getMapList(query, null);
        dbAdapter.close();
        HashMap<String, Boolean> uniqueTags = new HashMap<String, Boolean>();
        if (tagsList.size() > 0 ) {

            for (int i = 0; i < tagsList.size(); i++) {

                String[] tags = Utils.toString(tagsList.get(i).get("tags")).split(",");

                for (int j = 0; j < tags.length; j++) {

                    String tag = tags[j].trim();
                    if (tag.length() > 0) {
                        uniqueTags.put(tag, true);
                    }
                }
            }

            uniqueTagList = new String[uniqueTags.size()];
            int i = 0;
            for (Map.Entry<String, Boolean> entry : uniqueTags.entrySet()) {
                uniqueTagList[i++] = entry.getKey();
            }
            Arrays.sort(uniqueTagList);
        }
        return uniqueTagList;
    }

    /**
     * Floating-point division: 25 of 200 gives 12.5, and a total of 0 gives Infinity or NaN
     * instead of throwing.
     */
    public static double percentOf(double amount, double total) {
        return (amount / total) * 100;
    }

    /**
     * Reads the CSS asset for the report type into a buffer, adding '\n' after each line. A read
     * error is swallowed, and whatever was read so far is returned.
     */
    public static StringBuffer getReportStyleSheet(Context context, int reportType) {
        StringBuffer content = new StringBuffer();
        String fileName = null;
        switch (reportType) {
            case Constant.REPORT_SUMMARIED:
                fileName = "report_summarized.css";
                break;
            case Constant.REPORT_DETAILED:
                fileName = "report_detailed.css";
                break;
            case Constant.REPORT_CASHBOOK:
                fileName = "report_cashbook.css";
                break;
            case Constant.REPORT_TAGS:
                fileName = "report_tags.css";
                break;
        }

        BufferedReader br = null;
        try {
            InputStreamReader reader = new InputStreamReader(context.getAssets().open(fileName), "UTF-8");
            br = new BufferedReader(reader);
            String line;
            while ((line = br.readLine()) != null) {
                content.append(line);
                content.append('\n');
            }
        } catch (IOException e) {

        } finally {
            closeQuietly(br);
        }
        return content;
    }

    /**
     * The request code is used three times: as an extra, as the id appended to the intent's data
     * URI, and as the PendingIntent request code. The data URI makes intents with different codes
     * distinct, since extras do not count in intent matching. FLAG_UPDATE_CURRENT then updates a
     * matching PendingIntent, so scheduling the same code again replaces the earlier alarm.
     */
    public static void scheduleTask(Context context, int requestCode, Date startDateTime, long interval, int elapseMode, boolean repeatMode,
            String... param) {

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MyAlarmReceiver.class);
        Bundle extras = new Bundle();
        extras.putInt("requestCode", requestCode);
        intent.putExtras(extras);
        // The data URI carries the request code so that intents for different codes do not match
        // each other.
        intent.setData(ContentUris.withAppendedId(Uri.EMPTY, requestCode));
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (repeatMode) {
            mgr.setRepeating(elapseMode, startDateTime.getTime(), interval, pi); // repeating
        } else {
            mgr.set(elapseMode, startDateTime.getTime(), pi);
        }
    }

    /**
     * Uses the transaction id as the request code and adds loans_mode 1. AlarmManager.set makes a
     * one-shot alarm at startDateTime.
     */
    public static void scheduleLoansReminder(Context context, int transactionId, Date startDateTime, long interval, int elapseMode) {

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MyAlarmReceiver.class);
        Bundle extras = new Bundle();
        extras.putInt("requestCode", transactionId);
        extras.putInt("loans_mode", 1);
        intent.putExtras(extras);
        intent.setData(ContentUris.withAppendedId(Uri.EMPTY, transactionId));
        PendingIntent pi = PendingIntent.getBroadcast(context, transactionId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mgr.set(elapseMode, startDateTime.getTime(), pi);
    }

    /**
     * Rebuilds an intent matching the one scheduleLoansReminder made (same class, data URI and
     * request code), so the PendingIntent resolves to the same one and cancel removes that alarm.
     */
    public static void cancelLoansReminder(Context context, int transactionId) {

        Intent intent = new Intent(context, MyAlarmReceiver.class);
        Bundle extras = new Bundle();
        extras.putInt("requestCode", transactionId);
        extras.putInt("loans_mode", 1);
        intent.putExtras(extras);
        intent.setData(ContentUris.withAppendedId(Uri.EMPTY, transactionId));
        PendingIntent sender = PendingIntent.getBroadcast(context, transactionId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Same matching rebuild as cancelLoansReminder, but for alarms set by scheduleTask.
     */
    public static void cancelScheduledTask(Context context, int requestCode) {
        Intent intent = new Intent(context, MyAlarmReceiver.class);
        Bundle extras = new Bundle();
        extras.putInt("requestCode", requestCode);
        intent.putExtras(extras);
        intent.setData(ContentUris.withAppendedId(Uri.EMPTY, requestCode));
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Splits a list of row maps into two parallel string arrays stored under key1 and key2,
     * keeping row order and turning null values into "". If key1 equals key2, the result holds a
     * single entry.
     */
    public static HashMap<String, String[]> extractPair(String key1, String key2, ArrayList<HashMap<String, Object>> dataList) {

        String[] value1 = new String[dataList.size()];
        String[] value2 = new String[dataList.size()];
        int i = 0;
        for (HashMap<String, Object> hashMap : dataList) {
            value1[i] = Utils.toString(hashMap.get(key1));
            value2[i] = Utils.toString(hashMap.get(key2));
            i++;
        }
        HashMap<String, String[]> pair = new HashMap<String, String[]>();
        pair.put(key1, value1);
        pair.put(key2, value2);
        return pair;
    }

    /**
     * Loads the budget list when the budget notify percent setting is enabled.
     * 
     * @param context
     */
    public static void notifyBudget(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int budgetNotifyPercent = Utils.toInteger(preferences
                .getString("pref_budget_notify", "0"));
        // pref_budget_notify is stored as a string, so an unset or invalid value becomes 0 through
        // toInteger and DBService.getAllBudgetList is skipped.
        if (budgetNotifyPercent > 0) {
            DBService.getAllBudgetList(context);
        }
    }

    // shows the status bar message
    public static void showNotificationMessage(Context context, int id, String contentTitle, String contentText, Class<?> targetActivity,
            boolean vibrate, boolean autoCancel, int icon) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int notifyID = id;
        CharSequence tickerText = context.getString(R.string.app_name);
        long when = System.currentTimeMillis();

        // Uses the older Notification constructor, with the app name as ticker text and the
        // current time as the timestamp.
        Notification notification = new Notification(icon, tickerText, when);
        if (targetActivity != null) {
            // Opens targetActivity with param_transaction set to expense. Request code 0 with
            // FLAG_UPDATE_CURRENT means later notifications for the same activity reuse and update
            // one PendingIntent.
            Intent notificationIntent = new Intent(context.getApplicationContext(), targetActivity);
            notificationIntent.putExtra("param_transaction", "expense");
            PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        } else {
            // Without a target, an empty Intent is wrapped so that setLatestEventInfo still
            // receives a content intent.
            notification.setLatestEventInfo(context, contentTitle, contentText, PendingIntent.getActivity(context, 0, new Intent(), 0));
        }

        // Notify user
        if (vibrate) {
            // Vibration and auto-cancel are combined with bitwise OR, so other defaults and flags
            // are kept.
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (autoCancel) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        // Posting with an id already in use replaces the earlier notification with that id.
        mNotificationManager.notify(notifyID, notification);
    }

    /**
     * Plain String.format; the context is not read, and a pattern with more specifiers than params
     * throws MissingFormatArgumentException.
     */
    public static String getMessage(Context context, String pattern, String... params) {
        return String.format(pattern, params);
    }

    /**
     * Queries the calendars table and returns the first calendar's id under "calendarId" plus the
     * ContentResolver. It returns null when the query returns null or no rows, or when reading a
     * row throws.
     */
    public static HashMap<String, Object> getCalendarApp(Context cxt) {
        HashMap<String, Object> result = null;

        ContentResolver cr = cxt.getContentResolver();
        Cursor cursor;
        String[] proj;
        // API level 15 and above query calendar_displayName, and earlier levels query displayName.
        if (Integer.parseInt(Build.VERSION.SDK) >= 15) {
            proj = new String[] {"_id", "calendar_displayName"};
        } else {
            proj = new String[] {"_id", "displayName"};
        }
        cursor = cr.query(Uri.parse(getCalendarUriBase() + "/calendars"), proj, null, null, null);
        if (cursor != null) {
            try {
                try {
                    if (cursor.moveToFirst()) {
                        String[] calNames = new String[cursor.getCount()];
                        int[] calIds = new int[cursor.getCount()];
                        for (int i = 0; i < calNames.length; i++) {
                            calIds[i] = cursor.getInt(0);
                            calNames[i] = cursor.getString(1);
                            cursor.moveToNext();
                        }
                        result = new HashMap<String, Object>();
                        result.put("calendarId", calIds[0]);
                        result.put("ContentResolver", cr);
                    }
                } catch (Exception e) {
                    Log.i("com.t2.t2expense.Utils", "No calendar app installed!");
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    public static String getCalendarUriBase() {
        String calendarUriBase = null;
        if (Build.VERSION.SDK_INT < 8) {
            calendarUriBase = "content://calendar";
        } else {
            calendarUriBase = "content://com.android.calendar";
        }
        return calendarUriBase;
    }

    /**
     * Inserts an event into the first calendar from getCalendarApp, with time zone UTC and
     * hasAlarm set. It returns the new id taken from the last path segment of the insert URI, or 0
     * when no calendar is found or the insert returns null.
     */
    public static long makeCalendarEvent(Context cxt, String title, String data, long dtstart, long dtend) {
        long eventID = 0;

        HashMap<String, Object> cal = getCalendarApp(cxt);

        if (cal != null) {
            ContentResolver cr = (ContentResolver) cal.get("ContentResolver");
            int calendarId = (Integer) cal.get("calendarId");
            ContentValues cv = new ContentValues();
            cv.put("calendar_id", calendarId);
            cv.put("title", title);
            cv.put("dtstart", dtstart);
            cv.put("hasAlarm", 1);
            cv.put("dtend", dtend);
            cv.put("eventTimezone", "UTC");
            cv.put("description", data);
            Uri newEvent = cr.insert(Uri.parse(getCalendarUriBase() + "/events"), cv); // Save event
            if (newEvent != null) {
                long id = Long.parseLong(newEvent.getLastPathSegment());
                ContentValues values = new ContentValues();
                values.put("event_id", id);
                // Adds a reminder row for the new event with method 1 and 15 minutes.
                values.put("method", 1);
                values.put("minutes", 15); // 15 minute reminder
                cr.insert(Uri.parse(getCalendarUriBase() + "/reminders"), values); // Set reminder
                return id;
            }
        }
        return eventID;
    }

    /**
     * A network that is still connecting also counts as online; no active network gives false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * For example, ("A", "Cash", "B", "Bank") gives A:Cash→B:Bank.
     */
    public static String buildTransferText(String fromUser, String fromAaccount, String toUser, String toAccount) {
        return new StringBuilder().append(fromUser).append(":").append(fromAaccount).append("\u2192").append(toUser).append(":").append(toAccount).toString();
    }

    /**
     * Drops the user prefix on any side whose user equals currentUser, e.g. currentUser A turns
     * A:Cash→B:Bank into Cash→B:Bank. user1 and user2 must not be null.
     */
    public static CharSequence buildTransferTextForRowItemExpense(String currentUser, String user1, String account1, String user2, String account2) {
        return new StringBuilder().append(user1.equals(currentUser) ? "" : user1 + ":").append(account1).append("\u2192").append(user2.equals(currentUser) ? "" : user2 + ":").append(account2).toString();
    }

    /**
     * Produces exactly the same text as the expense variant.
     */
    public static CharSequence buildTransferTextForRowItemIncome(String currentUser, String user1, String account1, String user2, String account2) {
        return new StringBuilder().append(user1.equals(currentUser) ? "" : user1 + ":").append(account1).append("\u2192").append(user2.equals(currentUser) ? "" : user2 + ":").append(account2).toString();
    }

    /**
     * An expense type (case ignored) uses the returned_to format and any other type uses
     * returned_from, with the loan reason appended in parentheses.
     */
    public static String getReturnReason(Context context, String contact, String type, String loandReason) {
        return type.equalsIgnoreCase("expense") ? new StringBuilder().append(
                String.format(context.getResources().getString(R.string.returned_to), contact)).append(" (").append(loandReason).append(")")
                .toString() :
                new StringBuilder().append(String.format(context.getResources().getString(R.string.returned_from), contact)).append(" (").append(loandReason).append(")")
                .toString();
    }

    public static Float toFloat(Object f) {
        float result = 0F;
        try {
            result = Float.parseFloat(f.toString());
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reschedules the reminder of one loan if it still qualifies: is_loans 1, a return date today
     * or later, an amount greater than the total of transactions linked by loans_id, and status 1.
     * The id is placed into the SQL text, so it must be a plain number.
     */
    public static void setLoansReminders(Context context, String transactionId) {

        DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
        dbAdapter.openDataBase();
        // Get non-settled, not outdated transaction with set repeat loans/borrow
        final String query = "SELECT * FROM transactions b WHERE id = "
                + transactionId
                + " AND b.is_loans = 1 AND b.return_date >= date('now', 'localtime')"
                + " AND (b.amount > (SELECT TOTAL(amount) FROM transactions WHERE loans_id = b.id)) AND b.status = 1";

        ArrayList<HashMap<String, Object>> loansList = dbAdapter.getMapList(query, null);
        dbAdapter.close();
        for (HashMap<String, Object> loan : loansList) {

            Date returnDate = Utils.toDate(Utils.toString(loan.get("return_date")), "yyyy-MM-dd");

            // Only loans with a return_time get an alarm. The time is split as H:m and applied to
            // the return date; seconds keep the current clock's value.
            if (Utils.isNotBlank(loan.get("return_time"))) {

                String[] returnTime = Utils.toString(loan.get("return_time")).split(":");
                java.util.Calendar scheduleTime = java.util.Calendar.getInstance();
                scheduleTime.setTime(returnDate);
                scheduleTime.set(java.util.Calendar.HOUR_OF_DAY, Utils.toInteger(returnTime[0]));
                scheduleTime.set(java.util.Calendar.MINUTE, Utils.toInteger(returnTime[1]));
                // The existing alarm for this loan is cancelled before the new one is set.
                cancelLoansReminder(context, Utils.toInteger(loan.get("id")));
                Utils.scheduleLoansReminder(context, Utils.toInteger(loan.get("id")), scheduleTime.getTime(), 1000 * 60 * 60 * 24,
                        AlarmManager.RTC_WAKEUP);
            }
        }

    }

    /**
     * Same qualifying query without the id filter. Each matching loan with a return time is
     * scheduled, and a matching PendingIntent replaces any earlier alarm.
     */
    public static void setAllLoansReminders(Context context) {

        DBAdapter dbAdapter = DBAdapter.getDBAdapterInstance(context);
        dbAdapter.openDataBase();
        // Get non-settled, not outdated transaction with set repeat loans/borrow
        final String query = "SELECT * FROM transactions b WHERE b.is_loans = 1 AND b.return_date >= date('now', 'localtime')"
                + " AND (b.amount > (SELECT TOTAL(amount) FROM transactions WHERE loans_id = b.id)) AND b.status = 1";

        ArrayList<HashMap<String, Object>> loansList = dbAdapter.getMapList(query, null);
        dbAdapter.close();
        for (HashMap<String, Object> loan : loansList) {

            Date returnDate = Utils.toDate(Utils.toString(loan.get("return_date")), "yyyy-MM-dd");
            if (Utils.isNotBlank(loan.get("return_time"))) {

                String[] returnTime = Utils.toString(loan.get("return_time")).split(":");
                java.util.Calendar scheduleTime = java.util.Calendar.getInstance();
                scheduleTime.setTime(returnDate);
                scheduleTime.set(java.util.Calendar.HOUR_OF_DAY, Utils.toInteger(returnTime[0]));
                scheduleTime.set(java.util.Calendar.MINUTE, Utils.toInteger(returnTime[1]));
                Utils.scheduleLoansReminder(context, Utils.toInteger(loan.get("id")), scheduleTime.getTime(), 1000 * 60 * 60 * 24,
                        AlarmManager.RTC_WAKEUP);
            }
        }
    }

    /**
     * Starts ACTION_SEND with text/html, addressed to the dev_email resource, with the message as
     * body text.
     */
    public static void sendDebug(Context context, String message) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/html");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] {context.getResources().getString(R.string.dev_email)});
        i.putExtra(Intent.EXTRA_SUBJECT, "T2Expense Debug");
        i.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(i);
    }

    /**
     * due is income minus expense, and the ending balance is the starting balance plus due. For
     * example, start 100, income 50 and expense 80 give due -30 and ending 70. All five values are
     * formatted with the same currency symbol.
     */
    public static void setTotalPanelValue(double startingBalance, double totalIncome, double totalExpense, T2ListView myList,
            String currencySymbol) {
        double due = totalIncome - totalExpense;
        
        double endingBalance = startingBalance + due;
        myList.setTotalIncome(Utils.toDoubleWithCurrency(totalIncome, currencySymbol));
        myList.setTotalExpense(Utils.toDoubleWithCurrency(totalExpense, currencySymbol));
        myList.setTotalBalance(Utils.toDoubleWithCurrency(due, currencySymbol));
        myList.setStartingBalance(Utils.toDoubleWithCurrency(startingBalance, currencySymbol));
        myList.setEndingBalance(Utils.toDoubleWithCurrency(endingBalance, currencySymbol));
    }

    /**
     * Shows tutorial 1 or 2 until its Got it button is tapped, tracked by the firststart_tut1 and
     * firststart_tut2 flags, which default to true. Closing the dialog with Back leaves the flag
     * set, so it shows again next time; other numbers do nothing.
     */
    public static void showTutorial(Context context, int tutNumber) {

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AlertDialog.Builder builder;
        AlertDialog alertDialog;
        View layout;

        switch (tutNumber) {
            case 1:
                boolean isTut1 = preferences.getBoolean("firststart_tut1", true);
                if (isTut1) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    layout = inflater.inflate(R.layout.tut_add_transaction_dialog,
                            null);

                    builder = new AlertDialog.Builder(context);
                    builder.setView(layout);
                    builder.setPositiveButton(R.string.gotit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("firststart_tut1", false);
                            editor.commit();
                            try {
                                finalize();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                }
                break;
            case 2:
                boolean isTut2 = preferences.getBoolean("firststart_tut2", true);
                if (isTut2) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    layout = inflater.inflate(R.layout.tut_transaction_list_dialog,
                            null);

                    builder = new AlertDialog.Builder(context);
                    builder.setView(layout);
                    builder.setPositiveButton(R.string.gotit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("firststart_tut2", false);
                            editor.commit();
                            try {
                                finalize();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                }
                break;
        }
    }

    /**
     * pref_font_size picks normal, large or huge (0, 1, 2), and style picks one of four text
     * styles (0 sub-label, 1 dark form label, 2 form label, 3 light list label). Other values
     * leave the text view unchanged.
     */
    public static void setTextAppearance(Activity activity, TextView textview, Context applicationContext, int style) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        int theme = toInteger(preferences.getString("pref_font_size", "0"));
        switch (theme) {
            case 0:
                // Normal
                if (style == 0) {
                    textview.setTextAppearance(applicationContext, R.style.list_sub_label_normal);
                } else if (style == 1) {
                    textview.setTextAppearance(applicationContext, R.style.form_label_dark_normal);
                } else if (style == 2) {
                    textview.setTextAppearance(applicationContext, R.style.form_label_normal);
                } else if (style == 3) {
                    textview.setTextAppearance(applicationContext, R.style.list_label_light_normal);
                }
                break;
            case 1:
                // Large
                if (style == 0) {
                    textview.setTextAppearance(applicationContext, R.style.list_sub_label_large);
                } else if (style == 1) {
                    textview.setTextAppearance(applicationContext, R.style.form_label_dark_large);
                } else if (style == 2) {
                    textview.setTextAppearance(applicationContext, R.style.form_label_large);
                } else if (style == 3) {
                    textview.setTextAppearance(applicationContext, R.style.list_label_light_large);
                }
                break;
            case 2:
                // Huge
                if (style == 0) {
                    textview.setTextAppearance(applicationContext, R.style.list_sub_label_huge);
                } else if (style == 1) {
                    textview.setTextAppearance(applicationContext, R.style.form_label_dark_huge);
                } else if (style == 2) {
                    textview.setTextAppearance(applicationContext, R.style.form_label_huge);
                } else if (style == 3) {
                    textview.setTextAppearance(applicationContext, R.style.list_label_light_huge);
                }
                break;
        }

    }

    /**
     * The same font-size preference picks the size family, and mode picks plain, light or dialog
     * theme (0, 1, 2). setTheme has to run before the activity inflates its views for the theme to
     * apply.
     */
    public static void applyTheme(Activity activity, int mode) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        int theme = toInteger(preferences.getString("pref_font_size", "0"));
        switch (theme) {
            case 0:
                // Normal
                if (mode == 0) {
                    activity.setTheme(R.style.Theme_Normal);
                }
                if (mode == 1) {
                    activity.setTheme(R.style.Theme_Light_Normal);
                }
                if (mode == 2) {
                    activity.setTheme(R.style.Theme_Dialog_Normal);
                }
                break;
            case 1:
                if (mode == 0) {
                    activity.setTheme(R.style.Theme_Large);
                }
                if (mode == 1) {
                    activity.setTheme(R.style.Theme_Light_Large);
                }
                if (mode == 2) {
                    activity.setTheme(R.style.Theme_Dialog_Large);
                }
                break;
            case 2:
                if (mode == 0) {
                    activity.setTheme(R.style.Theme_Huge);
                }
                if (mode == 1) {
                    activity.setTheme(R.style.Theme_Light_Huge);
                }
                if (mode == 2) {
                    activity.setTheme(R.style.Theme_Dialog_Huge);
                }
                break;
        }
    }

    /**
     * Fills the autocomplete with distinct non-empty reasons from all transactions, closes the
     * database after setting the adapter, and returns the same list.
     */
    public static ArrayList<String> initReasonAutoComplete(Context context, DBAdapter dbAdapter, AutoCompleteTextView target) {
        dbAdapter.openDataBase();
        String query = "SELECT distinct reason FROM transactions b where reason != '' and reason is not null";
        ArrayList<String> reasonList = dbAdapter.getList(query, null);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, reasonList);
        target.setAdapter(adapter);
        dbAdapter.close();
        return reasonList;
    }

    /**
     * Lowers the number by one but not below the minimum (default 1): 5 gives 4, and 1 stays 1.
     * Non-numeric text becomes the minimum, since toInteger yields 0.
     */
    public static void decrease(EditText et, int... min) {
        int minVal = 1;
        if (min != null && min.length > 0) {
            minVal = min[0];
        }
        int i = toInteger(et.getText());
        if (i > minVal) {
            et.setText(Utils.toString(--i));
        } else {
            et.setText(Utils.toString(minVal));
        }
    }

    /**
     * Adds one, and any result that is not above 0 is replaced by 1. For example, -3 gives 1, and
     * non-numeric text counts as 0 and becomes 1.
     */
    public static void increase(EditText et) {
        int i = toInteger(et.getText());
        if (++i > 0) {
            et.setText(Utils.toString(i));
        } else {
            et.setText("1");
        }
    }

    /**
     * Schedules the daily reminder (request code 101) at H:m today, or tomorrow if that time has
     * passed, repeating every 24 hours with RTC_WAKEUP. reminderTime must contain ':', and seconds
     * keep their current values.
     */
    public static void setReminder(Context context, String reminderTime) {
        String[] time = reminderTime.split(":");
        Calendar scheduleTime = Calendar.getInstance();
        
        scheduleTime.set(Calendar.HOUR_OF_DAY, toInteger(time[0]));
        scheduleTime.set(Calendar.MINUTE, toInteger(time[1]));
        if (scheduleTime.getTime().before(new Date(System.currentTimeMillis())) ) { 
            scheduleTime.add(Calendar.DATE, 1);
        }

        Utils.scheduleTask(context, 101, scheduleTime.getTime(), 1000 * 60 * 60 * 24, AlarmManager.RTC_WAKEUP, true);
    }

    /**
     * For example, " a , ,b ," becomes "a,b" after the four replacements below.
     */
    public static String formatTags(String tag) {
        String result = tag.trim()
        .replaceAll("[\\s]*,[\\s]*", ",") // replace comma and the surrounding spaces with 1 comma
        .replaceAll(",[\\s]*,", ",") // remove empty tags
        .replaceAll("^[,]*", "") // remove leading comma
        .replaceAll("[,]*$", "") // remove trailing comma
        ;

        return result;
    }

    /**
     * Looks up a drawable id by field name through reflection on R.drawable and returns -1 when
     * there is no such field. getResourceByName does the same through Resources.getIdentifier,
     * which returns 0 when the name is not found.
     */
    public static int getResourceId(String resourceName) {

        int id;
        try {
            Class<R.drawable> res = R.drawable.class;
            Field field = res.getField(resourceName);
            id = field.getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
            id = -1;
        }
        return id;

    }

    /**
     * The preference is stored as a string with default 3; an unparsable value gives 0.
     */
    public static int getFirstDayOfWeek(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return toInteger(preferences.getString("pref_start_day_of_week", toString(3)));
    }

    /**
     * Adds 6 to the first day of the week, e.g. the default 3 gives 9.
     */
    public static int getLastDateOfWeek(Context context) {
        int firstDay = getFirstDayOfWeek(context);
        return firstDay + 6;
    }

    /**
     * Day of month on which monthly periods start, stored as a string with default 1.
     */
    public static int getFirstDayOfMonth(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return toInteger(preferences.getString("pref_start_day_of_month", "1"));
    }

    /**
     * 1-based first month of the fiscal year, stored as a string with default 1; getMonthShift
     * subtracts 1 to get a Calendar month.
     */
    public static int getFirstMonthOfYear(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return toInteger(preferences.getString("pref_start_month_of_year", "1"));
    }

    /**
     * The dates of a monthly series from startDate to endDate, both inclusive: every repeatNumber
     * months on the given day (0 = last day), clamped to each month's length. A day before startDate
     * in the start month is skipped, so that month moves ahead a whole repeat period.
     */
    public static ArrayList<Date> getMonthlyRepeatingDates(Date startDate, Date endDate, int day, int repeatNumber) {
        // The result is empty when the first candidate date already lies after endDate.
        ArrayList<Date> dates = new ArrayList<Date>();
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        // The month step is taken from day 1, so add never clamps the day; the target day is
        // applied afresh in each month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        while (true) {
            // Day 0 means the month's last day, and larger days are clamped, so day 31 gives the
            // 30th of a 30-day month. For example, with day 5 and a start on the 10th, the 5th of
            // the start month is skipped and, with repeat 1, the series begins on the 5th of the
            // next month.
            c.set(Calendar.DAY_OF_MONTH, Math.min(day == 0 ? 31 : day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
            // startDate's time of day is carried into every generated date, and a candidate
            // exactly equal to endDate is kept.
            if (c.getTime().compareTo(endDate) > 0) break;
            if (c.getTime().compareTo(startDate) >= 0) dates.add(c.getTime());
            c.set(Calendar.DAY_OF_MONTH, 1);
            // repeatNumber must be positive; otherwise the loop never passes endDate.
            c.add(Calendar.MONTH, repeatNumber);
        }
        return dates;
    }

    /**
     * Moves back to the configured first day of the week, then forward 6 days; both ends keep the
     * time of day of baseDate, or of now when baseDate is null.
     */
    public static Date[] getWeeklyDateRange(int firstDayOfWeek, Date baseDate) {

        Date[] dates = new Date[2];
        Calendar c = Calendar.getInstance();
        if (baseDate != null) {
            c.setTime(baseDate);
        }
        c.setFirstDayOfWeek(firstDayOfWeek);

        // DAY_OF_WEEK runs 1-7. With firstDayOfWeek 2 and a base on day 1, the difference is -1,
        // and adding 7 gives 6 days back.
        int dayFromStartOfWeek = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek());
        if (dayFromStartOfWeek < 0) {
            dayFromStartOfWeek += 7;
            c.add(Calendar.DATE, 0 - dayFromStartOfWeek);
        } else {

            c.add(Calendar.DATE, 0 - dayFromStartOfWeek);
        }

        dates[0] = c.getTime(); // return first day (i.e. start day of the week)
        c.add(Calendar.DATE, 6);
        dates[1] = c.getTime(); // return last day (i.e. end day of the week)
        return dates;
    }

    public static Date[] getMonthlyDateRange(int firstDayOfMonth, Date baseDate) {

        Date[] dates = new Date[2];
        Calendar c = Calendar.getInstance();
        if (baseDate != null) {
            c.setTime(baseDate);
        }

        // A base day before firstDayOfMonth belongs to the period that began the previous month.
        // With firstDayOfMonth 15 and a base on the 10th, the period starts on the 15th of the
        // prior month.
        if (c.get(Calendar.DATE) < firstDayOfMonth) {
            c.add(Calendar.MONTH, -1);
        }

        c.set(Calendar.DATE, firstDayOfMonth);
        dates[0] = c.getTime(); // return first day (i.e. start day of the month)
        // The end is the start plus that month's length minus one day, so a 30-day start month
        // starting on the 15th ends on the 14th of the next month.
        c.add(Calendar.DATE, c.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
        dates[1] = c.getTime(); // return last day (i.e. end day of the month)
        return dates;
    }

    /**
     * Returns the start and end of the fiscal year that holds baseDate (or now). The start is the
     * configured first day of the configured first month.
     */
    public static Date[] getYearlyDateRange(int firstMonthOfYear, int firstDayOfMonth, Date baseDate) {

        Date[] dates = new Date[2];
        Calendar c = Calendar.getInstance();
        if (baseDate != null) {
            c.setTime(baseDate);
        }

        // Calendar.MONTH is 0-based while firstMonthOfYear is 1-based; a date before the
        // start month, or in it before the start day, belongs to the year that began a year earlier.
        int month = c.get(Calendar.MONTH) + 1;
        if (month < firstMonthOfYear || (month == firstMonthOfYear && c.get(Calendar.DATE) < firstDayOfMonth)) {
            c.add(Calendar.YEAR, -1);
        }

        c.set(Calendar.MONTH, firstMonthOfYear - 1);
        c.set(Calendar.DATE, firstDayOfMonth);
        dates[0] = c.getTime(); // return first day (i.e. start day of the year)
        // getActualMaximum(MONTH) is 11, so the end moves 11 months ahead. The day is then set to
        // that month's length plus firstDayOfMonth - 1: with 1 it is the last day of the twelfth
        // month, and with 15 it rolls over to the 14th of the following month.
        c.add(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
        c.set(Calendar.DATE, c.getActualMaximum(Calendar.DAY_OF_MONTH) + firstDayOfMonth - 1);
        dates[1] = c.getTime(); // return last day (i.e. end day of the year)
        System.out.println(formatDate(dates[0], Constant.APPLICATION_DATE_PATTERN) + "," + formatDate(dates[1], Constant.APPLICATION_DATE_PATTERN));
        return dates;
    }

    /**
     * Cycles through the array by index modulo its length, e.g. length 3 and i 4 gives element 1;
     * i must not be negative.
     */
    public static String getTurnOverIndex(String[] myArray, int i) {

        int mod = i % myArray.length;
        return myArray[mod];

    }

    /**
     * Returns null when the asset cannot be opened, after printing the stack trace.
     */
    public static Bitmap getBitmapFromAsset(Context context, String strName) {

        Bitmap bitmap = null;
        try {
            AssetManager assetManager = context.getAssets();
            InputStream istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            e.printStackTrace(); // handle exception
        }

        return bitmap;
    }

    /**
     * 
     * @param context
     * @param resourceName
     *            Should be a String of a resource name ie.. "imageone"
     * @return Returns the android resource Id
     */
    public static int getResourceByName(Context context, String resourceName) {
        // Resolves a drawable by name in this package through Resources.getIdentifier.
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    /**
     * Joins the decimal char codes and parses the result, e.g. "AB" becomes "6566" and then 6566,
     * and "USD" gives 858368. Strings long enough to exceed int range make toInteger return 0.
     */
    public static int getCharCode(String currency) {
        String convertedString = "";
        for (int i = 0; i < currency.length(); i++) {
            convertedString += Utils.toString(Integer.valueOf(currency.charAt(i)));
        }
        return Utils.toInteger(convertedString);
    }

    /**
     * For example, ("A", "Cash", "EUR") gives A:Cash (EUR).
     */
    public static String getUserAccountString(String userName, String accountName, String currency) {
        return new StringBuilder().append(userName).append(":").append(accountName)
            .append(" (").append(currency).append(")").toString();
    }

    /**
     * Starts the package's launch activity with CLEAR_TOP and NEW_TASK and does not finish the
     * calling activity.
     */
    public static void restartFirstActivity(Activity activity) {
        Intent i = activity.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(activity.getApplicationContext().getPackageName());

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    /**
     * Resets the current user and restarts the launch activity of the application.
     * 
     * @param activity
     */
    public static void refresh(Activity activity) {
        // Sets the current user id to -1 on the application object, waits 500 ms on the calling
        // thread, then starts the launch activity and finishes this one.
        MyApplication myApplication = ((MyApplication) activity.getApplicationContext());
        myApplication.setCurrentUserId(-1);

        // delay creating new task
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Intent i = activity.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Each of the currency helpers here switches to the value-pack array when
     * MyApplication.isValuePack() is true. The code, name and symbol arrays are read by index in
     * parallel, as getCurrencySymbol does.
     */
    public static String[] getCurrencyCodeResource(Context context) {
        return MyApplication.isValuePack() ? context.getResources().getStringArray(R.array.currencyCode_ValuePack) : context.getResources().getStringArray(R.array.currencyCode);
    }

    public static String[] getCurrencyNameResource(Context context) {
        return MyApplication.isValuePack() ? context.getResources().getStringArray(R.array.currencyArray_ValuePack) : context.getResources().getStringArray(R.array.currencyArray);
    }

    public static int getCurrencyNameResourceId(Context context) {
        return MyApplication.isValuePack() ? R.array.currencyArray_ValuePack : R.array.currencyArray;
    }

    public static String[] getCurrencySymbolResource(Context context) {
        return MyApplication.isValuePack() ? context.getResources().getStringArray(R.array.currencySign_ValuePack) : context.getResources().getStringArray(R.array.currencySign);
    }

    /**
     * Create a list of the positions of the checked items among the visible children of a list. If the OS supports ListView.getCheckItemIds(), use that
     * instead.
     * 
     * @param listView
     * @return
     */
    public static long[] getCheckItemIds(ListView listView) {

        ArrayList<Integer> checkedIds = new ArrayList<Integer>();
        // The loop tests positions 0 through getChildCount()-1, so only as many positions as there
        // are child views are checked; the positions themselves are returned as the ids.
        int j = listView.getChildCount();
        for (int i = 0; i < j; i++) {
            if (listView.isItemChecked(i)) {
                checkedIds.add(i);
            }
        }

        int m = checkedIds.size();
        long[] ids = new long[checkedIds.size()];
        for (int i = 0; i < m; i++) {
            ids[i] = checkedIds.get(i);
        }
        return ids;
    }

    /**
     * Returns the ids of the checked items, falling back to {@link Utils#getCheckItemIds} on API level 7.
     * 
     * @param listView
     * @return
     */
    @SuppressLint("NewApi")
    public static long[] getSeletedItemIds(ListView listView) {
        return (android.os.Build.VERSION.SDK_INT == 7) ? getCheckItemIds(listView) : listView.getCheckItemIds();
    }

    /**
     * Return just the file name, minus the path.
     * 
     * @param fName
     * @return
     */
    public static String rmPath(String fName) {
        // Splits on the platform separator, so "/a/b/c.db" gives "c.db", and a name without a
        // separator is returned unchanged.
        int pos = fName.lastIndexOf(File.separatorChar);
        return (pos > -1) ? fName.substring(pos + 1) : fName;
    }

    /**
     * Compresses a set of files into the one .ZIP file.
     * <p>
     * The prerequisites are: The list of the input data file names that are to be compressed and the name of the output file that should contain the resulting compressed data.
     * 
     * @param fileList
     * @param zipFile
     * @return Number of the files compressed
     */
    public static int zip(String[] fileList, String zipFile) {
        // Returns how many inputs were fully written; an IOException stops the loop and the count
        // so far is returned.
        int count = 0;
        byte[] buffer = new byte[1024];
        try {
            FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream zos = new ZipOutputStream(fos);

            ZipEntry ze;
            for (String file : fileList) {
                // Each entry is named by file name only. Two inputs with the same name from
                // different folders would give a duplicate entry name, and ZipOutputStream throws
                // ZipException on a duplicate.
                ze = new ZipEntry(Utils.rmPath(file));
                zos.putNextEntry(ze);
                FileInputStream in = new FileInputStream(file);

                int len;
                while ((len = in.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
                in.close();
                count++;
            }

            // putNextEntry closes each earlier entry itself, so only the last one needs closeEntry
            // here.
            zos.closeEntry();
            // Complete the ZIP file
            zos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Throwable e) {
        }
        return count;
    }

    /**
     * Extracts a compressed files to a folder.
     * <p>
     * Prerequisites: The input .ZIP file name, the output folder that the files will be extracted to.
     * <p>
     * Existing files will simply be overwritten.
     * 
     * @param zipName
     * @param outFolder
     * @return Number of the files uncompressed
     */
    public static int unzip(String zipName, String outFolder) {
        int count = 0;
        ZipInputStream in = null;
        try {
            int BUFFER = 2048;
            BufferedOutputStream out = null;
            in = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(zipName)));
            // The canonical path gets a trailing separator so the prefix test below rejects
            // sibling folders that only share leading characters with outFolder.
            String outCanonicalPath = new File(outFolder).getCanonicalPath() + File.separator;

            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {

                int count1;
                byte data[] = new byte[BUFFER];
                // Write the files to the disk, but ensure that the file name stays inside the output folder,
                // and that the parent directory structure exists
                File entrySupposedPath = new File(outFolder + File.separator
                        + entry.getName());
                // An entry whose resolved path falls outside the output folder, such as a name
                // containing ../, is skipped and not counted.
                if (!entrySupposedPath.getCanonicalPath().startsWith(outCanonicalPath)) {
                    continue;
                }

                if (!entrySupposedPath.getParentFile().exists())
                    entrySupposedPath.getParentFile().mkdirs();
                out = new BufferedOutputStream(new FileOutputStream(
                        outFolder + "/" + entry.getName()), BUFFER);
                // ZipInputStream.read returns -1 at the end of the current entry, so each pass of
                // this loop copies exactly one entry.
                while ((count1 = in.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count1);
                }
                out.flush();
                out.close();
                count++;
            }

            in.close();
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
        } finally {
            closeQuietly(in);
        }
        return count;
    }

    /**
     * Returns false when the file does not exist or cannot be deleted; a directory is removed only
     * if it is empty.
     */
    public static boolean deleteFile(String fileName) {
        File file = new File(fileName);
        return file.delete();
    }

    /**
     * Below Honeycomb it uses the older android.text.ClipboardManager. From Honeycomb on, it sets
     * a ClipData whose label and text are both the given text.
     */
    @SuppressLint("NewApi")
    public static void copyToClipboard(Context context, String text) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData
                    .newPlainText(text, text);
            clipboard.setPrimaryClip(clip);
        }
    }
}
