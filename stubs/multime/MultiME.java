/*
 * Stand-in for the bundler's runtime class multime.MultiME, which is served nowhere. It keeps only
 * the members that the program calls and hands each of them on to the MIDP classes of the phone.
 */
package multime;

import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MultiME {
    /** Where the programs print. */
    public static PrintStream out = System.out;

    /** The bundler notes each class as it loads; one program alone has nothing to note. */
    public static void classLoaded(String name) {
    }

    /** The bundler may take a command before the program sees it; alone, it takes none. */
    public static boolean previewCommandAction(CommandListener listener, Command c, Displayable d) {
        return false;
    }

    /** The owner names the program whose store it is; one program alone shares the MIDP names. */
    public static RecordStore openRecordStore(String name, boolean create, String owner)
            throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    public static String[] listRecordStores(String owner) {
        return RecordStore.listRecordStores();
    }

    public static void deleteRecordStore(String name, String owner) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    public static InputStream getResourceAsStream(Class cls, String name, String owner) {
        return cls.getResourceAsStream(name);
    }

    /** Each key reaches the canvas's own __keyPressed, __keyRepeated or __keyReleased. */
    public static void globalKeyPressed(Canvas canvas, int keyCode) {
        key(canvas, "__keyPressed", keyCode);
    }

    public static void globalKeyRepeated(Canvas canvas, int keyCode) {
        key(canvas, "__keyRepeated", keyCode);
    }

    public static void globalKeyReleased(Canvas canvas, int keyCode) {
        key(canvas, "__keyReleased", keyCode);
    }

    private static void key(Canvas canvas, String method, int keyCode) {
        try {
            canvas.getClass().getMethod(method, new Class[] { int.class })
                    .invoke(canvas, new Object[] { new Integer(keyCode) });
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
