/*
 * Robolectric tests that drive the widget through WidgetHost: each test posts a sticky
 * "level:plugged" state, places two instances, posts further states and checks what every instance
 * shows as text, colour and icon. The check is always made on both ids, so the instances must stay
 * in step. setUp clears the static BLWidget.batteryReceiver before each test, and
 * startServiceAlone unregisters the provider so that later redraws can only come from the
 * service's receiver.
 */
package talnonor.apps.battery.level.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BLWidgetTest {

   Application app;
   ShadowAppWidgetManager launcher;
   /**
    * Ids of the two instances, filled by place; every helper below reads it, so place must run
    * first in each test.
    */
   int[] ids;

   @Before
   public void setUp() {
      app = RuntimeEnvironment.getApplication();
      launcher = shadowOf(AppWidgetManager.getInstance(app));
      // Each test has a new application, where the last test's receiver is not registered.
      BLWidget.batteryReceiver = null;
   }

   void place(String state) {
      ids = WidgetHost.place(app, launcher, state);
   }

   void post(String state) {
      WidgetHost.post(app, state);
   }

   void assertShown(String expected) {
      for (int id : ids) {
         assertEquals(expected, WidgetHost.shows(app, launcher, id));
      }
   }

   /** Creates the service the widget started and leaves its receiver the only one that redraws. */
   ServiceController<ServiceReceiver> startServiceAlone() {
      // Only the provider for ids[0] is unregistered, so after this any further change on screen
      // comes from the service.
      app.unregisterReceiver(launcher.getAppWidgetProviderFor(ids[0]));
      return WidgetHost.startService(app);
   }

   @Test
   public void placingShowsTheStickyStateAndStartsTheService() {
      place("57:2");
      // Plugged 2 picks ic_bg_usb, and 57 is above 15, so the text is blue.
      assertShown("57 % #33b5e5 ic_bg_usb");
      assertEquals(ServiceReceiver.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
   }

   @Test
   public void eachUpdateLeavesOneBatteryReceiverThatRedraws() {
      place("57:2");
      new BLWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
      assertShown("57 % #33b5e5 ic_bg_usb");
      // A second update must replace the battery receiver rather than add one, so exactly one
      // receiver matches ACTION_BATTERY_CHANGED.
      assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
   }

   @Test
   public void batteryChangeRedrawsTextAndColour() {
      place("57:2");
      post("12:2");
      assertShown("12 % #ff0000 ic_bg_usb");
   }

   @Test
   public void iconFollowsPlugged() {
      place("57:1");
      assertShown("57 % #33b5e5 ic_bg_ac");
      post("57:2");
      assertShown("57 % #33b5e5 ic_bg_usb");
      post("57:4");
      // Plugged 4 is neither 1 nor 2, so the plain ic_bg icon shows.
      assertShown("57 % #33b5e5 ic_bg");
   }

   @Test
   public void serviceRedrawsEveryInstanceUntilDestroyed() {
      place("57:2");
      ServiceController<ServiceReceiver> service = startServiceAlone();
      post("30:1");
      assertShown("30 % #33b5e5 ic_bg_ac");
      service.destroy();
      post("12:0");
      // Once the service is destroyed nothing redraws, so 12:0 is ignored and "30 %" stays.
      assertShown("30 % #33b5e5 ic_bg_ac");
   }

   @Test
   public void removingAnInstanceThanksTheUser() {
      place("57:2");
      // Only the second instance is removed; the toast is still expected.
      WidgetHost.remove(app, ids[1]);
      assertEquals("Thank you for using Battery Level Widget!", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void levelAndColourRulesInTheWidget() {
      // 150 is out of range and there is no valid reading yet, so checkRules starts from red
      // "error".
      place("150:0");
      checkRules();
   }

   @Test
   public void levelAndColourRulesInTheService() {
      place("150:0");
      startServiceAlone();
      checkRules();
   }

   /**
    * Only levels 0 to 100 show; any other, or none, shows "error" in the last valid level's
    * colour. Above 15 is blue; 15 and below, or no valid reading yet, is red.
    */
   void checkRules() {
      assertShown("error #ff0000 ic_bg");
      post("100:1");
      assertShown("100 % #33b5e5 ic_bg_ac");
      post("101:2");
      // 101 is invalid, so the colour stays blue from the last valid 100, while the icon still
      // follows plugged 2.
      assertShown("error #33b5e5 ic_bg_usb");
      post("0:0");
      assertShown("0 % #ff0000 ic_bg");
      post("16:1");
      assertShown("16 % #33b5e5 ic_bg_ac");
      // With no extras there is no level or plugged, so "error" keeps the blue of 16 and the icon
      // falls back to ic_bg.
      WidgetHost.post(app, new Intent(Intent.ACTION_BATTERY_CHANGED));
      assertShown("error #33b5e5 ic_bg");
      post("15:2");
      // At 15 the level is at the red boundary.
      assertShown("15 % #ff0000 ic_bg_usb");
   }
}
