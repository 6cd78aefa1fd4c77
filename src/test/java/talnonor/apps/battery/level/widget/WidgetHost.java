/*
 * Stands in for the launcher and the system so that BLWidget and ServiceReceiver can run under
 * Robolectric, either as a printing run or through the static helpers BLWidgetTest calls. Every
 * battery state goes out as a sticky broadcast, and the main looper is drained before the helper
 * returns. The order is fixed: place first, then startService, which takes the service intent the
 * widget started while being placed.
 */
package talnonor.apps.battery.level.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the launcher's and the system's part for the widget under Robolectric, and no more: posts
 * battery states, adds two instances, creates the service the widget starts, removes an instance
 * and prints what each instance shows. All the widget's behaviour is the widget's own.
 * Run: mvn -q test -Dtest=WidgetHost -Dbattery=57:2,12:0,150:1 (level:plugged, plugged 1 AC, 2 USB, 0 none)
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {

   @Test
   public void run() {
      Application app = RuntimeEnvironment.getApplication();
      // The first state becomes the sticky state before placing; the rest are posted one by one,
      // each followed by a print.
      String[] states = System.getProperty("battery", "57:2,12:0,150:1").split(",");
      ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
      int[] ids = place(app, launcher, states[0]);
      ServiceController<ServiceReceiver> service = startService(app);
      show(app, launcher, ids);
      for (int i = 1; i < states.length; i++) {
         post(app, states[i]);
         show(app, launcher, ids);
      }
      remove(app, ids[1]);
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
      service.destroy();
   }

   /** Posts the sticky battery state, then adds two instances as a launcher does. */
   static int[] place(Application app, ShadowAppWidgetManager launcher, String state) {
      post(app, state);
      // Creating the instances triggers the provider's update, so it draws from the state posted
      // just before.
      return launcher.createWidgets(BLWidget.class, R.layout.widget_layout, 2);
   }

   /** Creates the service that the widget started, as Android would. */
   static ServiceController<ServiceReceiver> startService(Application app) {
      // Only create() is run on the service built from the widget's start intent.
      return Robolectric.buildService(ServiceReceiver.class, shadowOf(app).getNextStartedService()).create();
   }

   static void post(Application app, String state) {
      // Each state must be "level:plugged" with integers. A missing colon throws
      // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException. The scale
      // is always 100.
      String[] parts = state.split(":");
      post(app, new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra("level", Integer.parseInt(parts[0]))
            .putExtra("scale", 100)
            .putExtra("plugged", Integer.parseInt(parts[1])));
   }

   static void post(Application app, Intent battery) {
      // Because the broadcast is sticky, a receiver registered later still receives the last
      // state. Idling the main looper delivers it before the caller asserts.
      app.sendStickyBroadcast(battery);
      ShadowLooper.idleMainLooper();
   }

   static void show(Application app, ShadowAppWidgetManager launcher, int[] ids) {
      for (int id : ids) {
         System.out.println("widget " + id + ": " + shows(app, launcher, id));
      }
   }

   /** The text of view bl, its colour as #rrggbb and the name of the drawable in ikona. */
   static String shows(Application app, ShadowAppWidgetManager launcher, int id) {
      TextView text = launcher.getViewFor(id).findViewById(R.id.bl);
      ImageView icon = launcher.getViewFor(id).findViewById(R.id.ikona);
      // Masking with 0xffffff drops the alpha, so 0xff33b5e5 prints as "#33b5e5".
      return text.getText() + String.format(" #%06x ", text.getCurrentTextColor() & 0xffffff)
            + app.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
   }

   /** The system hands a delete to a new instance of the provider, with the single id. */
   static void remove(Application app, int id) {
      // The delete goes to a fresh BLWidget, not to the launcher's provider instance.
      new BLWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
   }
}
