/*
 * Builds and wires the shared screen chrome for activities: a bottom navigation bar, a top header
 * with back and home buttons, a centred empty-state block, and edge-to-edge window inset handling.
 * Every member is static, and each public method takes the calling Activity and looks up views by
 * id in its current layout, so setup calls must run after the content view is set. Insets are
 * handled by listeners that resize or pad views whenever the system reports bar or keyboard sizes.
 * Each listener returns the insets unchanged, so children still receive them. Navigation opens
 * screens with clear-top and single-top flags and no transition animation.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.onlineindia.emilocker.distributor.R;
import com.onlineindia.emilocker.distributor.activity.MainScreenActivity;
import com.onlineindia.emilocker.distributor.activity.MyRetailersActivity;

public abstract class ActivityChrome {
   /**
    * Click handler body for the empty-state action button; the view argument is ignored, and a
    * null action makes the click do nothing.
    */
   private static void runIfPresent(Runnable onAction, View v) {
      if (onAction != null) {
         onAction.run();
      }

   }

   /**
    * CLEAR_TOP finishes any activities stacked above an existing MainScreenActivity, and
    * SINGLE_TOP hands the intent to that instance instead of creating a new one; the zero
    * animations make the switch instant.
    */
   private static void openMainScreen(Activity activity) {
      Intent intent = new Intent(activity, MainScreenActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      activity.startActivity(intent);
      activity.overridePendingTransition(0, 0);
   }

   /**
    * Target of the navRetailers tab; it and openRetailersFromHome both end in the same retailers
    * screen.
    */
   private static void openRetailersFromNav(Activity activity) {
      openRetailersScreen(activity);
   }

   private static void openRetailersFromHome(Activity activity) {
      openRetailersScreen(activity);
   }

   /**
    * Same navigation as openMainScreen, plus the boolean extra open_profile set to true; with
    * SINGLE_TOP an existing main screen receives it through onNewIntent rather than onCreate.
    */
   private static void openProfileScreen(Activity activity) {
      Intent intent = new Intent(activity, MainScreenActivity.class);
      intent.putExtra("open_profile", true);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      activity.startActivity(intent);
      activity.overridePendingTransition(0, 0);
   }

   private static void openRetailersScreen(Activity activity) {
      Intent intent = new Intent(activity, MyRetailersActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      activity.startActivity(intent);
      activity.overridePendingTransition(0, 0);
   }

   /**
    * Applies one colour to a tab's icon as a colour filter and to its label text; either view may
    * be absent from the layout and is then skipped.
    */
   private static void tintNavItem(Activity activity, int iconId, int labelId, int color) {
      ImageView icon = activity.findViewById(iconId);
      if (icon != null) {
         icon.setColorFilter(color);
      }

      TextView label = activity.findViewById(labelId);
      if (label != null) {
         label.setTextColor(color);
      }

   }

   /**
    * Does nothing on layouts without a bottomNav view. Otherwise it pads the bar for the system
    * navigation area, wires four tap targets and tints the tabs so the one matching activeTabId
    * uses the primary colour. Any exception is swallowed, so a partly wired bar fails silently.
    */
   public static void setupNavBar(Activity activity, int activeTabId) {
      try {
         if (activity.findViewById(R.id.bottomNav) == null) {
            return;
         }

         applyBottomNavInset(activity);
         bindClick(activity, R.id.navHome, () -> {
            openMainScreen(activity);
         });
         bindClick(activity, R.id.navRetailers, () -> {
            openRetailersFromNav(activity);
         });
         bindClick(activity, R.id.navMyRetailers, () -> {
            openRetailersFromHome(activity);
         });
         bindClick(activity, R.id.navProfile, () -> {
            openProfileScreen(activity);
         });
         // Only the home, retailers and profile tabs are tinted; navMyRetailers gets a click
         // handler but no colour change.
         updateNavColors(activity, activeTabId);
      } catch (Throwable ignored) {
      }

   }

   /**
    * Resolves the theme's actionBarSize attribute to pixels; if the theme lacks it, 56dp is used,
    * e.g. 56 × density 2.75 = 154 px.
    */
   private static int getActionBarHeight(Activity activity) {
      TypedValue tv = new TypedValue();
      // falls back to 56dp
      return activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true) ? TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics()) : (int)(56.0F * activity.getResources().getDisplayMetrics().density);
   }

   /**
    * Reads the bar's layout top padding once, before any listener runs, so repeated inset
    * callbacks reuse the original value instead of stacking; the bottom padding is then replaced
    * with the system bar height.
    */
   public static void applyBottomNavInset(Activity activity) {
      try {
         View bottomNav = activity.findViewById(R.id.bottomNav);
         if (bottomNav == null) {
            return;
         }

         int navBasePadding = bottomNav.getPaddingTop();
         ViewCompat.setOnApplyWindowInsetsListener(bottomNav, (v, insets) -> {
            return applyBottomNavPadding(bottomNav, navBasePadding, v, insets);
         });
         // Forces an inset dispatch now; otherwise the listener would only fire on the next layout
         // pass.
         ViewCompat.requestApplyInsets(bottomNav);
      } catch (Throwable ignored) {
      }

   }

   /**
    * Inflates against parent only to get its layout params, then attaches manually at index 0 so
    * the header sits above existing children. The appActionBar id it receives is what
    * applyWindowInsets looks for, so call this first for the header to get top-inset handling.
    */
   public static View createHeaderView(Activity activity, ViewGroup parent, String title) {
      View header = activity.getLayoutInflater().inflate(R.layout.layout_activity_header, parent, false);
      header.setId(R.id.appActionBar);
      TextView titleView = header.findViewById(R.id.headerTitle);
      if (titleView != null) {
         titleView.setText(title);
      }

      View backButton = header.findViewById(R.id.headerBackButton);
      if (backButton != null) {
         backButton.setOnClickListener((v) -> {
            finishActivity(activity, v);
         });
      }

      View homeButton = header.findViewById(R.id.headerHomeButton);
      if (homeButton != null) {
         homeButton.setOnClickListener((v) -> {
            openMainScreenFromClick(activity, v);
         });
      }

      parent.addView(header, 0);
      return header;
   }

   /**
    * Ids absent from the current layout are skipped silently; a null Runnable yields a listener
    * that does nothing.
    */
   public static void bindClick(Activity activity, int viewId, Runnable onClick) {
      View v = activity.findViewById(viewId);
      if (v != null) {
         v.setOnClickListener((view) -> {
            invokeIfNotNull(onClick, view);
         });
      }

   }

   /**
    * Turns on edge-to-edge drawing, then picks one of two inset strategies. With an appActionBar
    * view, the bar grows by the status bar height, and the content root gets bottom padding only
    * when there is no bottomNav. Without one, the content root is padded on all four sides. Must
    * run after the content view and header exist; failures are swallowed.
    */
   public static void applyWindowInsets(Activity activity) {
      try {
         Window window = activity.getWindow();
         WindowCompat.setDecorFitsSystemWindows(window, false);
         // The contrast-enforcement setters exist from API 29; turning them off stops the system
         // drawing a translucent scrim behind the bars.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
         }

         // Content now draws behind the bars, so the window background shows through there; it is
         // set to windowBg.
         window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.windowBg)));
         View actionBar = activity.findViewById(R.id.appActionBar);
         if (actionBar != null) {
            int actionBarBaseHeight = getActionBarHeight(activity);
            ViewCompat.setOnApplyWindowInsetsListener(actionBar, (view, insets) -> {
               return applyToolbarInsets(actionBarBaseHeight, view, insets);
            });
            ViewCompat.requestApplyInsets(actionBar);
            View root = activity.findViewById(android.R.id.content);
            // A bottom nav pads itself through applyBottomNavInset, so root padding is skipped in
            // that case to avoid a doubled gap.
            if (root != null && activity.findViewById(R.id.bottomNav) == null) {
               ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
                  return applyBottomInsets(view, insets);
               });
               ViewCompat.requestApplyInsets(root);
            }
         } else {
            View root = activity.findViewById(android.R.id.content);
            if (root == null) {
               return;
            }

            ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
               return applyContentInsets(activity, view, insets);
            });
            ViewCompat.requestApplyInsets(root);
         }
      } catch (Throwable ignored) {
      }

   }

   /**
    * Builds a vertical, centred block with a 96dp primary-tinted icon on a grey pill, a bold 17sp
    * title and a 13sp centred message. A primary-tinted button that runs onAction is added only
    * when actionLabel is non-null. Sizes are dp times display density, e.g. 24dp at density 3 is
    * 72 px. The block is returned hidden (GONE) and unattached, so the caller adds it and toggles
    * visibility.
    */
   public static View createEmptyView(Activity activity, int iconRes, String title, String message, String actionLabel, Runnable onAction) {
      float d = activity.getResources().getDisplayMetrics().density;
      int primary = ContextCompat.getColor(activity, R.color.primary);
      LinearLayout block = new LinearLayout(activity);
      block.setOrientation(LinearLayout.VERTICAL);
      block.setGravity(Gravity.CENTER);
      int pad = (int)(24.0F * d);
      block.setPadding(pad, (int)(40.0F * d), pad, pad);
      ImageView iconView = new ImageView(activity);
      int iconSize = (int)(96.0F * d);
      iconView.setBackgroundResource(R.drawable.bg_pill_gray);
      // A 24dp padding inside the 96dp box leaves a 48dp area for the drawable.
      iconView.setPadding(pad, pad, pad, pad);
      iconView.setImageResource(iconRes);
      iconView.setColorFilter(primary);
      block.addView(iconView, new LinearLayout.LayoutParams(iconSize, iconSize));
      TextView titleView = new TextView(activity);
      titleView.setText(title);
      titleView.setTextSize(17.0F);
      titleView.setTypeface(null, Typeface.BOLD);
      titleView.setTextColor(ContextCompat.getColor(activity, R.color.textPrimary));
      LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      titleLp.topMargin = (int)(18.0F * d);
      block.addView(titleView, titleLp);
      TextView sub = new TextView(activity);
      sub.setText(message);
      sub.setTextSize(13.0F);
      sub.setGravity(Gravity.CENTER);
      sub.setTextColor(ContextCompat.getColor(activity, R.color.textSecondary));
      LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      subLp.topMargin = (int)(6.0F * d);
      block.addView(sub, subLp);
      if (actionLabel != null) {
         Button btn = new Button(activity);
         btn.setText(actionLabel);
         btn.setAllCaps(false);
         btn.setTextColor(Color.WHITE);
         btn.setBackgroundTintList(ColorStateList.valueOf(primary));
         btn.setOnClickListener((v) -> {
            runIfPresent(onAction, v);
         });
         LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         btnLp.topMargin = (int)(20.0F * d);
         block.addView(btn, btnLp);
      }

      block.setVisibility(View.GONE);
      return block;
   }

   /**
    * A tab gets the primary colour only when activeId equals its id; an id matching none of the
    * three leaves all of them inactive.
    */
   public static void updateNavColors(Activity activity, int activeId) {
      int active = ContextCompat.getColor(activity, R.color.primary);
      int inactive = ContextCompat.getColor(activity, R.color.navInactive);
      int homeColor = activeId == R.id.navHome ? active : inactive;
      tintNavItem(activity, R.id.navHomeIcon, R.id.navHomeLabel, homeColor);
      int retailerColor = activeId == R.id.navRetailers ? active : inactive;
      tintNavItem(activity, R.id.navRetailersIcon, R.id.navRetailersLabel, retailerColor);
      int profileColor = activeId == R.id.navProfile ? active : inactive;
      tintNavItem(activity, R.id.navProfileIcon, R.id.navProfileLabel, profileColor);
   }

   /**
    * Keeps the original top padding, zeroes left and right, and sets the bottom to the system bar
    * inset, e.g. a 48 px gesture bar gives 48 px of bottom padding.
    */
   private static WindowInsetsCompat applyBottomNavPadding(View bottomNav, int navBasePadding, View v, WindowInsetsCompat insets) {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      bottomNav.setPadding(0, navBasePadding, 0, bars.bottom);
      return insets;
   }

   private static void finishActivity(Activity activity, View v) {
      activity.finish();
   }

   private static void openMainScreenFromClick(Activity activity, View v) {
      Intent intent = new Intent(activity, MainScreenActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      activity.startActivity(intent);
      activity.overridePendingTransition(0, 0);
   }

   private static void invokeIfNotNull(Runnable r, View v) {
      if (r != null) {
         r.run();
      }

   }

   /**
    * Height becomes the base action bar height plus the top inset, e.g. 154 + 63 = 217 px, and the
    * top padding pushes the header content below the status bar. Left and right padding follow the
    * side insets, and the bottom stays 0.
    */
   private static WindowInsetsCompat applyToolbarInsets(int actionBarBaseHeight, View view, WindowInsetsCompat insets) {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
      ViewGroup.LayoutParams params = view.getLayoutParams();
      params.height = actionBarBaseHeight + bars.top;
      view.setLayoutParams(params);
      view.setPadding(bars.left, bars.top, bars.right, 0);
      return insets;
   }

   /**
    * Only the bottom padding changes. Keyboard insets are merged with the system bars, so while
    * the keyboard is open the padding grows to its height and content stays above it.
    */
   private static WindowInsetsCompat applyBottomInsets(View view, WindowInsetsCompat insets) {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
      view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bars.bottom);
      return insets;
   }

   /**
    * Checks for bottomNav on every inset pass; when one exists, its own listener handles the
    * bottom, so the bottom here is 0.
    */
   private static WindowInsetsCompat applyContentInsets(Activity activity, View view, WindowInsetsCompat insets) {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
      int bottom = activity.findViewById(R.id.bottomNav) != null ? 0 : bars.bottom;
      view.setPadding(bars.left, bars.top, bars.right, bottom);
      return insets;
   }
}
