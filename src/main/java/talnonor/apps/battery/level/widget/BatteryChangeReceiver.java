/*
 * Receives battery broadcasts for ServiceReceiver and writes the raw readings into that service's
 * fields. It then redraws the widgets through the service's methods. refresh turns the stored
 * level, scale and plugged values into text, colour and plug flags, and pushes them all at once.
 * It keeps no state of its own, since everything lives in the service passed to the constructor.
 */
package talnonor.apps.battery.level.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.RemoteViews;

class BatteryChangeReceiver extends BroadcastReceiver {

   final ServiceReceiver service;

   BatteryChangeReceiver(ServiceReceiver service) {
      this.service = service;
   }

   public void refresh(Context context) {
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
      // formatLevel also sets service.batteryPercent, which decides the text colour applied inside
      // updateIcon.
      service.batteryText = service.formatLevel(service.level, service.scale);

      ComponentName thisWidget = new ComponentName(context.getPackageName(), BLWidget.class.getName());

      if (service.plugged == BatteryManager.BATTERY_PLUGGED_AC) {
         service.acPlugged = true;
         service.usbPlugged = false;
      } else if (service.plugged == BatteryManager.BATTERY_PLUGGED_USB) {
         service.acPlugged = false;
         service.usbPlugged = true;
      } else {
         service.acPlugged = false;
         service.usbPlugged = false;
      }

      // updateIcon sets the text too, so this one call pushes text and icon to every BLWidget
      // instance.
      service.updateIcon(context, views, AppWidgetManager.getInstance(context), AppWidgetManager.getInstance(
            context).getAppWidgetIds(
            thisWidget));
   }

   @Override
   public void onReceive(Context context, Intent battery) {

      if (battery.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
         service.level = battery.getIntExtra("level", -1);
         service.scale = battery.getIntExtra("scale", -1);
         service.plugged = battery.getIntExtra("plugged", -1);
         refresh(context);
      }

      // Any other action is handled only once
      else if (!service.initialized) {
         // The flag is set before refreshing, so any later broadcast with another action is
         // ignored.
         service.initialized = true;
         service.level = battery.getIntExtra("level", -1);
         service.scale = battery.getIntExtra("scale", -1);
         service.plugged = battery.getIntExtra("plugged", -1);
         refresh(context);
      }

   }
}
