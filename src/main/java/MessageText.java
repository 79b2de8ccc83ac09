/**
 * for storing texts
 */
public final class MessageText {

  /**
   * Index 0 holds the intro text, 1 to 7 the dialog lines and 8 to 10 the three endings. The
   * entries have no keys and are reached only by position, so inserting a text shifts every later
   * index. Entries are public, mutable StringBuffers shared by all code that reads them.
   */
  public static StringBuffer[] messages = {
  
  
   // intro
   new StringBuffer("MARTHA WANTS TO ESCAPE FROM HOSPITAL, BECAUSE SHE IS BORED. A NURSE IS CHASING HER. MARTHA HAS TO PICK UP THE PILLS TO LOWER THE FEVER. YOU CAN CONTROL THE SURROUNDING WITH l r u d TO REMOVE THINGS.; ;#3 KEYS;YOU NEED KEYS TO USE THE ELEVATORS; ;#0 PAINKILLER;LOWERS THE FEVER OF MARTHA; ;#1 ADRENALIN;GIVES MARTHA A POWER BOOST;"),
   
   // dialog
   new StringBuffer("#1 IT IS SO BORING!"),
   new StringBuffer("#2 BUT YOU MUST STAY."),
    
   new StringBuffer("#1 NO FRIENDS, NO SPORTS, NOTHING!"),
   new StringBuffer("#2 JUST 2 MORE WEEKS."),
                    
   new StringBuffer("#1 I MISS SWINGING AND JUMPING!"),    
   new StringBuffer("#2 IT IS SO NICE HERE."),
   
   new StringBuffer("#1 I MUST GET OUT!!!!"),    
   
   // endings
   new StringBuffer("#2 CONGRATUATIONS! WITH YOUR HELP MARTHA IS ESCAPED FROM HOSPITAL! MARTHA CAN GO BACK TO HER FRIENDS NOW..."),    
  
   new StringBuffer("#0 GOOD THAT I HAVE CATCHED YOU BEFORE SOMETHING BAD HAPPENED. GO BACK TO BED NOW!"),
   
   new StringBuffer("#1 YOUR FEVER IS TO HIGH. YOUR ESCAPE WAS NOT SUCCESSFULL!"),
  
  };

}
