import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Provides an interface to store/read the highscores from the record store.
 *
 */
public final class HighScoreStore extends RecordStoreBase 
{
  // Local buffer for the string representation of all the highscores.
  private String[] values; 

  // Constructor
  public HighScoreStore(String storeName) 
  {  
  // initialise the store from the super-class
    super(storeName);

  // default values
    this.values = new String[5];
    // Five records in slot order 1 to 5; these defaults are written only when the store is empty.
    this.values[0] = "1";
    this.values[1] = "AAA";
    this.values[2] = "00100";
    this.values[3] = "0";
    this.values[4] = "0";
  }
  
  public final String[] getValues() { return this.values; } 
    
  // during the game we can update new highscores
  public final void setValue(int which, String value) throws Exception
  {
    try
    {
      this.openStore();
 
      // which must be 0 to 4, or the array index fails before anything is written.
      this.values[which] = value;     
        
      try 
      {
        for (int i = 0; i < 5; i++)
        {          
          ByteArrayOutputStream byteArray = new ByteArrayOutputStream(15);
          DataOutputStream outputStream = new DataOutputStream(byteArray);
          outputStream.write(this.values[i].getBytes());
          outputStream.flush();
          outputStream.close();
          byte[] data = byteArray.toByteArray();              
          // Record ids start at 1, so slot i is stored in record i+1, and every slot is rewritten
          // on each update.
          this.getRecordStore().setRecord(i+1, data, 0, data.length);
        }
      } 
      catch (Exception e) 
      {
       this.closeStore();
       // Inner failures are wrapped twice, so the message carries both the updateData and
       // updateScores tags.
       throw new Exception(this.getStoreName() + "::updateData::" + e);
      }

      if (this.getRecordStore() != null) 
        this.closeStore();
    }

    catch (Exception e)
    {
      throw new Exception(this.getStoreName() + "::updateScores::" + e);
    }
  }
  
  // populating the 5 strings with the readings from the rms
  protected final void loadData() throws Exception
  {
    try 
    {
      for (int i = 0; i < 5; i++)
      {
        byte[] byteData = this.getRecordStore().getRecord(i+1);              
        // Bytes are decoded with the platform default encoding, matching getBytes in the writers.
        this.values[i] = new String(byteData);
      }
    }

    catch (Exception e) 
    {
      throw new Exception(this.getStoreName() + "::loadData::" + e);
    }
  }

  // if there is no data stored in the rms this will store the defaults
  protected final void createDefaultData() throws Exception
  {
    try 
    {      
      for (int i = 0; i < 5; i++)
      {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream(15);
        DataOutputStream outputStream = new DataOutputStream(byteArray);
        outputStream.write(this.values[i].getBytes());
        outputStream.flush();
        outputStream.close();
        byte[] data = byteArray.toByteArray();              
        // addRecord assigns ids in order, which gives ids 1 to 5 only on a fresh, empty store.
        this.getRecordStore().addRecord(data, 0, data.length);
      }
    } 

    catch (Exception e) 
    {
      throw new Exception(this.getStoreName() + "::createDefaultData::" + e);
    }
  }
}
