/*
 * Shows short or long toasts through one shared static Toast, built from the application context
 * on first use and afterwards reused by changing its text and duration.
 */
package com.renrera.cmcc.baselib.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 显示Toast
 */
public class ToastUtil {
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	private static Toast toast;
  /**
   * When true, every show first cancels and drops the shared toast so that a fresh one is built.
   */
  private static boolean cancelFirst=false;
	public static void show(final Context context, final CharSequence text) {
		showWithDuration(context, text, Toast.LENGTH_SHORT);
	}

  public static void showLong(final Context context, final CharSequence text) {
    showWithDuration(context, text, Toast.LENGTH_LONG);
  }

	private static void showWithDuration(final Context context, final CharSequence text, int duration) {
    if(cancelFirst) cancel();
		if (toast == null) {
			toast = Toast.makeText(context.getApplicationContext(), text, duration);
		} else {
			toast.setText(text);
			toast.setDuration(duration);
		}
		toast.show();
	}

  public static void cancel(){
    if(toast!=null)
    {
      toast.cancel();
      // Clearing the field makes the next show build a new Toast instead of reusing the cancelled
      // one.
      toast=null;
    }
  }
}
