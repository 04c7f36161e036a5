package vinno.sportinspect;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vinno.sportinspect.devices.TempByDT;
import vinno.sportinspect.sdk.VinnnoVnoteSdk;

/**
 * How an app reads a DT thermometer. Robolectric's Bluetooth shadows play the thermometer, which
 * sends one reading, 37.3; the example prints every JSON its listener receives.
 * Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ThermometerExample {

    @Test
    public void run() throws Exception {
        // The thermometer: its service, and the MAC the app knows it by.
        PlayedDevice thermometer = new PlayedDevice("DT-8836")
                .service("0000feba-0000-1000-8000-00805f9b34fb", "0000fec8-feba-f1f1-99c0-7e0ce07d0c03");

        // The app.
        VinnnoVnoteSdk.getInstance().init(RuntimeEnvironment.getApplication());
        TempByDT dt = new TempByDT();
        dt.setOnBleMeasureResultListener(result -> System.out.println(result));
        JSONObject params = new JSONObject()
                .put("MAC", thermometer.mac)
                .put("DEVICE", new JSONObject().put("PROJECT_MODEL_VALUE", "TEMP").put("model", "DT-8836").put("bleName", "DT-8836"));
        dt.operation("BLUETOOTH_CONNECT", params);
        PlayedDevice.idle();

        // The thermometer sends "Tb=37.3": the text sits in bytes 5 to 8.
        thermometer.send("0000fec8-feba-f1f1-99c0-7e0ce07d0c03", 0x01, 0x10, 'T', 'b', '=', '3', '7', '.', '3');
    }
}
