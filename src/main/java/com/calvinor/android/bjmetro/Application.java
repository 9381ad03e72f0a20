/*
 * Configures ads and analytics for the whole app at startup. The ad configuration is read from the
 * inherited config manager and pushed into AdUtils once. A listener then pushes it again on every
 * change. The app name comes from resources, and createAnalytics returns a tracker or null
 * depending on the inherited configs.
 */
package com.calvinor.android.bjmetro;

import com.calvinor.android.common.AbsApplication;
import com.calvinor.android.common.analytics.AnalyticsTracker;
import com.calvinor.android.common.utils.ConfigManager;
import com.calvinor.android.common.utils.Analytics;
import com.calvinor.android.kit.ad.util.AdUtils;

public class Application extends AbsApplication
{
  @Override
  public void onCreate()
  {
    super.onCreate();
    ConfigManager manager = configManager;
    // This applies the value held before the listener exists; the listener only covers later
    // changes.
    AdUtils.setConfig(manager.getValue());
    manager.listener = new ConfigManager.Listener() {
      @Override
      public final void onValueChanged(String value)
      {
        AdUtils.setConfig(value);
      }
    };
  }

  @Override
  public final String getAppName()
  {
    return getString(R.string.app_name);
  }

  @Override
  public final Analytics createAnalytics()
  {
    // A null configs object or a missing key counts as "true", so analytics stay on unless the key
    // holds another string. For example, "false" makes the next line return null.
    String userStats = (configs == null || !configs.has("use_stats_umeng")) ? "true" : configs.optString("use_stats_umeng");
    return (userStats != null && userStats.equals("true")) ? AnalyticsTracker.getInstance() : null;
  }
}
