/*
 * Downloads an APK from a URL and installs it through a PackageInstaller session, reporting
 * progress and failures as toasts. installUpdate is the only public entry: it checks install
 * permission, then starts a background thread that downloads into the cache directory and commits
 * an install session. The volatile installing flag rejects a second update while one runs and is
 * cleared when the thread ends. A result receiver, registered once per process, handles the
 * user-confirmation and failure statuses.
 */
package app.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class AppUpdater {
   /**
    * True from the moment a download thread is started until installInBackground finishes, whether
    * that succeeded or failed.
    */
   private static volatile boolean installing;
   private static volatile boolean receiverRegistered;

   /**
    * Returns true only for an HTTP 200 response whose body was written out and is non-empty; any
    * other status, an exception or a zero-byte file gives false. The target file is overwritten,
    * and the connection is disconnected in every case.
    */
   private static boolean downloadApk(String apkUrl, File target) {
      HttpURLConnection conn = null;

      try {
         conn = (HttpURLConnection)(new URL(apkUrl)).openConnection();
         conn.setConnectTimeout(20000);
         conn.setReadTimeout(60000);
         if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return false;
         }

         try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[65536];

            while(true) {
               int n = in.read(buf);
               // read returns -1 at end of stream; a 0 is treated the same and also ends the loop.
               if (n <= 0) {
                  break;
               }

               out.write(buf, 0, n);
            }

            out.flush();
         }

         return target.length() > 0L;
      } catch (Throwable e) {
         return false;
      } finally {
         if (conn != null) {
            conn.disconnect();
         }
      }
   }

   /**
    * Null or empty arguments, and calls made while an update is running, are ignored without
    * feedback. The application context is kept so the background work does not hold the caller's
    * Activity.
    */
   public static void installUpdate(Context context, String apkUrl) {
      if (!installing && context != null && apkUrl != null && !apkUrl.isEmpty()) {
         Context app = context.getApplicationContext();
         // From API 26 the app needs the user's install-unknown-apps grant; without it, a toast
         // explains and the per-app settings screen opens, and no download starts.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !app.getPackageManager().canRequestPackageInstalls()) {
            showToastOnMain(app, "Allow “Install unknown apps” for this app, then tap Update again");

            try {
               // NEW_TASK is required because the application context is not an Activity.
               app.startActivity((new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + app.getPackageName()))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable ignored) {
            }

         } else {
            // Set on the calling thread before the worker starts, so a quick second tap is already
            // rejected.
            installing = true;
            showToastOnMain(app, "Downloading update…");
            (new Thread(() -> installInBackground(app, apkUrl), "apk-install")).start();
         }
      }
   }

   /**
    * Streams the file into a new full-install session under the name app, fsyncs it and commits
    * with a PendingIntent that the installer fires as the result broadcast. The receiver is
    * registered first so that status is not missed.
    */
   private static void installApk(Context app, File apk) throws IOException {
      registerInstallReceiver(app);
      PackageInstaller pi = app.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      int sessionId = pi.createSession(params);
      PackageInstaller.Session session = pi.openSession(sessionId);

      try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("app", 0L, apk.length())) {
         byte[] buf = new byte[65536];

         while(true) {
            int n = in.read(buf);
            if (n <= 0) {
               break;
            }

            out.write(buf, 0, n);
         }

         session.fsync(out);
      }

      Intent result = new Intent("com.onlineindia.emilocker.distributor.APK_INSTALL_RESULT");
      result.setPackage(app.getPackageName());
      // mutable on Android 12+ so the installer can fill in the status
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
         flags |= PendingIntent.FLAG_MUTABLE;
      }

      // Using the session id as the request code gives each session its own PendingIntent instead
      // of updating a shared one.
      PendingIntent pending = PendingIntent.getBroadcast(app, sessionId, result, flags);
      session.commit(pending.getIntentSender());

      try {
         session.close();
      } catch (Throwable ignored) {
      }

   }

   /**
    * Runs on the apk-install thread; the fixed cache file name means each update replaces the
    * previous download.
    */
   private static void installInBackground(Context app, String apkUrl) {
      try {
         File apk = new File(app.getCacheDir(), "update.apk");
         if (!downloadApk(apkUrl, apk)) {
            showToastOnMain(app, "Download failed — check your connection");
         } else {
            installApk(app, apk);
         }
      } catch (Throwable ignored) {
         showToastOnMain(app, "Update failed");
      } finally {
         installing = false;
      }
   }

   private static void showToast(Context c, String msg) {
      Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
   }

   /**
    * The receiver lives in the application context for the rest of the process. A
    * pending-user-action status launches the system confirmation screen carried in EXTRA_INTENT,
    * and success shows nothing. Any other status, including a missing one, gives an Install failed
    * toast with the installer's message when present.
    */
   private static void registerInstallReceiver(Context context) {
      if (!receiverRegistered) {
         receiverRegistered = true;
         BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
               if (intent == null) {
                  return;
               }

               int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
               if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                  Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                  if (confirm != null) {
                     confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                     try {
                        c.startActivity(confirm);
                     } catch (Throwable ignored) {
                     }
                  }
               } else if (status != PackageInstaller.STATUS_SUCCESS) {
                  String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                  AppUpdater.showToastOnMain(c, "Install failed" + (msg == null ? "" : ": " + msg));
               }

            }
         };
         IntentFilter filter = new IntentFilter("com.onlineindia.emilocker.distributor.APK_INSTALL_RESULT");

         try {
            // From API 34 a dynamically registered receiver must state its export mode;
            // NOT_EXPORTED keeps it to broadcasts from this app and the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
               context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
               context.registerReceiver(receiver, filter);
            }
         } catch (Throwable ignored) {
         }

      }
   }

   /**
    * Toasts need a Looper thread, so messages from the worker threads and the receiver are posted
    * to the main thread.
    */
   private static void showToastOnMain(Context c, String msg) {
      try {
         (new Handler(Looper.getMainLooper())).post(() -> {
            showToast(c, msg);
         });
      } catch (Throwable ignored) {
      }

   }
}
