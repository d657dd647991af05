/*
 * Subclasses supply a layout id and their view setup; onCreate calls them in a fixed order (base
 * creation, then setContentView, then initViews), so views are already inflated when initViews
 * looks them up.
 */
package com.renrera.cmcc.baselib.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Screen base: shows the layout that getLayoutId names, then lets the subclass set up its views.
 */
public abstract class BaseActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getLayoutId());
    initViews(savedInstanceState);
  }

  public abstract int getLayoutId();

  public abstract void initViews(Bundle savedInstanceState);

  public View findView(int id) {
    return findViewById(id);
  }
}
