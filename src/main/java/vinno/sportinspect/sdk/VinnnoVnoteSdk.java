package vinno.sportinspect.sdk;

import android.app.Application;
import android.content.Context;

import com.clj.fastble.BleManager;

/**
 * The SDK's entry: an app calls init once before it uses a device class.
 */
public class VinnnoVnoteSdk {
    private static final VinnnoVnoteSdk instance = new VinnnoVnoteSdk();
    private Context context;

    public static VinnnoVnoteSdk getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        BleManager.getInstance().init((Application) this.context);
    }

    public Context getContext() {
        return context;
    }
}
