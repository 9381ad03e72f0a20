/*
 * Shows an ad banner after a delay. It works as a listener that waits five seconds after an ad
 * arrives and then makes its layout visible.
 */
package com.calvinor.android.bjmetro;

import android.os.Handler;
import android.view.View;

import com.calvinor.android.kit.ad.AdWhirlLayout;

final class DelayedShowListener implements AdWhirlLayout.Listener
{
  final AdWhirlLayout layout;

  DelayedShowListener(final AdWhirlLayout layout)
  {
    this.layout = layout;
  }

  @Override
  public void onAdReceived()
  {
    try
    {
      // The Handler is bound to the looper of the calling thread, so the delayed runnable runs on
      // that thread. Any failure while posting or showing is ignored.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          try
          {
            layout.setVisibility(View.VISIBLE);
          }
          catch (Throwable e) { }
        }
      }, 5000);
    }
    catch (Throwable e) { }
  }
}
