/*
 * Runs as a started service that keeps the widgets current while it is alive. onCreate registers a
 * BatteryChangeReceiver for ACTION_BATTERY_CHANGED, and onDestroy unregisters that same object.
 * The receiver writes the raw readings into this service's fields and calls formatLevel and
 * updateIcon to redraw. The formatting and colours are the same as in BLWidget.
 */
package talnonor.apps.battery.level.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.IBinder;
import android.widget.RemoteViews;

public class ServiceReceiver extends Service {

   int batteryPercent = -1;
   boolean acPlugged = false;
   boolean usbPlugged = false;
   
   String batteryText;
   /**
    * Built with this service so that the receiver writes into these fields; the same object is
    * later unregistered in onDestroy.
    */
   private BroadcastReceiver batteryReceiver = new BatteryChangeReceiver(this);
   
   /**
    * Raw extras, -1 when an extra is missing and 0 before the first broadcast.
    */
   int level, scale, plugged;
   boolean initialized = false;
   
   final String formatLevel(int level, int scale) {
      String levelText = "error";
      if (scale > 0) { // a percent of the battery's own scale
         // Integer division: level 3 with scale 4 gives 75, and level 150 with scale 200 also
         // gives 75.
         level = level * 100 / scale;
      }
      if (level >= 0 && level <= 100) { // set text only if its reliable
         batteryPercent = level;
         levelText = String.valueOf(batteryPercent) + " %";
      }
      return levelText;
   }

   final void updateIcon(Context context, RemoteViews views, AppWidgetManager widgetManager, int[] ids){

      // the text is refreshed together with the icon every time
      updateText(context, views, AppWidgetManager.getInstance(context), ids);
      
      if (acPlugged) {
         views.setImageViewResource(R.id.ikona, R.drawable.ic_bg_ac);
      } else {
         if (usbPlugged) {
            views.setImageViewResource(R.id.ikona, R.drawable.ic_bg_usb);
         } else {
            views.setImageViewResource(R.id.ikona, R.drawable.ic_bg);
         }
      }
      widgetManager.updateAppWidget(ids, views);
   }
   
   /**
    * Only changes the views; the push to the widgets happens in updateIcon.
    */
   private void updateText(Context context, RemoteViews views, AppWidgetManager widgetManager, int[] ids){
      views.setTextViewText(R.id.bl, batteryText);
      views.setTextColor(R.id.bl, batteryPercent > 15 ? Color.rgb(51, 181, 229) : Color.RED);
   }

   @Override
   public IBinder onBind(Intent intent) {
      // Returning null makes the service unbindable; it only runs when started.
      return null;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_BATTERY_CHANGED);
      // ACTION_BATTERY_CHANGED is sticky, so the current state is delivered right after
      // registering and the widgets are drawn without waiting for a change.
      registerReceiver(batteryReceiver, filter);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      unregisterReceiver(batteryReceiver);
   }

}
