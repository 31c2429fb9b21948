package com.taltatia.aoaplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app in its host here, Robolectric: copies the files of the folder named as the first
 * argument onto the device's music folder, launches the manifest's launcher activity and prints
 * the song titles its screen lists. Cast devices come from the system property cast.devices.
 */
public final class StartApp {
    @RunWith(RobolectricTestRunner.class)
    public static final class Host {
        @Test
        public void start() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            File music = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            File[] files = new File(System.getProperty("start.folder")).listFiles();
            if (files == null)
                throw new IllegalArgumentException("Not a folder: " + System.getProperty("start.folder"));
            for (File file : files)
                if (file.isFile())
                    Files.copy(file.toPath(), new File(music, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            ListView songs = activity.findViewById(R.id.song_list);
            for (int i = 0; i < songs.getCount(); i++)
                System.out.println(songs.getItemAtPosition(i));
        }
    }

    public static void main(String[] args) {
        System.setProperty("start.folder", args[0]);
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // Robolectric's main thread does not end by itself
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
