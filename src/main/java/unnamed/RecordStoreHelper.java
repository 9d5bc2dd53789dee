/*
 * Wraps one RMS record store by name. openStore must run first: it opens or creates the store and
 * returns its record count, or 0 if opening fails. Each call catches its own exceptions, so a
 * failure shows up as a null record or a false result, never a throw.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper
{
    public RecordStore recordStore = null;
    public String storeName = "";

    public RecordStoreHelper()
    {
    }

    public RecordStoreHelper(String storeName)
    {
        this.storeName = storeName;
    }

    public final int openStore()
    {
        int recordCount = 0;

        try
        {
            this.recordStore = RecordStore.openRecordStore(this.storeName, true);
            recordCount = this.recordStore.getNumRecords();
        }
        catch (Exception recordstoreException)
        {
            System.out.println("openRecords thrown exception " + recordstoreException);
        }

        return recordCount;
    }

    /**
     * Record ids follow RecordStore numbering, which starts at 1; any failure returns null.
     */
    public final byte[] readRecord(int index)
    {
        byte[] record = null;

        try
        {
            record = this.recordStore.getRecord(index);
        }
        catch (Exception recordstoreException)
        {
            System.out.println("Exception " + recordstoreException);
        }

        return record;
    }

    /**
     * Appends under the next id; a null array or an unopened store is caught and returned as
     * false.
     */
    public final boolean addRecord(byte[] data)
    {
        boolean success = true;

        try
        {
            this.recordStore.addRecord(data, 0, data.length);
        }
        catch (Exception recordstoreException)
        {
            System.out.println("!!!Recorder::addIntValue::EXCEPTION!!!");
            success = false;
        }

        return success;
    }

    public final boolean writeRecord(int index, byte[] data)
    {
        boolean success = true;

        try
        {
            this.recordStore.setRecord(index, data, 0, data.length);
        }
        catch (Exception recordstoreException)
        {
            System.out.println("!!!Recorder::addIntValue::EXCEPTION!!!");
            success = false;
        }

        return success;
    }
}
