/*
 * A stand-in for the operator's sign-in SDK, which no registry serves. It holds only the call that
 * JumpUmcActivity makes and answers from its input: no network, no real account.
 */
package com.cmcc.umc;

import java.util.UUID;

public class UmcAuth {

  public interface Listener {
    void onSuccess(String token);

    void onFailure(String message);
  }

  /** Refuses an empty app id or key; otherwise hands back a token made for this sign-in. */
  public static void login(String appId, String appKey, Listener listener) {
    if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
      listener.onFailure("appId和appKey不能为空");
    } else {
      listener.onSuccess(UUID.randomUUID().toString());
    }
  }
}
