/*
 * Static logging entry points. The debug, info, warn and error methods have empty bodies and
 * discard their arguments. Only the crash overloads produce output: they print the tag-prefixed
 * message to standard error, and the Throwable overload also prints its stack trace.
 */
package com.norlenia.logger;

import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

  public final static boolean FOR_TESTING = false;
  public static final String TAG = "[Hellow]";

  public static void debug(String tag, int a) {
  }

  public static void debug(String tag, String s) {
  }

  public static void info(String s) {
  }

  public static void warn(String s) {
  }

  public static void error(String s) {
  }

  public static void error(String s, Throwable t) {
  }

  public static void crash(String message) {
    System.err.println(TAG + message);
  }

  /**
   * The message is printed before the trace, so a null t still shows the message and then throws
   * NullPointerException.
   */
  public static void crash(String message, Throwable t) {
    System.err.println(TAG + message);
    t.printStackTrace();
  }

  private static void writeIntoFile(String input) {
    isExternalStorageWritable();
  }

  /**
   * Formats the given time in ms as a timestamp string.
   */
  private static String getTimeStamp(long currentTimeMillis) {
    Date date = new Date(currentTimeMillis);
    // Builds a new formatter on each call, because SimpleDateFormat is not thread-safe. The
    // pattern gives month-day, a literal T, 24-hour time with milliseconds and a zone offset, with
    // no year, e.g. "03-14T09:05:07.123+0100".
    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    return sdf.format(date);
  }

  /* Checks if external storage is available for read and write */
  private static  boolean isExternalStorageWritable() {
    String state = Environment.getExternalStorageState();
    // Only the MEDIA_MOUNTED state counts as writable, so MEDIA_MOUNTED_READ_ONLY and every other
    // state give false.
    return Environment.MEDIA_MOUNTED.equals(state);
  }

}
