/*
 * Supplies branding from two sources. A brand.json asset is read once into static fields: name,
 * support number, API base, admin id and colour. A brand_runtime SharedPreferences file is filled
 * by a background fetch from the server. Getters of asset values first call the synchronized
 * loadBrandJson, so whichever runs first triggers the single read; the colour and logo getters
 * instead read the preferences on each call. Empty strings and zero mean unset, and the getters
 * that take a default then return it.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public abstract class BrandManager {
   /**
    * Set before the read is attempted, so a missing or broken asset is never retried.
    */
   private static boolean initialized;
   private static boolean loaded;
   private static String name = "";
   private static String support = "";
   private static String apiBase = "";
   private static int adminId;
   /**
    * Zero means no usable colour, so a parsed fully transparent black is also treated as unset.
    */
   private static int brandColor;

   public static int getAccentColor(Context context) {
      return getBrandColorValue(context, "accent");
   }

   public static int getAdminId(Context context) {
      loadBrandJson(context);
      return adminId;
   }

   public static String getApiBase(Context context, String defaultBase) {
      loadBrandJson(context);
      return !apiBase.isEmpty() ? apiBase : defaultBase;
   }

   public static int getBrandColor(Context context, int defaultColor) {
      loadBrandJson(context);
      return brandColor != 0 ? brandColor : defaultColor;
   }

   /**
    * Uses the asset's admin id, or 1 when that is zero or negative, and fetches on a new thread.
    * Results land in preferences, so the colour and logo getters see them only once the fetch
    * completes.
    */
   public static void fetchBranding(Context context) {
      int aId = getAdminId(context);
      String id = aId > 0 ? String.valueOf(aId) : "1";
      if (id != null && !id.isEmpty() && !id.equals("0")) {
         String base = getApiBase(context, "https://portal.example/api/v2/");
         (new Thread(() -> {
            requestBranding(base, id, context);
         })).start();
      }
   }

   public static boolean isBrandLoaded(Context context) {
      loadBrandJson(context);
      return loaded;
   }

   /**
    * Reads the whole body with line breaks dropped, parses it as JSON and stores six trimmed
    * fields, writing missing ones as empty strings. Any failure, such as an error status or a
    * non-JSON body, leaves the stored values unchanged.
    */
   private static void requestBranding(String base, String id, Context app) {
      HttpURLConnection c = null;

      try {
         URL u = new URL(base + "branding?admin_id=" + id);
         c = (HttpURLConnection)u.openConnection();
         c.setConnectTimeout(6000);
         c.setReadTimeout(6000);
         BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
         StringBuilder sb = new StringBuilder();

         String ln;
         while((ln = r.readLine()) != null) {
            sb.append(ln);
         }

         r.close();
         JSONObject j = new JSONObject(sb.toString());
         SharedPreferences.Editor e = app.getApplicationContext().getSharedPreferences("brand_runtime", Context.MODE_PRIVATE).edit();
         e.putString("primary", j.optString("themeColor", "").trim());
         e.putString("accent", j.optString("accentColor", "").trim());
         e.putString("logo", j.optString("logoUrl", "").trim());
         e.putString("name", j.optString("brandName", "").trim());
         e.putString("support", j.optString("supportMobile", "").trim());
         e.putString("font", j.optString("fontUrl", "").trim());
         e.apply();
      } catch (Throwable ignored) {
      } finally {
         try {
            if (c != null) {
               c.disconnect();
            }
         } catch (Throwable ignored) {
         }

      }

   }

   /**
    * Its body runs only on the first call. loaded becomes true only when the asset parsed and has
    * a non-empty name; an unparseable color string leaves brandColor at 0.
    */
   private static synchronized void loadBrandJson(Context context) {
      if (!initialized) {
         initialized = true;

         try {
            InputStream is = context.getApplicationContext().getAssets().open("brand.json");
            byte[] buf = new byte[is.available()];
            is.read(buf);
            is.close();
            JSONObject root = new JSONObject(new String(buf, "UTF-8"));
            name = root.optString("name", "").trim();
            support = root.optString("support", "").trim();
            apiBase = root.optString("apiBase", "").trim();
            adminId = root.optInt("adminId", 0);
            String c = root.optString("color", "").trim();
            if (!c.isEmpty()) {
               try {
                  brandColor = Color.parseColor(c);
               } catch (Throwable ignored) {
               }
            }

            loaded = !name.isEmpty();
         } catch (Throwable ignored) {
            loaded = false;
         }

      }
   }

   public static String getLogoUrl(Context context) {
      return getBrandPref(context, "logo");
   }

   public static String getBrandName(Context context, String fallback) {
      loadBrandJson(context);
      return loaded && !name.isEmpty() ? name : fallback;
   }

   /**
    * Parses a stored colour string such as #FF5722; an empty, missing or unparseable value yields
    * 0.
    */
   private static int getBrandColorValue(Context context, String key) {
      String value = getBrandPref(context, key);
      if (value != null && !value.isEmpty()) {
         try {
            return Color.parseColor(value);
         } catch (Throwable ignored) {
            return 0;
         }
      } else {
         return 0;
      }
   }

   public static int getPrimaryColor(Context context) {
      return getBrandColorValue(context, "primary");
   }

   /**
    * Returns an empty string on any error, so callers need no null check.
    */
   private static String getBrandPref(Context context, String key) {
      try {
         return context.getApplicationContext().getSharedPreferences("brand_runtime", Context.MODE_PRIVATE).getString(key, "");
      } catch (Throwable ignored) {
         return "";
      }
   }

   public static String getSupportNumber(Context context) {
      loadBrandJson(context);
      return support;
   }

   /**
    * Uses only the asset colour, not the fetched primary colour; with no asset colour the status
    * bar is left as it is.
    */
   public static void applyStatusBarColor(Activity activity) {
      loadBrandJson(activity);
      if (brandColor != 0) {
         try {
            activity.getWindow().setStatusBarColor(brandColor);
         } catch (Throwable ignored) {
         }
      }

   }
}
