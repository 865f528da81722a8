package com.braririx.droidviewer.util;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.BatteryManager;
import android.os.Handler;
import android.provider.Settings;

import com.braririx.droidviewer.event.EventBus;

/**
 * This class monitors the device's power and display properties.
 * Includes battery level and status, screen brightness, and volume level.
 * Dispatches events to notify changes in the device's properties.
 */
public class DevicePropertiesMonitor extends BroadcastReceiver
{
	private final Context context;
	private SettingsObserver settingsObserver;
	
	private float screenBrightness;
	private float musicVolume;
	private float batteryLevel;
	private int batteryStatus;
	
	public DevicePropertiesMonitor(Context context, Handler handler)
	{
		this.context = context;
		
		// Register for battery level changes.
		Intent currentIntent = context.registerReceiver(this,
			new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		// Register for changes in brightness & volume level.
		ContentResolver resolver = context.getContentResolver();
		settingsObserver = new SettingsObserver(handler);
		// Descendants are included, so any change under Settings.System triggers a refresh. Only
		// changed values produce events.
		resolver.registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
		
		// Capture initial state.
		if (currentIntent != null) onReceive(context, currentIntent);
		refreshSettings();
	}
	
	public final void unregister(Context context)
	{
		// Unregister the broadcast receiver.
		context.unregisterReceiver(this);
		
		// Unregister the content observer.
		context.getContentResolver().unregisterContentObserver(settingsObserver);
		settingsObserver = null;
	}
	
	/**
	 * Called when the battery settings are changed.
	 * @param context - Current context
	 * @param intent - An {@link Intent} object containing battery change information.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		int oldBatStatus = batteryStatus;
		
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		switch (status)
		{
			case BatteryManager.BATTERY_STATUS_CHARGING:
				batteryStatus = 2; // Charging
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				batteryStatus = 1; // Discharging (in use)
				break;
			case BatteryManager.BATTERY_STATUS_FULL:
				batteryStatus = 3; // Full
				break;
			default:
				batteryStatus = 0; // Unknown battery status
				break;
		}
		
		float oldBatLevel = batteryLevel;
		
		int levelPerc = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		// Worked example: level 45 with scale 100 gives 0.45. Missing extras default to -1, and
		// the clamp keeps the result within 0..1.
		batteryLevel = (float)levelPerc / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		
		// Clamp between 0 and 1.
		if (batteryLevel < 0.0f) batteryLevel = 0.0f;
		else if (batteryLevel > 1.0f) batteryLevel = 1.0f;
		
		// Dispatch events if the level or status values have changed.
		if (oldBatLevel != batteryLevel)
			dispatchPropertyChanged(3); // Battery level
		if (oldBatStatus != batteryStatus)
			dispatchPropertyChanged(4); // Battery status
	}
	
	private void refreshSettings()
	{
		try
		{
			ContentResolver cr = context.getContentResolver();
			
			// SCREEN_BRIGHTNESS runs 0..255, so 128 becomes about 0.502. If the setting is absent,
			// getInt throws and the catch below leaves both values and events untouched.
			float newScreenBrightness = Settings.System.getInt(
				cr, Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
			
			// "volume_music" is read on a 0..15 scale, so 9 gives 0.6. A missing value reads as 0.
			float newVolume = Settings.System.getFloat(
				cr, "volume_music", 0.0f) / 15.0f;
			if (newVolume < 0.0f) newVolume = 0.0f;
			else if (newVolume > 1.0f) newVolume = 1.0f;
			
			// Cached values are updated only on change, which keeps unrelated settings changes
			// from sending events.
			if (newScreenBrightness != screenBrightness)
			{
				screenBrightness = newScreenBrightness;
				dispatchPropertyChanged(1); // Screen brightness
			}

			if (newVolume != musicVolume)
			{
				musicVolume = newVolume;
				dispatchPropertyChanged(2); // Music volume level
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * A custom content observer used to capture setting changes, primarily volume and brightness.
	 */
	final class SettingsObserver extends ContentObserver
	{
		private DevicePropertiesMonitor monitor;
		
		public SettingsObserver(Handler handler)
		{
			super(handler);
			monitor = DevicePropertiesMonitor.this;
		}
		
		/** {@inheritDoc} */
		@Override
		public final boolean deliverSelfNotifications()
		{
			// Changes this observer caused itself are delivered too.
			return true;
		}

		/** {@inheritDoc} */
		@Override
		public final void onChange(boolean selfChange)
		{
			monitor.refreshSettings();
		}
	}
	
	/**
	 * Property codes: 1 brightness, 2 music volume, 3 battery level, 4 battery status, sent under
	 * the "property" key.
	 */
	private void dispatchPropertyChanged(int whichProperty)
	{
		EventBus.post("devicePropertyChanged", this,
			PropertyMap.of(whichProperty, "property"));
	}

	// Methods used for querying and manipulating current device properties.
	public final void setScreenBrightness(float level)
	{
		// Clamps to 0..1, then truncates onto 0..255, so 0.5 becomes 127. The cached
		// screenBrightness changes only when the settings observer fires.
		level = level < 0 ? 0 : level > 1 ? 1 : level;
		int screenLevel = (int)(level * 255);
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, screenLevel);
	}

	public final float getScreenBrightness()
	{
		return screenBrightness;
	}

	public final float getMusicVolume()
	{
		return musicVolume;
	}

	public final float getBatteryLevel()
	{
		return batteryLevel;
	}

	public final int getBatteryStatus()
	{
		return batteryStatus;
	}
}
