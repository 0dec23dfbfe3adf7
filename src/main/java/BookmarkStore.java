/*
 * Keeps small string settings in one RMS record store named "setBM". Each record's first byte is
 * its key and the remaining bytes hold the value. readRecord and writeRecord each open the store,
 * find the first record whose key byte matches through a RecordFilter, and close the store again.
 * Errors are swallowed, so callers only see a default value or an unchanged store.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//-- save in rms some information

public final class BookmarkStore {
    /**
     * Set by openStore for the length of one read or write call; it is null when opening failed,
     * and both methods then skip their work.
     */
    RecordStore store; // working store
    transport app;

    public BookmarkStore(transport m) {super();app = m;}
    private void openStore() {
        try {
            store = RecordStore.openRecordStore("setBM", true);
        } catch (Exception e) {
            store = null;
        }
    }

    private void closeStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException r) {}
    }

    public final String readRecord(final byte recordKey) {
        // self-open and self-close store
        String value = "-1";
        RecordEnumeration re;
        RecordFilter filter;

        openStore();
        try {
            if (store != null) {
                filter = new RecordFilter() {
                    private byte key = recordKey;

                    public boolean matches(byte[] rec) {
                        if (rec[0] == key) {
                            return true;
                        }
                        return false;
                    }
                };
                re = store.enumerateRecords(filter, null, false);
                if (re.numRecords() > 0) {
                    byte[] rec = re.nextRecord();
                    // Only the bytes after the key byte are passed on for conversion to text.
                    value = transport.bytesToString(rec, 1, rec.length - 1);
                }
                // Releases the enumeration before the store is closed.
                re.destroy();
            }
        } catch (Exception e) {}
        closeStore();
        return value;
    }

    public final void writeRecord(final byte recordKey, String data) {
        // save new element or edit exist
        // self-open and self-close store
        RecordEnumeration re;
        RecordFilter filter;
        byte[] rec; // record to save
        char[] chars; // characters of data
        openStore();
        try {
            if (store != null) {
                filter = new RecordFilter() {
                    private byte key = recordKey;

                    public boolean matches(byte[] rec) {
                        if (rec[0] == key) {
                            return true;
                        }
                        return false;
                    }
                };
                re = store.enumerateRecords(filter, null, false);
                chars = data.toCharArray();
                rec = new byte[chars.length + 1];
                int i = 0;
                while (i < chars.length) {
                    // The cast keeps only the low 8 bits of each char; for example, key 0 with
                    // data "12" is stored as {0, 0x31, 0x32}.
                    rec[i + 1] = (byte) chars[i];
                    i++;
                }
                rec[0] = recordKey;
                // An existing record with this key is overwritten in place, so repeated writes do
                // not add duplicates.
                if (re.numRecords() > 0) {
                    store.setRecord(re.nextRecordId(), rec, 0, rec.length);
                } else {
                    store.addRecord(rec, 0, rec.length);
                }
            }
        } catch (Exception e) {}
        closeStore();
    }
}
