/*
 * Runs the screens against the local portal stub, which each test starts on PortalStub.PORT and
 * stops afterwards. The tests check that branding and config are fetched and kept, that colours
 * and settings read back with their defaults, and that the update flow works from download through
 * to the install result. Asynchronous work is awaited by polling: await idles the main looper
 * between checks so that callbacks posted to the main thread can run. profileWithConfig opens the
 * profile part and waits until a config is stored, so the update button has a URL.
 */
package com.onlineindia.emilocker.distributor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.core.BrandManager;
import app.core.RemoteConfig;

import com.onlineindia.emilocker.distributor.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
   /**
    * Robolectric gives each test a fresh application, so prefs written in one test are not seen by
    * the next.
    */
   private final Application app = RuntimeEnvironment.getApplication();
   private HttpServer portal;

   @Before
   public void startPortal() throws Exception {
      this.portal = PortalStub.start(PortalStub.PORT, Paths.get(PortalStub.DATA));
   }

   @After
   public void stopPortal() {
      // Stopping with a delay of 0 frees the port right away, so the next test's start can bind it
      // again.
      this.portal.stop(0);
   }

   static void await(BooleanSupplier done) throws InterruptedException {
      // Polls every 20 ms for up to 10 s and fails with "timed out" if the condition never holds.
      for(long end = System.currentTimeMillis() + 10000L; !done.getAsBoolean(); Thread.sleep(20L)) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         // Idling runs every task queued on the main looper, such as onDone callbacks, toasts and
         // broadcasts; without this the conditions would never become true.
         shadowOf(Looper.getMainLooper()).idle();
      }
   }

   private boolean configKept() {
      return PreferenceManager.getDefaultSharedPreferences(this.app).contains("app_config_json");
   }

   private MainScreenActivity profileWithConfig() throws InterruptedException {
      MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class, new Intent().putExtra("open_profile", true)).setup().get();
      // The update button reads the URL from the stored config, so clicking before this wait would
      // use an empty URL.
      await(this::configKept);
      return main;
   }

   @Test
   public void launchFetchesBrandingAndConfig() throws Exception {
      Robolectric.buildActivity(MainScreenActivity.class).setup();
      // Waits for both fetches, because onCreate starts them separately and they may finish in
      // either order.
      await(() -> !BrandManager.getLogoUrl(this.app).isEmpty() && this.configKept());
      // The colours and the logo URL asserted here come from the stub's branding reply for the
      // brand's admin id.
      assertEquals(Color.parseColor("#0D47A1"), BrandManager.getPrimaryColor(this.app));
      assertEquals(Color.parseColor("#FF6F00"), BrandManager.getAccentColor(this.app));
      assertEquals("http://localhost:18080/files/logo.png", BrandManager.getLogoUrl(this.app));
   }

   @Test
   public void badOrMissingColourIsZero() {
      // An unparseable stored colour reads as 0, and so does the accent colour, which has no
      // stored value at all.
      this.app.getSharedPreferences("brand_runtime", 0).edit().putString("primary", "blue-ish").commit();
      assertEquals(0, BrandManager.getPrimaryColor(this.app));
      assertEquals(0, BrandManager.getAccentColor(this.app));
   }

   @Test
   public void refreshConfigKeepsSettingsAndRunsOnDoneOnMainLooper() throws Exception {
      boolean[] doneOnMain = new boolean[1];
      // The callback records whether it ran on the main looper, and await waits until it has set
      // the flag.
      RemoteConfig.refreshConfig(this.app, () -> doneOnMain[0] = Looper.myLooper() == Looper.getMainLooper());
      await(() -> doneOnMain[0]);
      assertEquals("http://localhost:18080/files/update.apk", RemoteConfig.getConfigString(this.app, "app_update_url", ""));
      assertTrue(RemoteConfig.isSelfRegisterEnabled(this.app));
      assertEquals("none", RemoteConfig.getConfigString(this.app, "missing", "none"));

      // The test expects an empty stored value to read back as the caller's default "0", which
      // leaves self-register off.
      PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString("app_config_json", "{\"settings\":{\"app_self_register\":\"\"}}").commit();
      assertEquals("0", RemoteConfig.getConfigString(this.app, "app_self_register", "0"));
      assertFalse(RemoteConfig.isSelfRegisterEnabled(this.app));
   }

   @Test
   public void configBodyThatIsNotJsonIsNotKept() throws Exception {
      this.portal.stop(0);
      // Restarts the stub on a data folder whose config reply is not JSON. onDone still runs, but
      // nothing is stored.
      this.portal = PortalStub.start(PortalStub.PORT, Paths.get("src/test/resources/portal-not-json"));
      boolean[] done = new boolean[1];
      RemoteConfig.refreshConfig(this.app, () -> done[0] = true);
      await(() -> done[0]);
      assertFalse(this.configKept());
   }

   @Test
   public void updateWithoutInstallGrantOpensItsSettings() throws Exception {
      shadowOf(this.app.getPackageManager()).setCanRequestPackageInstalls(false);
      this.profileWithConfig().findViewById(R.id.updateButton).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      // Without the install grant, the click shows this toast and opens the app's own "unknown
      // sources" settings page.
      assertEquals("Allow “Install unknown apps” for this app, then tap Update again", ShadowToast.getTextOfLatestToast());
      Intent settings = shadowOf(this.app).getNextStartedActivity();
      assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
      assertEquals("package:" + this.app.getPackageName(), settings.getDataString());
   }

   @Test
   public void updateDownloadsCommitsAndReportsTheInstallResult() throws Exception {
      shadowOf(this.app.getPackageManager()).setCanRequestPackageInstalls(true);
      PackageInstaller installer = this.app.getPackageManager().getPackageInstaller();
      boolean[] committed = new boolean[1];
      // The session callback reports on the main looper, so committed flips only while await idles
      // it.
      installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
         public void onCreated(int id) {}
         public void onBadgingChanged(int id) {}
         public void onActiveChanged(int id, boolean active) {}
         public void onProgressChanged(int id, float progress) {}
         public void onFinished(int id, boolean success) {
            committed[0] = success;
         }
      }, new Handler(Looper.getMainLooper()));
      this.profileWithConfig().findViewById(R.id.updateButton).performClick();
      await(() -> committed[0]);
      // One session means the APK was committed once. The byte comparison shows the cached
      // update.apk equals the file served by the stub.
      assertEquals(1, installer.getAllSessions().size());
      assertArrayEquals(Files.readAllBytes(Paths.get(PortalStub.DATA, "files/update.apk")), Files.readAllBytes(new File(this.app.getCacheDir(), "update.apk").toPath()));

      // The result broadcast is limited to the app's package. Each use copies it and adds status
      // extras, first a failure and then a pending user action.
      Intent result = new Intent("com.onlineindia.emilocker.distributor.APK_INSTALL_RESULT").setPackage(this.app.getPackageName());
      this.app.sendBroadcast(new Intent(result).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_CONFLICTING"));
      // A failure status is expected to surface as a toast that carries the installer's message.
      await(() -> "Install failed: INSTALL_FAILED_CONFLICTING".equals(ShadowToast.getTextOfLatestToast()));
      Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
      this.app.sendBroadcast(new Intent(result).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
      shadowOf(Looper.getMainLooper()).idle();
      // A pending-user-action status is expected to start the confirm intent carried in
      // EXTRA_INTENT.
      assertEquals(confirm.getAction(), shadowOf(this.app).getNextStartedActivity().getAction());
   }

   @Test
   public void updateFromAnUnservedUrlToastsDownloadFailed() throws Exception {
      shadowOf(this.app.getPackageManager()).setCanRequestPackageInstalls(true);
      MainScreenActivity main = this.profileWithConfig();
      // Replaces the fetched config with an update URL the stub answers with 404. The click must
      // then toast the download-failed message.
      PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString("app_config_json", "{\"settings\":{\"app_update_url\":\"http://localhost:18080/files/none.apk\"}}").commit();
      main.findViewById(R.id.updateButton).performClick();
      await(() -> "Download failed — check your connection".equals(ShadowToast.getTextOfLatestToast()));
   }
}
