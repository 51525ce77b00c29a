/*
 * Stand-in for the bundler's multime.FakeDisplay, which is served nowhere: a wrapper that hands
 * each called member on to the MIDlet's javax.microedition.lcdui.Display.
 */
package multime;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class FakeDisplay {
    private final Display display;

    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static FakeDisplay getDisplay(MIDlet midlet) {
        return new FakeDisplay(Display.getDisplay(midlet));
    }

    public void setCurrent(Displayable d) {
        display.setCurrent(d);
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public void callSerially(Runnable r) {
        display.callSerially(r);
    }

    public boolean flashBacklight(int duration) {
        return display.flashBacklight(duration);
    }
}
