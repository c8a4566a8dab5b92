/*
 * Simulates the device side of an update by overriding every native method of HIDGUI with a Java
 * body that returns 1, the value HIDGUI.main accepts as success, so the whole find, open, erase,
 * program and verify sequence runs without the HID_Layer library or hardware. The superclass
 * constructor still runs first and tries to load the library.
 */
import javax.swing.JOptionPane;

//---------------------------------------------------------------------------
public class HIDGUI_FAKE extends HIDGUI {

    public int HIDOpen(int vid, int pid) {
        return 1;
    }

    public int HIDClose() {
        return 1;
    }

    public int HIDFindDevice(int vid, int pid, String sn, int size_sn, String product, int size_product)  throws UnsatisfiedLinkError {
        return 1;
    }

    public int HIDSetDynKey() {
        return 1;
    }

    public int HIDEraseDevice() {
        return 1;
    }

    public int HIDProgramStart() {
        return 1;
    }

    /**
     * The 10 ms pause paces the packet loop in main. If the sleep is interrupted, the exception is
     * printed and the call still reports success.
     */
    public int HIDProgramDevice(int address, String packet, int sizepacket) {
        try {
            Thread.sleep(10);
        } catch (Exception e) {
            System.out.print("HIDGUI_FAKE_HIDPD Exc:"+e.toString());
        }
        return 1;
    }

    public int HIDProgramComplete() {
        return 1;
    }

    public int HIDGetData(int address, String packet, int sizepacket) {
        try {
            Thread.sleep(10);
        } catch (Exception e) {
            System.out.print("HIDGUI_FAKE_HIDGD Exc:"+e.toString());
        }

        return 1;
    }

    public int HIDProgramDeviceDebug(int vid, int pid) {
        return 1;
    }

    //---------------------------------------------------------------------------
    // Constructor: warns that only simulation is active
    //
    public HIDGUI_FAKE() throws UnsatisfiedLinkError {
        // Both dialogs are modal with no parent, so construction blocks until the user dismisses
        // each one in turn.
        JOptionPane.showMessageDialog(null,"Warning : SIMULATION ONLY", "HIDGUI_FAKE", JOptionPane.WARNING_MESSAGE);
        JOptionPane.showMessageDialog(null,"Warning: device not found\nPlease verify that the device is in update mode and properly connected, then try again", "Message", JOptionPane.WARNING_MESSAGE);
    }
}
