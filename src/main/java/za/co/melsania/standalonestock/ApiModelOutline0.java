/*
 * Static helpers that each wrap one platform call: building a NotificationChannel, registering a
 * BroadcastReceiver with explicit flags on one of three activity types, and building a java.nio
 * FileSystemException; two methods do nothing. No state is shared.
 */
package za.co.melsania.standalonestock;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import za.co.melsania.standalonestock.views.stk.QuickStkSubMenuActivity;
import za.co.melsania.standalonestock.views.stk.StockViewActivity;

public final class ApiModelOutline0 {
  public static void noop() {}
  public static void noopAlt() {}

  public static NotificationChannel createNotificationChannel(String s, CharSequence name, int importance) {
    return new NotificationChannel(s, name, importance);
  }

  /**
   * Each overload forwards to the activity's registerReceiver and returns its result, which is the
   * first matching sticky broadcast or null.
   */
  public static Intent registerReceiver(MainActivity receiver , BroadcastReceiver receiver1 , IntentFilter filter , int flags) {
    return receiver.registerReceiver(receiver1, filter, flags);
  }

  public static Intent registerReceiver(QuickStkSubMenuActivity receiver , BroadcastReceiver receiver1 , IntentFilter filter , int flags) {
    return receiver.registerReceiver(receiver1, filter, flags);
  }

  public static Intent registerReceiver(StockViewActivity receiver , BroadcastReceiver receiver1 , IntentFilter filter , int flags) {
    return receiver.registerReceiver(receiver1, filter, flags);
  }

  public static java.nio.file.FileSystemException createFileSystemException(String s) {
    return new java.nio.file.FileSystemException(s);
  }
}
