/*
 * Checks the screens' chrome and navigation: the texts, tab tint, status bar and window colours,
 * how system-bar insets are split between the content and the bottom nav, and which activity and
 * extras each nav tap starts. tap clicks a view and checks that the next started activity has the
 * expected class and the clear-top, single-top flags. assertProfilePart checks the two
 * MainScreenActivity parts together with the highlighted tab.
 */
package com.onlineindia.emilocker.distributor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.core.BrandManager;

import com.onlineindia.emilocker.distributor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
   /**
    * Every nav tap is expected to carry exactly these two flags, so a running instance is reused
    * rather than stacked.
    */
   private static final int NAV_FLAGS = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
   /**
    * Distinct sides (left 1, top 24, right 2, bottom 48) let each assertion show which view
    * received which inset.
    */
   private static final WindowInsetsCompat INSETS = new WindowInsetsCompat.Builder()
         .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 2, 48)).build();

   private static void assertTabs(Activity a, int activeTab) {
      int[][] tabs = {{R.id.navHome, R.id.navHomeIcon, R.id.navHomeLabel},
            {R.id.navRetailers, R.id.navRetailersIcon, R.id.navRetailersLabel},
            {R.id.navProfile, R.id.navProfileIcon, R.id.navProfileLabel}};
      for (int[] tab : tabs) {
         // The active tab gets the primary colour on both its icon tint and its label, and the
         // other two get navInactive.
         int color = a.getColor(tab[0] == activeTab ? R.color.primary : R.color.navInactive);
         assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), ((ImageView)a.findViewById(tab[1])).getColorFilter());
         assertEquals(color, ((TextView)a.findViewById(tab[2])).getCurrentTextColor());
      }
   }

   private static Intent tap(Activity a, int id, Class<?> opens) {
      // performClick returns true only if a click listener was set, so an unwired view fails here.
      assertTrue(a.findViewById(id).performClick());
      Intent started = shadowOf(a).getNextStartedActivity();
      assertEquals(opens.getName(), started.getComponent().getClassName());
      assertEquals(NAV_FLAGS, started.getFlags());
      return started;
   }

   private static String text(Activity a, int id) {
      return ((TextView)a.findViewById(id)).getText().toString();
   }

   private static void assertProfilePart(Activity a, boolean profile) {
      assertEquals(profile ? View.VISIBLE : View.GONE, a.findViewById(R.id.profilePart).getVisibility());
      assertEquals(profile ? View.GONE : View.VISIBLE, a.findViewById(R.id.navMyRetailers).getVisibility());
      assertTabs(a, profile ? R.id.navProfile : R.id.navHome);
   }

   @Test
   public void launchShowsHomeWithChrome() {
      MainScreenActivity a = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
      assertEquals("Demo Distributor", text(a, R.id.brandName));
      assertEquals("My Retailers", text(a, R.id.navMyRetailers));
      assertProfilePart(a, false);
      assertEquals(a.getColor(R.color.windowBg), ((ColorDrawable)a.getWindow().getDecorView().getBackground()).getColor());
      assertEquals(Color.parseColor("#0D47A1"), a.getWindow().getStatusBarColor());
      View content = a.findViewById(android.R.id.content);
      View nav = a.findViewById(R.id.bottomNav);
      int navTop = nav.getPaddingTop();
      // The left, top and right insets go to the content as padding. The bottom 48 goes to the nav
      // bar instead, which keeps its own top padding.
      ViewCompat.dispatchApplyWindowInsets(content, INSETS);
      assertEquals(1, content.getPaddingLeft());
      assertEquals(24, content.getPaddingTop());
      assertEquals(2, content.getPaddingRight());
      assertEquals(0, content.getPaddingBottom());
      assertEquals(navTop, nav.getPaddingTop());
      assertEquals(48, nav.getPaddingBottom());
   }

   @Test
   public void navTapsOpenTheirScreens() {
      MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
      // The in-page My Retailers link carries no extras; the profile tab adds open_profile=true.
      assertNull(tap(main, R.id.navMyRetailers, MyRetailersActivity.class).getExtras());
      Intent retailers = tap(main, R.id.navRetailers, MyRetailersActivity.class);
      assertTrue(tap(main, R.id.navProfile, MainScreenActivity.class).getBooleanExtra("open_profile", false));
      // The retailers screen is started from the intent the tab produced, to show it arrives with
      // the retailers tab active.
      MyRetailersActivity r = Robolectric.buildActivity(MyRetailersActivity.class, retailers).setup().get();
      assertTabs(r, R.id.navRetailers);
      // The home tab sends no extras, so showPart falls back to the home part.
      assertNull(tap(r, R.id.navHome, MainScreenActivity.class).getExtras());
   }

   @Test
   public void profilePartOnNewStartAndOnNewIntent() {
      Intent profile = new Intent().putExtra("open_profile", true);
      MainScreenActivity started = Robolectric.buildActivity(MainScreenActivity.class, profile).setup().get();
      assertProfilePart(started, true);
      assertEquals("Demo Distributor", text(started, R.id.brandName));
      assertEquals("+91 80000 12345", text(started, R.id.supportNumber));
      assertEquals("Update", text(started, R.id.updateButton));

      ActivityController<MainScreenActivity> open = Robolectric.buildActivity(MainScreenActivity.class).setup();
      MainScreenActivity main = open.get();
      // newIntent delivers the tapped intent to the same instance through onNewIntent, which flips
      // the part without recreating the activity.
      open.newIntent(tap(main, R.id.navProfile, MainScreenActivity.class));
      assertProfilePart(main, true);
      open.newIntent(tap(main, R.id.navHome, MainScreenActivity.class));
      assertProfilePart(main, false);
   }

   @Test
   public void retailersScreenHasHeaderAndEmptyState() {
      MyRetailersActivity r = Robolectric.buildActivity(MyRetailersActivity.class).setup().get();
      ViewGroup root = r.findViewById(R.id.retailersRoot);
      View header = root.getChildAt(0);
      assertEquals(R.id.appActionBar, header.getId());
      assertEquals("My Retailers", text(r, R.id.headerTitle));
      ViewGroup empty = (ViewGroup)root.getChildAt(1);
      assertEquals(View.VISIBLE, empty.getVisibility());
      assertEquals("No retailers yet", ((TextView)empty.getChildAt(1)).getText().toString());
      assertTabs(r, R.id.navRetailers);

      ViewCompat.dispatchApplyWindowInsets(header, INSETS);
      // The header grows by the top inset: with density 1, 56 dp plus 24 gives a height of 80, and
      // the 24 also becomes its top padding.
      assertEquals((int)(56 * r.getResources().getDisplayMetrics().density) + 24, header.getLayoutParams().height);
      assertEquals(24, header.getPaddingTop());

      // The home button navigates with the usual flags, while the back button only finishes the
      // screen.
      tap(r, R.id.headerHomeButton, MainScreenActivity.class);
      r.findViewById(R.id.headerBackButton).performClick();
      assertTrue(r.isFinishing());
   }

   @Test
   public void brandFileIsRead() {
      // The activity is built but not set up, so these values come from the brand file alone. The
      // second arguments are fallbacks that the brand file's values override.
      Activity a = Robolectric.buildActivity(Activity.class).get();
      assertTrue(BrandManager.isBrandLoaded(a));
      assertEquals("Demo Distributor", BrandManager.getBrandName(a, "fallback"));
      assertEquals("+91 80000 12345", BrandManager.getSupportNumber(a));
      assertEquals(1, BrandManager.getAdminId(a));
      assertEquals("http://localhost:18080/api/v2/", BrandManager.getApiBase(a, "https://portal.example/api/v2/"));
      assertEquals(Color.parseColor("#0D47A1"), BrandManager.getBrandColor(a, 0));
   }
}
