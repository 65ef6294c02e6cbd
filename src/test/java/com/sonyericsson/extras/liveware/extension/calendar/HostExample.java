/*
 * Acts as the host application and the system inside a Robolectric test. It registers
 * StandInProvider under the notification and calendar authorities and sends broadcasts into the
 * extension's own package. It then runs every service those broadcasts start, and keeps started
 * services alive across calls as Android does. IntentService subclasses get onHandleIntent called
 * directly on the test thread and are then stopped; other services receive onStartCommand with a
 * rising start id. The run test chains install, registration and widget start, prints the host's
 * tables and writes out the last widget image.
 */
package com.sonyericsson.extras.liveware.extension.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.SmartWatchConst;
import com.sonyericsson.extras.liveware.extension.util.widget.WidgetExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInProvider;

/**
 * The host's part, for a try from the command line: puts the stand-ins of the
 * host application and the calendar provider in place, asks the extension to
 * register and for its widget, prints the host's tables and writes the widget
 * image to target/widget.png. Run it with mvn -B -q test -Dtest=HostExample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    /** The host application's package, where it receives widget images. */
    static final String HOST_PACKAGE = "standin.host";

    /** The services that run, by class, as Android keeps a started service. */
    private static final Map<String, ServiceController<? extends Service>> sRunning =
            new HashMap<String, ServiceController<? extends Service>>();

    /**
     * Start ids keep rising across all services and tests, because install never resets this
     * counter.
     */
    private static int sStartId = 0;

    /**
     * Puts the stand-ins of the host application's and the calendar's
     * providers in place.
     */
    static Application install() {
        // Forgets services left over from an earlier test, since the map is static and outlives
        // each test's application.
        sRunning.clear();
        // The same provider class is registered once for each authority, so the host tables and
        // the calendar tables each get their own instance.
        Robolectric.setupContentProvider(StandInProvider.class, Notification.AUTHORITY);
        Robolectric.setupContentProvider(StandInProvider.class,
                StandInProvider.CALENDAR_AUTHORITY);
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sends a broadcast, as the host or the system does, and runs what it
     * starts.
     */
    static void broadcast(Intent intent) {
        // Aims the broadcast at the application's own package, so only its receivers get it.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        runServices();
    }

    /**
     * Runs the main thread's tasks and the services that broadcasts and
     * services start, until none is left.
     */
    static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            // Idling the main looper first delivers pending broadcasts and posted tasks, which may
            // start more services. The loop ends only when a pass finds no started service left.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = sRunning.get(name);
            if (controller == null) {
                // A service that is not yet running is built and created once, then reused for
                // later intents, so its fields persist between commands.
                controller = Robolectric.buildService(
                        ReflectionHelpers.<Service>loadClass(app.getClassLoader(), name)
                                .asSubclass(Service.class), intent).create();
                sRunning.put(name, controller);
            }
            Service service = controller.get();
            // Calling onHandleIntent directly keeps the work on the test thread. The stopSelf that
            // follows matches an IntentService stopping once its queue is empty.
            if (service instanceof IntentService) {
                // Android hands the intent to onHandleIntent on the service's worker thread.
                ReflectionHelpers.callInstanceMethod(IntentService.class, service,
                        "onHandleIntent", ClassParameter.from(Intent.class, intent));
                service.stopSelf();
            } else {
                // Other services get onStartCommand with flags 0 and the next start id.
                controller.withIntent(intent).startCommand(0, ++sStartId);
            }
            // A service that stopped itself is destroyed and dropped, so the next intent for that
            // class creates a fresh instance.
            if (shadowOf(service).isStoppedBySelf()) {
                controller.destroy();
                sRunning.remove(name);
            }
        }
    }

    /**
     * @return The running service of the class, null if it is not running.
     */
    static <T extends Service> T running(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = sRunning.get(serviceClass.getName());
        // Looks the service up by class name, the same key runServices stores it under.
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /**
     * Asks the extension for its widget at the accessory's size.
     */
    static void startWidget() {
        // The size comes from SmartWatchConst. EXTRA_HOST_PACKAGE tells the extension where to
        // send its images, and lastWidgetImage filters on that package.
        broadcast(new Intent(ExtensionService.ACTION_WIDGET_START)
                .putExtra(ExtensionService.EXTRA_HOST_PACKAGE, HOST_PACKAGE)
                .putExtra(ExtensionService.EXTRA_WIDGET_WIDTH, SmartWatchConst.WIDGET_WIDTH)
                .putExtra(ExtensionService.EXTRA_WIDGET_HEIGHT, SmartWatchConst.WIDGET_HEIGHT));
    }

    /**
     * @return The last widget image that the host received, as PNG.
     */
    static byte[] lastWidgetImage() {
        byte[] image = null;
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication())
                .getBroadcastIntents();
        // Each match overwrites the last, so the result is the latest matching broadcast, or null
        // if none was sent to HOST_PACKAGE.
        for (Intent intent : broadcasts) {
            if (WidgetExtension.ACTION_WIDGET_IMAGE.equals(intent.getAction())
                    && HOST_PACKAGE.equals(intent.getPackage())) {
                image = intent.getByteArrayExtra(WidgetExtension.EXTRA_DATA);
            }
        }
        return image;
    }

    @Test
    public void run() throws Exception {
        Application app = install();
        broadcast(new Intent(ExtensionService.ACTION_REGISTER_REQUEST));
        startWidget();

        // Each table is read under Notification.BASE_URI by its path name.
        for (String table : new String[] {
                "extension", "source", "event"
        }) {
            Cursor cursor = app.getContentResolver().query(
                    Notification.BASE_URI.buildUpon().appendPath(table).build(), null, null,
                    null, null);
            System.out.println(table + ":");
            System.out.println(DatabaseUtils.dumpCursorToString(cursor));
            cursor.close();
        }
        // The relative path resolves against the working directory, so a target directory must
        // already exist there.
        FileOutputStream out = new FileOutputStream("target/widget.png");
        out.write(lastWidgetImage());
        out.close();
        System.out.println("Widget image: target/widget.png");
    }
}
