/*
 * Stand-in for the bundler's multime.FakeMIDlet, which is served nowhere: the programs' MIDlet
 * base, a plain javax.microedition.midlet.MIDlet.
 */
package multime;

import javax.microedition.midlet.MIDlet;

public abstract class FakeMIDlet extends MIDlet {
}
