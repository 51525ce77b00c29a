/*
 * Shows a form with a loading text at once, then a background thread fetches the image at url over
 * HTTP and puts it, or an error text, in the placeholder's place. Any command not taken by MultiME
 * returns to the screen passed in.
 */
package agent;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import multime.MultiME;

/**
 * Shows the picture at url, loaded in its own thread; BACK returns to back.
 */
public class AvatarView implements CommandListener, Runnable {
	private Form form;
	private String url;
	private Displayable back;

	static {
		MultiME.classLoaded("agent.AvatarView");
	}

	public AvatarView(String title, String url, Displayable back) {
		this.url = url;
		this.back = back;
		form = new Form(title);
		form.append("Загрузка...");
		form.addCommand(UiCommands.BACK);
		form.setCommandListener(this);
		UiCommands.setCurrent(form);
		// The thread starts only after the form holds its placeholder at index 0, which run
		// replaces.
		new Thread(this).start();
	}

	public void run() {
		try {
			HttpConnection connection = (HttpConnection) Connector.open(url);
			InputStream in = connection.openInputStream();
			Image image = Image.createImage(in);
			in.close();
			connection.close();
			// set swaps the placeholder for the image in place.
			form.set(0, new ImageItem(null, image, ImageItem.LAYOUT_CENTER, ""));
		} catch (Exception e) {
			// A failure to open, read or decode shows the exception's message instead.
			form.set(0, new javax.microedition.lcdui.StringItem(null, "Образ не загружен: " + e.getMessage()));
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (MultiME.previewCommandAction(this, c, d)) return;
		// Any command, not only BACK, returns to back.
		UiCommands.setCurrent(back);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.AvatarView");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
