/**
 * The local best-score table: three scores with their names, best first. Scores are kept in
 * records 1 to 3 and the names in records 4 to 6, as strings.
 */
public final class ScoreStore extends RecordStoreBase
{
  private int[] scores = { 30050, 20050, 10050 };
  private String[] names = { "MARTHA", "DOC", "NURSE" };

  public ScoreStore(String storeName)
  {
    super(storeName);
  }

  // the arrays are changed in place by insert
  public final int[] getScores() { return this.scores; }

  public final String[] getNames() { return this.names; }

  // the place the score would take, or -1 when it does not make the table
  public final int getRank(int score)
  {
    for (int i = 0; i < this.scores.length; i++)
    {
      // Strictly greater, so a tie ranks below the entry: 30050 ranks 1, and 10050 ties the last
      // entry and gets -1.
      if (score > this.scores[i])
        return i;
    }
    return -1;
  }

  // puts the score in its place, moves the rest down and writes the store
  public final void insert(int score, String name) throws Exception
  {
    int rank = this.getRank(score);
    if (rank < 0)
      return;
    // Copies from the bottom up, so each entry moves before it is overwritten; the last one drops
    // out.
    for (int i = this.scores.length - 1; i > rank; i--)
    {
      this.scores[i] = this.scores[i - 1];
      this.names[i] = this.names[i - 1];
    }
    this.scores[rank] = score;
    this.names[rank] = name;

    try
    {
      // The arrays already hold the new entry, so they keep it even when the write below fails.
      this.openStore();
      for (int i = 0; i < this.scores.length; i++)
      {
        // Place i is in records i + 1 (score) and i + 4 (name): second place uses records 2 and 5.
        // setRecord needs these records to exist.
        this.writeRecord(i + 1, String.valueOf(this.scores[i]));
        this.writeRecord(i + 1 + this.scores.length, this.names[i]);
      }
      this.closeStore();
    }
    catch (Exception e)
    {
      this.closeStore();
      throw new Exception(this.getStoreName() + "::insert::" + e);
    }
  }

  // record id 0 adds a new record
  private void writeRecord(int id, String value) throws Exception
  {
    // Stored in the platform's default encoding, the same one loadData decodes with.
    byte[] data = value.getBytes();
    if (id == 0)
      this.getRecordStore().addRecord(data, 0, data.length);
    else
      this.getRecordStore().setRecord(id, data, 0, data.length);
  }

  protected final void loadData() throws Exception
  {
    try
    {
      for (int i = 0; i < this.scores.length; i++)
      {
        this.scores[i] = Integer.parseInt(new String(this.getRecordStore().getRecord(i + 1)));
        this.names[i] = new String(this.getRecordStore().getRecord(i + 1 + this.scores.length));
      }
    }
    catch (Exception e)
    {
      throw new Exception(this.getStoreName() + "::loadData::" + e);
    }
  }

  protected final void createDefaultData() throws Exception
  {
    try
    {
      // All scores are added before all names, so on a new store, where record ids start at 1,
      // they take ids 1 to 3 and 4 to 6.
      for (int i = 0; i < this.scores.length; i++)
        this.writeRecord(0, String.valueOf(this.scores[i]));
      for (int i = 0; i < this.names.length; i++)
        this.writeRecord(0, this.names[i]);
    }
    catch (Exception e)
    {
      throw new Exception(this.getStoreName() + "::createDefaultData::" + e);
    }
  }
}
