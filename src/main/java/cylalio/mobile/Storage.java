package cylalio.mobile;

import javax.microedition.rms.RecordStore;

/**
 * Keeps records in the phone's record store, one store per name, the data in record 1. The
 * settings record (store "set") is a string of fields separated by ',': field i holds flag or int
 * i ("1"/"0" for a flag), an empty or missing field reads as the default.
 */
public final class Storage {
    private static final String SETTINGS = "set";

    public static String openStore() {
        byte[] b = readRecord(SETTINGS);
        if (b == null) {
            commit("");
            return "";
        }
        return new String(b);
    }

    public static boolean readFlag(String rec, int i, boolean dflt) {
        return readInt(rec, i, dflt ? 1 : 0) != 0;
    }

    public static String writeFlag(String rec, int i, boolean b) {
        return writeInt(rec, i, b ? 1 : 0);
    }

    public static int readInt(String rec, int i, int dflt) {
        int start = fieldStart(rec, i);
        if (start < 0) {
            return dflt;
        }
        String f = rec.substring(start, fieldEnd(rec, start));
        if (f.length() == 0) {
            return dflt;
        }
        try {
            return Integer.parseInt(f);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public static String writeInt(String rec, int i, int v) {
        StringBuffer sb = new StringBuffer(rec);
        int start = fieldStart(rec, i);
        if (start < 0) {
            // pad with empty fields up to field i
            int n = 1;
            for (int p = rec.indexOf(','); p >= 0; p = rec.indexOf(',', p + 1)) {
                n++;
            }
            for (; n <= i; n++) {
                sb.append(',');
            }
            sb.append(v);
            return sb.toString();
        }
        sb.delete(start, fieldEnd(rec, start));
        sb.insert(start, v);
        return sb.toString();
    }

    public static void commit(String rec) {
        writeRecord(SETTINGS, rec.getBytes());
    }

    public static boolean writeRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(rs);
        }
    }

    public static byte[] readRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // Offset of field i in rec, or -1 when rec has fewer fields.
    private static int fieldStart(String rec, int i) {
        int p = 0;
        for (; i > 0; i--) {
            p = rec.indexOf(',', p) + 1;
            if (p == 0) {
                return -1;
            }
        }
        return p;
    }

    private static int fieldEnd(String rec, int start) {
        int e = rec.indexOf(',', start);
        return e < 0 ? rec.length() : e;
    }
}
