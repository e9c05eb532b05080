/*
 * Starts a MIDlet whose constructor builds the racing canvas, shows it and starts it on its own
 * thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftASP3 extends MIDlet{
 
    public static RacingCanvas gameCanvas = null;
    public static Display display = null; 
    public static GloftASP3 app;
    public GloftASP3(){
      app = this;

          gameCanvas = new RacingCanvas();
          display = Display.getDisplay(this);
          display.setCurrent(gameCanvas);
          // The canvas runs as a Runnable on a new thread, so the constructor returns without
          // waiting.
          new Thread(gameCanvas).start(); 
    }
    public final void startApp(){   
    }
    public final void pauseApp(){
        
    }
    public final void destroyApp(boolean unconditional) {
        // The canvas is shut down before notifyDestroyed tells the platform the MIDlet has ended.
        gameCanvas.exitMidlet();
        notifyDestroyed();        
    }    
}
