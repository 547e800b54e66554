/*
 * Application subclass that records the app's package name in a static field during onCreate, then
 * calls initialize, an empty hook that subclasses may override.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

  private static String appPackage;

  public static String getAppPackage() {
    return appPackage;
  }
  public void onCreate() {
    super.onCreate();

    appPackage = getPackageName();
    initialize(getApplicationContext());
  }

  protected void initialize(Context context)
  {
  }

  public void setup(){}

}
