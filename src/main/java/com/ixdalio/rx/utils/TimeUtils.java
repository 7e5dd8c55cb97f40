/*
 * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into a short relative label for recent times and falls
 * back to the date part for older ones; empty or unparseable input is returned unchanged.
 */
package com.ixdalio.rx.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
  private final static SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

  /**
   * 采用精简模式进行展示
   */
  public static String getDateTimeDescription(String datetimeString) {
    if (TextUtils.isEmpty(datetimeString)) {
      return datetimeString;
    }

    Date date;
    try {
      date = DEFAULT_DATE_FORMAT.parse(datetimeString);
    } catch (ParseException e) {
      e.printStackTrace();
      return datetimeString;
    }
    // Each unit is truncated, e.g. 5400 seconds gives 90 minutes, then 1 hour and the label "1"
    // plus the hours suffix; a future time gives negative seconds and the under-a-minute label.
    long millis = (new Date()).getTime() - date.getTime();
    long seconds = millis / 1000;

    if (seconds < 60) {
      return "刚刚";
    }

    long minutes = seconds / 60;
    if (minutes < 60) {
      return minutes + "分钟前";
    }

    long hours = minutes / 60;
    if (hours < 24) {
      return hours + "小时前";
    }

    long days = hours / 24;
    if (days < 3) {
      return days + "天前";
    }

    return datetimeString.split(" ")[0];
  }
}
