/*
 * Caches a JSON app configuration from the server in the default SharedPreferences and reads
 * string settings from its settings object. refreshConfig fetches on a new thread and then runs a
 * callback on the main thread whether or not the fetch worked. getConfigString reads the cached
 * copy synchronously and returns the caller's default whenever the cache, the settings object or
 * the key is missing or empty.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public abstract class RemoteConfig {

   /**
    * The length check skips parsing for an empty or tiny cache, and a parse error also gives the
    * default. For example, with settings {"app_self_register":"1"} that key returns 1, while a
    * value of "" returns the default.
    */
   public static String getConfigString(Context context, String key, String defaultValue) {
      try {
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
         String raw = prefs.getString("app_config_json", "");
         if (raw != null && raw.length() >= 3) {
            JSONObject root = new JSONObject(raw);
            JSONObject settings = root.optJSONObject("settings");
            if (settings == null) {
               return defaultValue;
            } else {
               String v = settings.optString(key, defaultValue);
               return v != null && !v.isEmpty() ? v : defaultValue;
            }
         } else {
            return defaultValue;
         }
      } catch (Exception ignored) {
         return defaultValue;
      }
   }

   /**
    * Only a 200 response whose body parses as a JSON object replaces the cache; any error keeps
    * the previous copy.
    */
   private static void fetchConfig(Context context, Runnable onDone) {
      HttpURLConnection conn = null;

      try {
         URL url = new URL(BrandManager.getApiBase(context, "https://portal.example/api/v2/") + "Config/app");
         conn = (HttpURLConnection)url.openConnection();
         conn.setConnectTimeout(8000);
         conn.setReadTimeout(8000);
         conn.setRequestProperty("Accept", "application/json");
         if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
               for(String line = ""; (line = br.readLine()) != null; sb.append(line)) {
               }
            }

            String body = sb.toString();
            // only store the body if it parses as JSON
            new JSONObject(body);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putString("app_config_json", body).apply();
         }
      } catch (Exception ignored) {
      } finally {
         if (conn != null) {
            conn.disconnect();
         }
      }

      // Reached after success and failure alike, so a non-null callback always runs on the main
      // thread.
      if (onDone != null) {
         (new Handler(Looper.getMainLooper())).post(onDone);
      }

   }

   public static void refreshConfig(Context context, Runnable onDone) {
      Context app = context.getApplicationContext();
      (new Thread(() -> {
         fetchConfig(app, onDone);
      })).start();
   }

   /**
    * True only when the cached setting is exactly the string 1; a missing config counts as
    * disabled.
    */
   public static boolean isSelfRegisterEnabled(Context context) {
      String val = getConfigString(context, "app_self_register", "0");
      return "1".equals(val);
   }
}
