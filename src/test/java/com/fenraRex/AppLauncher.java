package com.fenraRex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command: launches each launcher activity of the manifest through its launch intent
 * under Robolectric, plays the system's part for the services the screen starts and binds, and
 * writes a screenshot of each screen to {@code target/screenshots/<Screen>.png}. README's start
 * command runs it: {@code mvn test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false}.
 * A launcher activity whose class is not in the build yet is skipped with a note.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * The actions the app binds its services with, besides none. Robolectric
     * matches a bind by action and component, so the binder is registered for each.
     */
    private static final String[] BIND_ACTIONS = {
        null, "com.fenraRex.audio.action.START", "com.fenraRex.audio.action.PLAY",
        "com.fenraRex.AudioCache.action.START"
    };

    /** Rounds of service delivery and looper idling before a screen counts as settled. */
    private static final int MAX_ROUNDS = 400;

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application application;
    private int startId;

    @Test
    public void launchEachScreen() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // The host's media: every data source plays for three minutes.
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        StubServer.start();
        try {
            prepareBoundServices();
            PackageManager packageManager = application.getPackageManager();
            Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(application.getPackageName());
            List<ResolveInfo> launchers = packageManager.queryIntentActivities(query, 0);
            File dir = new File("target/screenshots");
            dir.mkdirs();
            for (ResolveInfo info : launchers) {
                String name = info.activityInfo.name;
                Class<? extends Activity> activityClass = loadClass(name, Activity.class);
                if (activityClass == null) {
                    System.out.println("AppLauncher: " + name + " is not in the build, skipped");
                    continue;
                }
                Intent launch = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(application.getPackageName(), name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityController<? extends Activity> controller =
                        Robolectric.buildActivity(activityClass, launch).setup();
                settle();
                File file = new File(dir, activityClass.getSimpleName() + ".png");
                screenshot(controller.get(), file);
                System.out.println("AppLauncher: " + name + " -> " + file.getPath());
                controller.pause().stop().destroy();
                settle();
            }
        } finally {
            for (ServiceController<? extends Service> controller : services.values()) {
                controller.destroy();
            }
            StubServer.stop();
        }
    }

    /**
     * Robolectric hands a binding client the binder registered for the service before the bind,
     * so each service of the manifest that gives a binder is created now, as the system would
     * on the first bind, and its binder is registered. The others are created when started.
     */
    private void prepareBoundServices() throws Exception {
        ServiceInfo[] infos = application.getPackageManager().getPackageInfo(
                application.getPackageName(), PackageManager.GET_SERVICES).services;
        if (infos == null) {
            return;
        }
        for (ServiceInfo info : infos) {
            Class<? extends Service> serviceClass = loadClass(info.name, Service.class);
            if (serviceClass == null) {
                continue;
            }
            Intent intent = new Intent(application, serviceClass);
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(serviceClass, intent).create();
            IBinder binder = controller.get().onBind(intent);
            if (binder != null) {
                services.put(info.name, controller);
                for (String action : BIND_ACTIONS) {
                    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(action, null, application, serviceClass),
                            new ComponentName(application, serviceClass), binder);
                }
            } else {
                controller.destroy();
            }
        }
    }

    /**
     * Delivers the service requests the app made (creating a service on its first start) and
     * runs the main looper, until no request is left and the worker threads have been quiet for
     * a while. Robolectric records a bind among the starts; the services ignore the bind actions.
     */
    private void settle() throws Exception {
        ShadowApplication shadowApplication = shadowOf(application);
        int quietRounds = 0;
        for (int round = 0; round < MAX_ROUNDS && quietRounds < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApplication.getNextStartedService();
            if (intent == null) {
                quietRounds++;
                Thread.sleep(50);
                continue;
            }
            quietRounds = 0;
            ComponentName component = intent.getComponent();
            Class<? extends Service> serviceClass =
                    component != null ? loadClass(component.getClassName(), Service.class) : null;
            if (serviceClass == null) {
                continue;
            }
            ServiceController<? extends Service> controller = services.get(component.getClassName());
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass, intent).create();
                services.put(component.getClassName(), controller);
            }
            System.out.println("AppLauncher:   " + component.getShortClassName() + " <- "
                    + intent.getAction());
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = Math.max(decor.getWidth(), 1);
        int height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static <T> Class<? extends T> loadClass(String name, Class<T> type) {
        try {
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
