/*
 * Sends form-encoded POST requests to a fixed score server on one worker thread and exposes the
 * outcome through static fields. submit checks the ids and password, builds the body, starts the
 * worker if none exists and sets state to 2. The worker polls state every 100 ms. On 2 it opens a
 * connection, writes the body, reads the whole reply and splits it into a numeric status and a
 * message. All fields are static, so every instance shares one request, one worker and one result.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Posts requests to the score server on a background thread and keeps
 * the returned status and message.
 */
public final class ScoreSubmitter implements Runnable {

     /**
      * state is 0 when idle or after a failed connection, 2 while a request is pending, 1 once a
      * reply was parsed and 3 after more than 9000 ms without activity; status holds the server
      * code or one of 100, 101, 102, 2 or -1 set in this class.
      */
     public static String message = "";
     public static int status = 0;
     public static int state = 0;
    
    // sent as sgd when not negative
    private static int saveId = -99;
    private static int reserved = 0;
    /**
     * Refreshed by submit, by each byte received and after each attempt; run compares it with the
     * clock to decide on state 3.
     */
    private static long lastActivityTime = 0;
    
    private static String dumpData = "";
    private static String version="22";
    // base url
    private static String serverUrl = 
    "http://www.rumblex.com/rxapi.php";
               
    private static int gameId = -99;
    private static int campaignId = -99;
    private static String password = "";

    private static String requestBody;
    private static String responseBody;

    /**
     * alive keeps the worker's outer loop going until stop clears it; running guards a single send
     * attempt and is cleared by reset and after every attempt.
     */
    private static boolean alive;
    private static boolean running;
    private static boolean aborted;
    private static int attemptLimit;    
    
    private static Thread worker = null;    
    
    private static HttpConnection connection = null; // url connection
    private static DataInputStream inputStream = null; // Stream of incomming data
    private static DataOutputStream outputStream = null;
        
    public ScoreSubmitter() { worker = null; alive = false;}
        
    
    /**
     * Returns the submitter to idle: state 0 keeps run from sending again, and each open
     * connection or stream is closed and dropped, with close failures ignored.
     */
    public static void reset() {
      state = 0;
      attemptLimit = 0;
      
      try
      {
        if(connection != null)
        {
            connection.close();
        }
        connection = null;
      }
      catch(IOException e) {}

      try
      {
        if(inputStream != null)
        {
            inputStream.close();
        }
        inputStream = null;
      }
      catch(IOException e) {}

      try
      {
        if(outputStream != null)
        {
            outputStream.close();
        }
        outputStream = null;
      }
      catch(IOException e) {}
      
      running = false;
    }    
  

    public static void setGameId(int gid) {  gameId = 127; }
    public static void setCampaignId(int cid) { campaignId = 15; }
    public static void setPassword(String s) { password = s; }
    public static void setDumpData(String s) { dumpData = s; }
    
    /**
     * Returns false without sending while a request is pending or when a required value is
     * missing, reporting which in status; campaign is checked before password, and password before
     * game id.
     */
    public final boolean submit(String baseRequestString, String dataRequestString, int retryCount) {
    
        if (state == 2) // already connecting
            return false;
        
        if(campaignId == -99) {                  
          status = 101;
          return false;
        }

        if(password == "") {  
          status = 102;
          return false;
        }
        
        if (gameId == -99) {                  
          status = 100;
          return false;
        }
					    
        // start of the request always starts like this
        requestBody = baseRequestString;
  
        // the rest is always the same thing
        requestBody = requestBody + "&gid=" + gameId;  
        requestBody = requestBody + "&cid=" + campaignId;
        requestBody = requestBody + "&cpw=" + password;
        if(saveId >= 0)
          requestBody = requestBody + "&sgd=" +  saveId;
  
        requestBody = requestBody + "&rxv=" + version; // request version
                    
        if(dumpData != "")
          requestBody = requestBody + "&dump=" + dumpData; // user encoded data dump!
  
        // Values are appended as given, so they must already be form-encoded; base a=1, game id
        // 127, campaign 15, password pw, no save id, no dump and request X give
        // a=1&gid=127&cid=15&cpw=pw&rxv=22&req=X.
        requestBody += "&req=" + dataRequestString;       

        // state is set to 0 before start, so a new worker idles until state becomes 2 below; a
        // worker that is already running picks up the new request on its next poll.
        if (worker == null) 
        {
            worker = new Thread(this);
            state = 0;
            worker.start();
        }

        status = 0;
        state = 2;    
        aborted = false;
        lastActivityTime = System.currentTimeMillis();
        attemptLimit = retryCount; 
        
        return true;
    }
   
