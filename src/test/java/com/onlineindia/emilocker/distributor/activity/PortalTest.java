package com.onlineindia.emilocker.distributor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.core.BrandManager;
import app.core.RemoteConfig;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
   private final Context app = RuntimeEnvironment.getApplication();
   private HttpServer portal;

   @Before
   public void startPortal() throws Exception {
      this.portal = PortalStub.start(PortalStub.PORT, Paths.get(PortalStub.DATA));
   }

   @After
   public void stopPortal() {
      this.portal.stop(0);
   }

   static void await(BooleanSupplier done) throws InterruptedException {
      for(long end = System.currentTimeMillis() + 10000L; !done.getAsBoolean(); Thread.sleep(20L)) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         shadowOf(Looper.getMainLooper()).idle();
      }
   }

   private boolean configKept() {
      return PreferenceManager.getDefaultSharedPreferences(this.app).contains("app_config_json");
   }

   @Test
   public void launchFetchesBrandingAndConfig() throws Exception {
      Robolectric.buildActivity(MainScreenActivity.class).setup();
      await(() -> !BrandManager.getLogoUrl(this.app).isEmpty() && this.configKept());
      assertEquals(Color.parseColor("#0D47A1"), BrandManager.getPrimaryColor(this.app));
      assertEquals(Color.parseColor("#FF6F00"), BrandManager.getAccentColor(this.app));
      assertEquals("http://localhost:18080/files/logo.png", BrandManager.getLogoUrl(this.app));
   }

   @Test
   public void badOrMissingColourIsZero() {
      this.app.getSharedPreferences("brand_runtime", 0).edit().putString("primary", "blue-ish").commit();
      assertEquals(0, BrandManager.getPrimaryColor(this.app));
      assertEquals(0, BrandManager.getAccentColor(this.app));
   }

   @Test
   public void refreshConfigKeepsSettingsAndRunsOnDoneOnMainLooper() throws Exception {
      boolean[] doneOnMain = new boolean[1];
      RemoteConfig.refreshConfig(this.app, () -> doneOnMain[0] = Looper.myLooper() == Looper.getMainLooper());
      await(() -> doneOnMain[0]);
      assertEquals("http://localhost:18080/files/update.apk", RemoteConfig.getConfigString(this.app, "app_update_url", ""));
      assertTrue(RemoteConfig.isSelfRegisterEnabled(this.app));
      assertEquals("none", RemoteConfig.getConfigString(this.app, "missing", "none"));

      PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString("app_config_json", "{\"settings\":{\"app_self_register\":\"\"}}").commit();
      assertEquals("0", RemoteConfig.getConfigString(this.app, "app_self_register", "0"));
      assertFalse(RemoteConfig.isSelfRegisterEnabled(this.app));
   }

   @Test
   public void configBodyThatIsNotJsonIsNotKept() throws Exception {
      this.portal.stop(0);
      this.portal = PortalStub.start(PortalStub.PORT, Paths.get("src/test/resources/portal-not-json"));
      boolean[] done = new boolean[1];
      RemoteConfig.refreshConfig(this.app, () -> done[0] = true);
      await(() -> done[0]);
      assertFalse(this.configKept());
   }
}
