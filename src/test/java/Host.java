import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts NinjaMidlet headless in MicroEmulator, once per JVM, and drives its canvas as a player
 * would: keys, taps and swipes go to the canvas's own handlers, and the game thread acts on them.
 */
abstract class Host
{
	static NinjaMidlet midlet;
	static NinjaGameCanvas canvas;

	/** Starts the MIDlet on the large 240x320 device, or on the default device when large is false. */
	static void start(boolean large) throws Exception
	{
		String[] device = large ? new String[] { "--device", "org/microemu/device/large/device.xml" } : new String[0];
		String[] rest = { "--rms", "memory", "--appclassloader", "system", "NinjaMidlet" };
		String[] args = new String[device.length + rest.length];
		System.arraycopy(device, 0, args, 0, device.length);
		System.arraycopy(rest, 0, args, device.length, rest.length);
		Headless.main(args);
		midlet = (NinjaMidlet) MIDletBridge.getCurrentMIDlet();
		waitFor("the canvas shown", 10, () -> Display.getDisplay(midlet).getCurrent() != null);
		canvas = (NinjaGameCanvas) Display.getDisplay(midlet).getCurrent();
	}

	interface Check
	{
		boolean holds() throws Exception;
	}

	/** Polls until the check holds, failing after the given seconds. */
	static void waitFor(String what, double seconds, Check check) throws Exception
	{
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (!check.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(5);
		}
	}

	/** A key press that lasts until the game thread has read it, then its release. */
	static void key(int keyCode) throws Exception
	{
		canvas.keyPressed(keyCode);
		waitFor("key " + keyCode + " read", 5, () -> canvas.keyCode == 0);
		canvas.keyReleased(keyCode);
	}

	static void tap(int x, int y)
	{
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
	}

	static void swipe(int x1, int y1, int x2, int y2)
	{
		canvas.pointerPressed(x1, y1);
		canvas.pointerDragged(x2, y2);
		canvas.pointerReleased(x2, y2);
	}

	/** The canvas's state: 0 menu, 1 play, 4 end screen, 5 start or continue prompt. */
	static int state() throws Exception
	{
		return getInt(canvas, "state");
	}

	static Object get(Object owner, String name) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static int getInt(Object owner, String name) throws Exception
	{
		return ((Integer) get(owner, name)).intValue();
	}

	static void set(Object owner, String name, int value) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(owner, value);
	}

	/** What the canvas paints now. */
	static Image paint()
	{
		Image screen = Image.createImage(240, 320);
		canvas.paint(screen.getGraphics());
		return screen;
	}

	/** The pixel at (x, y) of an image, or of a resource image as it looks when drawn. */
	static int rgb(Image image, int x, int y)
	{
		int[] argb = new int[1];
		image.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0] & 0xFFFFFF;
	}

	static int rgb(String path, int x, int y) throws Exception
	{
		return rgb(Image.createImage(path), x, y);
	}

	static boolean anyBlack(Image image, int x, int y, int width, int height)
	{
		int[] argb = new int[width * height];
		image.getRGB(argb, 0, width, x, y, width, height);
		for (int i = 0; i < argb.length; i++)
			if ((argb[i] & 0xFFFFFF) == 0)
				return true;
		return false;
	}

	static void tap(Button button)
	{
		tap(button.x + button.width / 2, button.y + button.height / 2);
	}

	/** No new blades start for the rest of this game. */
	static void calm() throws Exception
	{
		set(canvas, "cooldown", -1000000);
	}

	static int lives() throws Exception
	{
		return getInt(canvas, "lives");
	}

	/** From the menu, Play, then a tap on the start prompt: play runs. */
	static void play() throws Exception
	{
		waitFor("the menu", 10, () -> state() == 0 && canvas.screen.state == 1);
		tap(canvas.screen.playButton);
		waitFor("the start prompt", 5, () -> state() == 5);
		tap(120, 160);
		waitFor("play", 5, () -> state() == 1);
	}
}