    /**
     * Only clears alive; the worker exits after finishing its current pass and sleep, so a send in
     * progress still completes.
     */
    public static void stop() { alive = false; }
    
    
    public final void run() {
             
        long timePassed = 0;
        alive = true; // game still running (not yet unloaded/exited)

        while (alive) {
            timePassed = System.currentTimeMillis();

            switch (state) 
            {
                

            // A pending request gets one send attempt per poll: the inner loop below always ends
            // after one pass, because the finally block clears running.
            case 2:                             

                    StringBuffer temp = new StringBuffer();  
                    responseBody = "";
            
                    running = true;
                    status= 0;           
 
                    // check if running is false means thread is aborted or ended
                    while (running) 
                    {   
                        try 
                        {
                            // create server connection
                            connection = (HttpConnection)Connector.open(serverUrl);
                            // setup for post
                            connection.setRequestMethod(HttpConnection.POST);
                            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                            outputStream = connection.openDataOutputStream();                            
                            // write post data
                            outputStream.write(requestBody.getBytes());
                            outputStream.close();

                            // updating the activity timer
                            lastActivityTime = System.currentTimeMillis();
                            
                            // reading the response from server ie. html source
                            inputStream = new DataInputStream(connection.openInputStream());               
                            // read yields 0 to 255 per byte and each byte becomes one char, so
                            // multi-byte text arrives as separate chars.
                            int ch;

                            // if inputStream returns -1 means reached end of input stream ie EndOfFile
                            while ((ch = inputStream.read()) != -1) 
                            {
                                temp.append((char) ch); // append this value to the string
                                lastActivityTime = System.currentTimeMillis();
                            }   
                                                         
                            // Storing the received data to response string
                            responseBody = temp.toString();                 
                                                        
                            // state turns 1 before parsing, so a reply that fails to parse still
                            // ends the request, with status -1. A reply 200 OK gives status 200
                            // and message OK. A reply of exactly four chars such as 1234 gives
                            // status 1234 and an empty message. A two-char reply makes
                            // substring(0, 3) throw, giving -1 and leaving the old message.
                            try 
                            {
                                // message from the server was empty!
                                if(responseBody.length() == 0)
                                {
                                    // An empty reply leaves state at 2, so the worker sends the
                                    // same body again on its next poll.
                                    status = 2;
                                }
                                else
                                {      
                                    // submission completed
                                    state = 1;
                                    // set message text
                                    if(responseBody.length() > 3) 
                                        message = responseBody.substring(4, responseBody.length());
                                    // set status integer
                                    if(responseBody.length() == 4)
                                        status = Integer.parseInt(responseBody.substring(0, 4).trim());
                                    else
                                        status = Integer.parseInt(responseBody.substring(0, 3).trim());
                                }
                            } 
                            catch (Exception e)
                            {
                                // The server response could not be parsed.
                                status = -1;
                            }	
                        }    

                        catch( Exception e ) 
                        { 
                            // Any failure to connect, write or read ends the request as idle with
                            // status 2, so it is not retried.
                            status = 2;
                            state = 0;
                            running = false;
                        }
                        
                        finally 
                        {     

                            lastActivityTime = System.currentTimeMillis();

                            // Each close is tried on its own, so a failure in one still lets the
                            // others run; the output stream, already closed after writing, is
                            // closed again under the same guard.
                            try         
                            {
                                // close connection
                              if(connection != null)
                              {
                                  connection.close();
                              }
                              connection = null;
                            }
                            catch(IOException e){}

                            try
                            {
                              if(inputStream != null)
                              {
                                  inputStream.close();
                              }
                              inputStream = null;
                            }
                            catch(IOException e){}

                            try 
                            { 
                              if(outputStream != null)
                              {
                                  outputStream.close();
                              }
                              outputStream = null;
                            }
                            catch(IOException e){}

                            running = false;     
                        }
                        
                        // a timeout is reported through state 3
                        timePassed = System.currentTimeMillis();

                        // More than 9000 ms since lastActivityTime marks the request as timed out
                        // in state 3, which the worker then leaves alone.
                        if ((timePassed - lastActivityTime) > 9000L) 
                        {
                              state = 3;
                              running = false;
                        }    

                    } // end running while loop 

            break;

            }

            try 
            {
                // Polling interval of the worker, which is also the delay before an empty reply is
                // resent.
                Thread.sleep(100L); // Wait in between loop for nothing to happen...
            } 
            catch (InterruptedException ie) {}

        }
					
        // Clearing the handle lets a later submit start a new worker.
        worker = null;        
    }

}
