/*
 * Sets the controller's content view into the activity on the UI thread once per hide: it does
 * nothing while contentShown is true, otherwise sets it and applies FLAG_FULLSCREEN from
 * host.isScreenOn() as updateFullscreen() does, cleared when true and set when false.
 */
package com.braririx.droidviewer.transition;

import android.app.Activity;
import android.view.WindowManager;

final class ShowViewRunnable implements Runnable
{
    private PageViewController controller;
    private Activity activity;

    ShowViewRunnable(PageViewController controller, Activity activity)
    {
        this.controller = controller;
        this.activity = activity;
    }

    @Override
    public void run()
    {
        if (controller.contentShown == false)
        {
            controller.contentShown = true;
            activity.setContentView(controller.contentView);
            boolean screenOn = controller.host.isScreenOn();
            if (controller.activity != null)
            {
                if (screenOn)
                    controller.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                else
                    controller.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }
}
