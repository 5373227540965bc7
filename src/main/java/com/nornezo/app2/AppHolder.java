/*
 * Keeps the Application passed to its constructor in a static field, so each new instance
 * overwrites the earlier one.
 */
package com.nornezo.app2;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;

public final class AppHolder {
  private static Application application;

  private static HashMap<String, String> cache = new HashMap<>();

  public AppHolder(Application app) {

    application = app;
  }
}
