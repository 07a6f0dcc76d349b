/*
 * Sets up the UI once at construction: shows an igoCanv and runs it on its own thread, with empty
 * lifecycle callbacks.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class igo extends MIDlet {
    public igo() {
    igoCanv canv = new igoCanv();
    Display.getDisplay(this).setCurrent(canv);
    // Starting the thread here rather than in startApp means resuming after pauseApp never starts
    // a second one.
    new Thread(canv).start();
  }

  public void startApp() {
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) { }
}
