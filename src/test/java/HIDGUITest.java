/*
 * Tests the HID update tool end to end: upg() writes a small update file into a shared temp
 * directory, and the tool's parser turns that file into address-tagged packets. runMain() runs the
 * whole program and captures what it prints. A background thread disposes any dialog that appears,
 * so the program's prompts never block a test. Parser tests check the return codes: 1 for a good
 * file, -1 for a corrupted one and -2 for a version mismatch.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HIDGUITest {

    /**
     * Intel HEX records: EXT sets the upper address to 0x0001, and D0 to D3 each carry 16 data
     * bytes at consecutive addresses 0x10, 0x20, 0x30 and 0x40.
     */
    static final String EXT = ":020000040001F9";
    static final String D0 = ":1000100000000000000000000000000000000000E0";
    static final String D1 = ":1000200011111111111111111111111111111111C0";
    static final String D2 = ":1000300022222222222222222222222222222222A0";
    static final String D3 = ":100040003333333333333333333333333333333380";

    @TempDir
    static Path tmp;

    // answers the simulation's dialogs as a user would
    @BeforeAll
    static void closeDialogs() {
        // Polls every 100 ms and disposes each showing JDialog on the event thread; an interrupt
        // ends the loop.
        Thread closer = new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing()) EventQueue.invokeLater(w::dispose);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon thread it never keeps the JVM alive after the tests finish.
        closer.setDaemon(true);
        closer.start();
    }

    static String upg(String name, String version, String ids, String... records) throws Exception {
        // Layout: version line, product, VID:PID:serial line, two fixed lines, the records, then
        // the Intel HEX end-of-file record.
        String text = version + "\nproduct\n" + ids + "\nfw\nnote\n" + String.join("\n", records) + "\n:00000001FF\n";
        return Files.writeString(tmp.resolve(name), text).toString();
    }

    static String runMain(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush keeps the buffer current, and the finally block restores stdout even if main
        // throws.
        System.setOut(new PrintStream(buf, true));
        try {
            HIDGUI.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    void startProgramsPlainAndProtectedSamples() {
        // The protected sample takes an extra "1" argument; both runs must end with the
        // programmed-count line.
        for (String[] args : new String[][] {{"samples/update.upg"}, {"samples/update_protected.upg", "1"}}) {
            String out = runMain(args);
            assertTrue(out.contains("GUI->Product: HID demo board") && out.contains("GUI->S/N: SN000123"), out);
            assertTrue(out.endsWith("GUI->2 packets programmed" + System.lineSeparator()), out);
        }
    }

    @Test
    void readsRecordsIntoPackets() throws Exception {
        HIDGUI gui = new HIDGUI();
        assertEquals(1, gui.readFileHex(upg("ok.upg", "", "04D8:003C:SN", EXT, D0, D1, D2, D3), 0));
        assertEquals(0x10010, gui.startAddressHex);
        gui.buildArrayPacketsHex();
        assertEquals(2, gui.numPacketsStr);
        // substring(9, 41) skips the colon, length, address and type fields to keep the 32 data
        // hex digits. Packets hold 58 bytes: 3 × 16 from D0 to D2 plus 10 from D3, leaving 6 bytes
        // for the second packet, which starts at 0x10010 + 58.
        assertEquals(D0.substring(9, 41) + D1.substring(9, 41) + D2.substring(9, 41) + "33".repeat(10), gui.packetsStr[0]);
        assertEquals("33".repeat(6), gui.packetsStr[1]);
        assertArrayEquals(new int[] {0x10010, 0x10010 + 58}, gui.addressesHex);
    }

    @Test
    void refusesCorruptedOrInvalidFiles() throws Exception {
        HIDGUI gui = new HIDGUI();
        // Changing the trailing checksum byte makes the record fail its checksum.
        String badCrc = upg("crc.upg", "", "04D8:003C:SN", EXT, D0.replace("E0", "E1"));
        assertEquals(-1, gui.readFileHex(badCrc, 0));
        // D2 after D0 skips address 0x20, and the test expects such a gap to be rejected.
        assertEquals(-1, gui.readFileHex(upg("gap.upg", "", "04D8:003C:SN", EXT, D0, D2), 0));
        // An extended-address record whose address field is not zero is refused.
        assertEquals(-1, gui.readFileHex(upg("ext.upg", "", "04D8:003C:SN", ":020010040001E9"), 0));
        assertEquals(-2, gui.readFileHex(upg("vers.upg", "9.9", "04D8:003C:SN", EXT, D0), 0));

        String out = runMain(badCrc);
        assertTrue(out.contains("GUI->UPG file corrupted"), out);
        assertFalse(out.contains("programmed"), out);
    }

    @Test
    void zeroVidAndPidLoadNoData() throws Exception {
        HIDGUI gui = new HIDGUI();
        assertEquals(1, gui.readFileHex(upg("nodev.upg", "", "0000:0000:SN", EXT, D0), 0));
        gui.buildArrayPacketsHex();
        assertEquals(-1, gui.startAddressHex);
        assertNull(gui.packetsStr);
    }
}
