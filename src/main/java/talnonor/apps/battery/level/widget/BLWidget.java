/*
 * Shows the battery charge as text and the plug state as an icon on every instance of this
 * home-screen widget. onUpdate registers the current provider object with the application context
 * for ACTION_BATTERY_CHANGED, first unregistering the object registered before it. It then draws
 * the widget and starts ServiceReceiver. Every broadcast reaching onReceive, whether a battery
 * change or a widget action, has its level, scale and plugged extras read into the fields. The
 * text is drawn first, then the icon, and the intent is finally handed to the base class.
 */
package talnonor.apps.battery.level.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.widget.RemoteViews;
import android.widget.Toast;

public class BLWidget extends AppWidgetProvider {
   
   String batteryText;
   int batteryPercent = -1;
   
   boolean acPlugged = false;
   boolean usbPlugged = false;
   
   /**
    * The instance that the last update registered for battery changes; the next update
    * unregisters it, so only one stays registered.
    */
   static BLWidget batteryReceiver;
   
   /**
    * The level is taken as a percent of the scale, where one is given, so 57 of 100 gives "57 %".
    * Only percents 0 to 100 are accepted. Any other value, including the -1 default for a missing
    * extra, gives "error" and leaves batteryPercent at its last valid value.
    */
   private String formatLevel(int level, int scale) {
      String levelText = "error";
      if (scale > 0) { // a percent of the battery's own scale
         level = level * 100 / scale;
      }
      if (level >= 0 && level <= 100) { // set text only if its reliable
         batteryPercent = level;
         levelText = String.valueOf(batteryPercent) + " %";
      }
      return levelText;
   }
   
   private void updateIcon(Context context, RemoteViews views, AppWidgetManager widgetManager, int[] ids){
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
   
   private void updateText(Context context, RemoteViews views, AppWidgetManager widgetManager, int[] ids){
      views.setTextViewText(R.id.bl, batteryText);
      // Blue for more than 15 percent and red otherwise: 16 gives blue, 15 gives red, and the -1
      // start value gives red.
      views.setTextColor(R.id.bl, batteryPercent > 15 ? Color.rgb(51, 181, 229) : Color.RED);
      widgetManager.updateAppWidget(ids, views);
   }
   
   public void initWidget(Context context){
      // Addresses every widget of this provider through its ComponentName, not a given id list,
      // and shows a placeholder text.
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
      views.setTextViewText(R.id.bl, "init.");
      ComponentName cn = new ComponentName(context, BLWidget.class);
      AppWidgetManager.getInstance(context).updateAppWidget(cn, views);
   }
   
   @Override
   public void onDeleted(Context context, int[] ids) {
      super.onDeleted(context, ids);
      // Only informs the user; nothing registered is released here.
      Toast.makeText(context, "Thank you for using Battery Level Widget!", Toast.LENGTH_LONG).show();
   }
   
   @Override
   public void onReceive(Context context, Intent intent) {
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
      
      int level = intent.getIntExtra("level", -1);
      int scale = intent.getIntExtra("scale", -1);
      batteryText = formatLevel(level, scale);
      
      ComponentName thisWidget = new ComponentName(context.getPackageName(), BLWidget.class.getName());
      // The same views object is reused by updateIcon below, so its later push carries both the
      // new text and the icon.
      updateText(context, views, AppWidgetManager.getInstance(context), AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget));

      // Any other value, such as the -1 default when the extra is missing, clears both flags and
      // selects the plain icon.
      int plugged = intent.getIntExtra("plugged", -1);
      if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
         acPlugged = true;
         usbPlugged = false;
      } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
         acPlugged = false;
         usbPlugged = true;
      } else {
         acPlugged = false;
         usbPlugged = false;
      }
      
      updateIcon(context, views, AppWidgetManager.getInstance(context), AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget));
      // The base class dispatches widget actions such as updates and deletions to onUpdate and
      // onDeleted.
      super.onReceive(context, intent);
   }
   
   @Override
   public void onUpdate(Context context, AppWidgetManager widgetManager, int[] ids) {

      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
      // It was registered on the application context, so it is unregistered on that same context.
      if (batteryReceiver != null) {
         context.getApplicationContext().unregisterReceiver(batteryReceiver);
      }
      batteryReceiver = this;
      context.getApplicationContext().registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      // On a new instance batteryText may still be null and batteryPercent is -1, so the text
      // pushed next is whatever this object last stored.
      initWidget(context);
      updateIcon(context, views, widgetManager, ids);
      updateText(context, views, widgetManager, ids);
      // The service keeps its own battery receiver, independent of the provider registered above.
      context.startService(new Intent(context, ServiceReceiver.class));
      super.onUpdate(context, widgetManager, ids);
      
   }

}
