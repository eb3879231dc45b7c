/*
 * Runs the app's start up under Robolectric, using the app's host test runner. It builds the
 * launcher activity through its full set-up lifecycle, prints the view tree under the content view
 * with each view's size, then creates MapDownloadService and hands it one start command as the
 * platform would.
 */
package com.dalsatix.android.earthnc.pro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dalsatix.android.earthnc.pro.maps.MapActivity;
import com.dalsatix.android.earthnc.pro.maps.download.MapDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: launches the launcher activity and starts MapDownloadService as
 * Android would, then prints what came up. Run by the README's start command.
 */
@RunWith(HostTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // setup runs create, start and resume, so MapFragment has built its views by the time the
        // tree is printed.
        Activity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        MapDownloadService service = Robolectric.buildService(MapDownloadService.class,
                new Intent(activity, MapDownloadService.class)).create().startCommand(0, 1).get();
        System.out.println("service: " + service.getClass().getName() + " started");
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight());
        // Walks children depth first, indenting each level by two more spaces, so nesting shows in
        // the output.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
