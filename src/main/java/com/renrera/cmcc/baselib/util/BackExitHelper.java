/*
 * Finishes the activity when back is pressed again within 2000 ms of the prompt toast; otherwise
 * it shows the prompt and records the time.
 */
package com.renrera.cmcc.baselib.util;

import android.app.Activity;

public class BackExitHelper {
  private static long lastBackTime=0;
  public static void exitOnDoubleBack(Activity activity){
    if(System.currentTimeMillis()-lastBackTime > 2000){
      ToastUtil.show(ContextHolder.getContext(),"再按一次退出");
      lastBackTime=System.currentTimeMillis();
    }else{
      activity.finish();
    }
  }
}
