package com.onlineindia.emilocker.distributor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric is the device. Like the device's launcher, this opens the app's launcher
 * screen, prints the texts that it shows, then what the screen fetched from the portal. Run it with
 * the README's start command, which starts the portal stand-in first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
   private static void printTexts(View v) {
      if (v.getVisibility() != View.VISIBLE) {
         return;
      }

      if (v instanceof TextView) {
         System.out.println("  " + ((TextView)v).getText());
      } else if (v instanceof ViewGroup) {
         for(int i = 0; i < ((ViewGroup)v).getChildCount(); ++i) {
            printTexts(((ViewGroup)v).getChildAt(i));
         }
      }

   }

   @Test
   public void launch() throws Exception {
      Context context = RuntimeEnvironment.getApplication();
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
      System.out.println(screen.getSimpleName() + " shows:");
      printTexts(activity.findViewById(android.R.id.content));
      SharedPreferences brand = context.getSharedPreferences("brand_runtime", 0);
      SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
      for(int i = 0; i < 100 && !(brand.contains("primary") && config.contains("app_config_json")); ++i) {
         Thread.sleep(100L);
      }

      System.out.println("branding fetched: " + brand.getAll());
      System.out.println("config fetched: " + config.getString("app_config_json", "(none)"));
   }
}
