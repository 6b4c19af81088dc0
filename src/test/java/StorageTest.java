/*
 * Checks that Storage's fields stay independent: writeInt and writeFlag return an updated string,
 * and reads of unwritten slots give the caller's default. The second test commits fields and a
 * named record, stops the MIDlet, confirms the loop stopped through ticks, then restarts it and
 * reads everything back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import cylalio.mobile.Storage;
import cylalio.mobile.sony.k700.GameCanvasBase;

public class StorageTest {
    @Test
    public void fieldsKeepEachOther() {
        String r = Storage.writeInt("", 51, 1234);
        // Writing slot 51 must not create its neighbours 50 and 52, whose reads return the default
        // 7.
        assertEquals(7, Storage.readInt(r, 50, 7));
        assertEquals(7, Storage.readInt(r, 52, 7));
        r = Storage.writeFlag(r, 1, true);
        r = Storage.writeInt(r, 0, -5);
        r = Storage.writeInt(r, 51, 9);
        assertEquals(-5, Storage.readInt(r, 0, 0));
        assertTrue(Storage.readFlag(r, 1, false));
        // Slot 2 is never written, so the default true comes back.
        assertTrue(Storage.readFlag(r, 2, true));
        assertEquals(9, Storage.readInt(r, 51, 0));
        assertFalse(Storage.readFlag(Storage.writeFlag(r, 1, false), 1, true));
    }

    @Test
    public void committedDataSurvivesARestart() throws Exception {
        PhoneHarness.start();
        PhoneHarness.frames(2);
        String r = Storage.openStore();
        r = Storage.writeFlag(r, 1, true);
        r = Storage.writeInt(r, 51, 4321);
        Storage.commit(r);
        assertTrue(Storage.writeRecord("mygame", new byte[] { 1, 2, 3 }));
        PhoneHarness.stop();
        // ticks staying the same over 300 ms shows the first run's loop ended before the restart.
        int t = GameCanvasBase.ticks;
        Thread.sleep(300);
        assertEquals("the loop ended", t, GameCanvasBase.ticks);

        PhoneHarness.start();
        PhoneHarness.frames(2);
        r = Storage.openStore();
        assertTrue(Storage.readFlag(r, 1, false));
        assertEquals(4321, Storage.readInt(r, 51, 0));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Storage.readRecord("mygame"));
        assertNull(Storage.readRecord("none"));
        PhoneHarness.stop();
    }
}
