/*
 * launch puts the app id and key into intent extras under the two keys below and starts this
 * screen; onCreate reads them back and passes them to UmcAuth.login. Both callbacks show a toast
 * with the token or the message and then finish. No layout is ever set, so the caller's screen
 * reappears once the answer arrives.
 */
package com.renrera.cmcc.umclib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cmcc.umc.UmcAuth;
import com.renrera.cmcc.baselib.util.ToastUtil;

/**
 * Signs in through the operator's sign-in service with the given app id and key, shows the outcome
 * and returns to the screen that started it.
 */
public class JumpUmcActivity extends Activity {
  private static final String EXTRA_APP_ID = "appId";
  private static final String EXTRA_APP_KEY = "appKey";

  public static void launch(Activity activity, String appId, String appKey) {
    Intent intent = new Intent(activity, JumpUmcActivity.class);
    intent.putExtra(EXTRA_APP_ID, appId);
    intent.putExtra(EXTRA_APP_KEY, appKey);
    activity.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    // A missing extra reads as null and is passed on as it is.
    UmcAuth.login(intent.getStringExtra(EXTRA_APP_ID), intent.getStringExtra(EXTRA_APP_KEY),
        new UmcAuth.Listener() {
          @Override
          public void onSuccess(String token) {
            ToastUtil.show(JumpUmcActivity.this, "登录成功：" + token);
            finish();
          }

          @Override
          public void onFailure(String message) {
            ToastUtil.show(JumpUmcActivity.this, "登录失败：" + message);
            finish();
          }
        });
  }
}
