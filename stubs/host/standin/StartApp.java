package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.renranor.datalock_plus.LoginActivity;
import com.renranor.datalock_resources.device.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.securedatalock_plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;

/**
 * The start command: runs the app in its host (Robolectric) from the launcher activity, as a user
 * would, against the stand-in account server and drive: it signs in, plugs the drive in, which
 * shows connected and locked, and unlocks it with its password. A PNG of each screen it reaches is
 * saved under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    static final String EMAIL = "alice@example.com";
    static final String PASSWORD = "Alice#2026";

    private int shot;

    void save(Activity activity) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }

    @Test
    public void start() throws Exception {
        AccountServer server = new AccountServer(Paths.get("stubs/host/standin/accounts.txt"), 8089);
        server.start();
        try {
            BluetoothScanQueueService service = Host.install();
            LoginActivity login = (LoginActivity) SignIn.launch();
            save(login);
            Activity drives = SignIn.open(SignIn.throughBrowser(login, EMAIL, PASSWORD));
            RecyclerView list = drives.findViewById(R.id.rv_deviceList);
            Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10);
            save(drives);

            // The drive is plugged in: the app finds it, opens the secure session and reads its state.
            StandInDrive drive = StandInDrive.dataLock01();
            drive.plugIn();
            DeviceData row = service.getDevices().get(0);
            Host.waitFor(() -> row.isReady() && row.isSerialNumberShown(), 30);
            save(drives);

            // Tapping the locked drive opens Unlock; its password unlocks it after the server check.
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_cv).performClick();
            Activity unlock = SignIn.next(drives);
            ((EditText) unlock.findViewById(R.id.et_Password)).setText(drive.password);
            save(unlock);
            unlock.findViewById(R.id.ib_Unlock).performClick();
            Host.waitFor(() -> !row.isLocked() && unlock.isFinishing(), 20);
            save(drives);
            drive.unplug();
        } finally {
            server.stop();
        }
    }
}
