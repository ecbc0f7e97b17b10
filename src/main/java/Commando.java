import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Commando extends MIDlet{

    private Display display;
    private CommandoCanvas screen;

    public final void startApp(){
        display=Display.getDisplay(this);
        // startApp runs again after every resume; only the first start builds the canvas, so a
        // resume keeps the running game.
        if (screen == null)
            screen = new CommandoCanvas(this);
        display.setCurrent(screen);
    }

    public final void pauseApp(){}

    public final void destroyApp(boolean isConditional){}
}
