package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.renranor.datalock_resources.services.BluetoothScanQueueService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Host wiring: what a device and its user give the app and Robolectric does not do by itself.
 */
public final class Host {

    public static final String BROWSER = "org.example.browser";

    /**
     * A device with Bluetooth LE, switched on, and a web browser, where the user grants what the
     * app asks; the app's service is created and handed to every bindService.
     */
    public static BluetoothScanQueueService install() {
        screens.clear();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        installBrowser();
        BluetoothScanQueueService service = Robolectric.buildService(BluetoothScanQueueService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BluetoothScanQueueService.class), service.onBind(new Intent()));
        return service;
    }

    /**
     * A browser that opens http and https links.
     */
    private static void installBrowser() {
        ComponentName browser = new ComponentName(BROWSER, BROWSER + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /**
     * Starts a screen as the system does for an intent, and lets it bind to the service. With
     * CLEAR_TOP and SINGLE_TOP, an open screen of that class takes the intent instead, and the
     * screens above it close.
     */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        int bringBack = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Only this flag pair is honoured; other launch flags and manifest launch modes are
        // ignored, so any other intent builds a new screen, unlike the system.
        for (int i = screens.size() - 1; i >= 0 && (intent.getFlags() & bringBack) == bringBack; i--) {
            if (screens.get(i).get().getClass().getName().equals(intent.getComponent().getClassName()) && !screens.get(i).get().isFinishing()) {
                screens.subList(i + 1, screens.size()).forEach(above -> above.get().finish());
                return screens.get(i).newIntent(intent).get();
            }
        }
        try {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            screens.add(screen);
            shadowOf(Looper.getMainLooper()).idle();
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user leaves the screen for another app and comes back to it. */
    public static void leaveAndReturn(Activity activity) {
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get() == activity) {
                screen.pause().stop().restart().start().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user leaves: every screen still open is closed and destroyed. */
    public static void closeAll() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.get().finish();
            screen.pause().stop().destroy();
        }
        screens.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, as a device does, until the condition holds; network answers and
     * background tasks arrive meanwhile, and screens that finished are destroyed. False when it
     * does not hold within the seconds given.
     */
    public static boolean waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The looper's clock does not follow the wall clock here: idle runs only tasks already
            // due, so delayed posts never come, unlike a device.
            shadowOf(Looper.getMainLooper()).idle();
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen.get().isFinishing()) {
                    screens.remove(screen);
                    screen.pause().stop().destroy();
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
