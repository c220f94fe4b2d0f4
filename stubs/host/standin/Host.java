package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.renranor.datalock_resources.services.BluetoothScanQueueService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Host wiring: what a device gives the app and Robolectric does not do by itself. A bound service
 * is created and handed to every bindService, and a web browser can be installed.
 */
public final class Host {

    public static final String BROWSER = "org.example.browser";

    public static BluetoothScanQueueService bindService() {
        Application application = RuntimeEnvironment.getApplication();
        BluetoothScanQueueService service = Robolectric.buildService(BluetoothScanQueueService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BluetoothScanQueueService.class), service.onBind(new Intent()));
        return service;
    }

    /**
     * A browser that opens http and https links.
     */
    public static void installBrowser() {
        ComponentName browser = new ComponentName(BROWSER, BROWSER + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }
}
