/*
 * Reports, as one boolean, whether the Bluetooth adapter is open.
 */
package vinno.sportinspect.minterface;

public interface OpenBluetoothListener {
    void onOpenBluetoothListener(boolean isOpen);
}
