import javax.microedition.rms.RecordStore;

/**
 * Base class of the record stores: opens the named store, fills an empty one with its defaults
 * and loads a filled one.
 */
public abstract class RecordStoreBase
{
  private String storeName;
  private RecordStore recordStore = null;

  public RecordStoreBase(String storeName)
  {
    this.storeName = storeName;
  }

  public final String getStoreName() { return this.storeName; }

  // the open store, or null while it is closed
  public final RecordStore getRecordStore() { return this.recordStore; }

  // opens the store, creating it when it is missing
  public final void openStore() throws Exception
  {
    this.recordStore = RecordStore.openRecordStore(this.storeName, true);
  }

  public final void closeStore() throws Exception
  {
    if (this.recordStore != null)
    {
      this.recordStore.closeRecordStore();
      // Clearing the field lets a second closeStore do nothing, and makes getRecordStore and
      // getRecords report the store closed.
      this.recordStore = null;
    }
  }

  // opens the store and fills it with the defaults, or loads what it holds
  public final void open() throws Exception
  {
    this.openStore();
    // An empty store counts as new. createDefaultData must add records, or every open writes the
    // defaults again. open leaves the store open for the caller to close.
    if (this.recordStore.getNumRecords() == 0)
      this.createDefaultData();
    else
      this.loadData();
  }

  // the open store while it holds records, else null
  public final RecordStore getRecords() throws Exception
  {
    if (this.recordStore != null && this.recordStore.getNumRecords() > 0)
      return this.recordStore;
    return null;
  }

  public final void close() throws Exception
  {
    this.closeStore();
  }

  protected abstract void loadData() throws Exception;

  protected abstract void createDefaultData() throws Exception;
}
