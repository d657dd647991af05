/*
 * One static field is shared by the whole process: getContext gives null until init runs, and each
 * init replaces the previous context.
 */
package com.renrera.cmcc.baselib.util;

import android.content.Context;

/**
 * Holds the application context for helpers that have none of their own.
 */
public class ContextHolder {
  private static Context context;

  public static void init(Context context) {
    ContextHolder.context = context;
  }

  public static Context getContext() {
    return context;
  }
}
