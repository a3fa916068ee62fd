import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    
    /**
     * Static so that other classes can reach the single canvas; it is replaced each time a
     * MainMidlet is constructed.
     */
    public static GameCanvas canvas ;
    
    /**
     * Método constructor del Midlet
     */
    public MainMidlet() {
        
        canvas  = new GameCanvas(this, Display.getDisplay(this));
        
    }
    
    /**
     * Método que se ejecuta al iniciarse el juego
     */
    public void startApp() {
        canvas.startGameLoop();
    }
    
    /**
     * Método que se ejecuta al pausar el juego
     */
    public void pauseApp() {
        GameCanvas.recordPause();
    }
    
    /**
     * Método para destruir el MIDlet
     * @param unconditional 
     */
    public void destroyApp(boolean unconditional) {
        GameCanvas.stopGameLoop();
    }
    
    
     /**
     * Método para salir del juego
     */
    public void exitRequested() 
    {
        // Runs the same shutdown as the platform would before notifyDestroyed tells it the MIDlet
        // has ended.
        destroyApp( false );
        notifyDestroyed();
    }
    
    
}
