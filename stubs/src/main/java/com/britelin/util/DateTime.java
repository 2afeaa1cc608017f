// Stand-in for the maker's date/time helper, on java.text.SimpleDateFormat.
package com.britelin.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {
  public static String serializeDateTime(Date d) {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d);
  }
}
