import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main entry point of the game.
 */
public class MCMartha extends MIDlet implements CommandListener {
    
    /**
     * Set by startGame and cleared by clearDisplay; startGame does nothing while it is non-null,
     * so it doubles as the "already started" flag.
     */
    private Display display;  
    private CowGameCanvas game;
    
    public MCMartha() { }


    // this method is called at application start
    public void startGame () {
        
        try {
            if (display != null) return; // game has already started

            display = Display.getDisplay(this);
            
            game = new CowGameCanvas(this) ;
            // Full screen mode changes the canvas size, so it must come before relayout reads the
            // dimensions.
            game.setFullScreenMode(true);
            game.relayout();
            
            game.start(); // let's go!!!
            
            // The canvas is shown only after start() has been called on it.
            display.setCurrent(game);
                        
        } catch (Exception e) {
            System.out.println(e);
        }
               
    }


    // this is always called in MIDP 2.0 when an MIDlet is suspended.
    public void pauseApp() { 
        // Dereferences game without a null check, so this runs only after startGame has created
        // the canvas and before shutdown clears it.
        game.hideNotify();
    }

    // called when the MIDlet is destroyed
    public void releaseResources(boolean unloading){
        shutdown();
    }
    
    // cleanup
    public final void shutdown() {
        try {
            if (game != null) {
                game.stop();
                game = null;
            }
            System.gc();
            notifyDestroyed2();
        }
        catch(Exception e) { }
    }
    
    // This is needed to implement the interface. No commands yet.
    public void commandAction(Command c, Displayable d) {
            
    }
    
    public void clearDisplay() { display = null; }
        
    /** 
     * Starts or re-enters the game depending on what KaladorFP.fp_startApp returns.
     */
    public final void startApp() throws MIDletStateChangeException {
        // 0: fresh start, 2: re-entry, anything else: nothing to do
        int ret = KaladorFP.fp_startApp(this);
        
        // A return value of 0 clears the display first, so startGame runs its full setup even if
        // it ran before; 2 lets the existing display short-circuit it.
        if ( ret == 0 )
        {
            // Clear the display and store current instance
            clearDisplay();
            // Start our cool app here.
            startGame();
        }
        else if (ret == 2)
        {
            startGame();
        }
    }
    
    public final void destroyApp( boolean unconditional ) throws MIDletStateChangeException {
        releaseResources( unconditional );
      
        // A true result vetoes destruction by throwing, but releaseResources has already stopped
        // the game by then.
        if ( KaladorFP.fp_destroyApp( unconditional ) )
        {
            throw (new MIDletStateChangeException());
        }
      
        // Else: cleanup done.
    }
    
    public final void destroyApp2( boolean unconditional ) {
      
        releaseResources( unconditional );
      
    }
    
    public final void notifyDestroyed2() {
        // When fp_notifyDestroyed returns true, notifyDestroyed is never called and the MIDlet
        // stays alive.
        if ( KaladorFP.fp_notifyDestroyed() ) return;
        else notifyDestroyed();
    }
  
}
