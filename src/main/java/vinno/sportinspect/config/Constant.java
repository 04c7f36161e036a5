package vinno.sportinspect.config;

import java.util.UUID;

public class Constant {
    // Glucose service (0x1808) with its Glucose Measurement (0x2A18) and Record Access Control
    // Point (0x2A52) characteristics.
    public static final UUID isens_630_BLE_SERVICE_GLUCOSE = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
    public static final UUID isens_630_BLE_CHAR_GLUCOSE_MEASUREMENT = UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb");
    public static final UUID isens_630_BLE_CHAR_RACP = UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb");
    // The meter's own time service and characteristic.
    public static final UUID isens_630_BLE_SERVICE_CUSTOM_TIME = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID isens_630_BLE_CHAR_CUSTOM_TIME = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
}
