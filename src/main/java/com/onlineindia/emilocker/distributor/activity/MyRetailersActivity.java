/*
 * Builds the retailers screen in code on top of its layout: a header titled "My Retailers", then a
 * visible empty-state view, then the shared window insets, status bar colour and nav bar with the
 * retailers tab active.
 */
package com.onlineindia.emilocker.distributor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.core.ActivityChrome;
import app.core.BrandManager;

import com.onlineindia.emilocker.distributor.R;

public class MyRetailersActivity extends Activity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_my_retailers);
      ViewGroup root = this.findViewById(R.id.retailersRoot);
      ActivityChrome.createHeaderView(this, root, this.getString(R.string.my_retailers));
      // the app holds no retailer list, so the empty state is what this screen shows
      View empty = ActivityChrome.createEmptyView(this, R.drawable.ic_empty_retailers, this.getString(R.string.no_retailers), this.getString(R.string.no_retailers_message), null, null);
      empty.setVisibility(View.VISIBLE);
      // Index 1 puts the empty view right after the header at index 0. A height of 0 with weight 1
      // makes it take whatever height the other children leave.
      root.addView(empty, 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
      ActivityChrome.applyWindowInsets(this);
      BrandManager.applyStatusBarColor(this);
      ActivityChrome.setupNavBar(this, R.id.navRetailers);
   }
}
