/*
 * Shows the home screen with the brand name and support number, and wires the update button to
 * install from the configured update URL. The same activity also serves as the profile screen:
 * showPart reads the "open_profile" extra and swaps which part is visible and which nav tab is
 * highlighted. onCreate runs that check for the starting intent and onNewIntent runs it again when
 * a running instance is reused. onCreate then starts the branding and config fetches.
 */
package com.onlineindia.emilocker.distributor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.core.ActivityChrome;
import app.core.AppUpdater;
import app.core.BrandManager;
import app.core.RemoteConfig;

import com.onlineindia.emilocker.distributor.R;

public class MainScreenActivity extends Activity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_main_screen);
      ((TextView)this.findViewById(R.id.brandName)).setText(BrandManager.getBrandName(this, this.getString(R.string.app_name)));
      ((TextView)this.findViewById(R.id.supportNumber)).setText(BrandManager.getSupportNumber(this));
      this.findViewById(R.id.updateButton).setOnClickListener((v) -> {
         // The URL is read at click time, so a config fetched after onCreate is still used; before
         // any fetch the default "" is passed.
         AppUpdater.installUpdate(this, RemoteConfig.getConfigString(this, "app_update_url", ""));
      });
      ActivityChrome.applyWindowInsets(this);
      BrandManager.applyStatusBarColor(this);
      ActivityChrome.setupNavBar(this, R.id.navHome);
      // Runs after setupNavBar so that its tab colouring, profile or home, is the one left in
      // place.
      this.showPart(this.getIntent());
      BrandManager.fetchBranding(this);
      RemoteConfig.refreshConfig(this, null);
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Stores the new intent so that later getIntent calls see the latest extras, not the ones
      // from the first start.
      this.setIntent(intent);
      this.showPart(intent);
   }

   private void showPart(Intent intent) {
      // A missing extra counts as false, so any plain intent shows the home part.
      boolean profile = intent.getBooleanExtra("open_profile", false);
      this.findViewById(R.id.navMyRetailers).setVisibility(profile ? View.GONE : View.VISIBLE);
      this.findViewById(R.id.profilePart).setVisibility(profile ? View.VISIBLE : View.GONE);
      ActivityChrome.updateNavColors(this, profile ? R.id.navProfile : R.id.navHome);
   }
}
