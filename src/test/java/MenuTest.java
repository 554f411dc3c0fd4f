/*
 * Drives the menu of one large-device start by touch and by keys. Each button's screen must open
 * and return home, and the key highlight must wrap. Options must toggle and carry over into a new
 * MenuScreen, and help and about must show their images. Wrapped text must also cut an overlong
 * word.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends Host
{
	static MenuScreen menu;

	@BeforeClass
	public static void startAtTheMenu() throws Exception
	{
		start(true);
		menu = canvas.screen;
		waitFor("the menu", 10, () -> menu.state == 1);
	}

	/**
	 * Each screen goes back by its home button, so the next call starts from the menu, state 1,
	 * again.
	 */
	private static void opens(Button button, int screen) throws Exception
	{
		tap(button);
		waitFor("screen " + screen, 2, () -> menu.state == screen);
		tap(menu.homeButton);
		waitFor("the menu again", 2, () -> menu.state == 1);
	}

	@Test
	public void eachButtonOpensItsScreenByTouch() throws Exception
	{
		opens(menu.optionButton, 3);
		opens(menu.helpButton, 4);
		opens(menu.aboutButton, 5);
	}

	@Test
	public void keysMoveTheHighlightAndOpenTheItem() throws Exception
	{
		// Writing the field puts the highlight on Play, item 1, without key presses.
		menu.selectedItem = 1;
		// Outside a game Continue is skipped: up from Play wraps to Exit, and down from Exit to Play.
		key(NinjaGameCanvas.KEY_NUM2);
		assertEquals(5, menu.selectedItem);
		// From Exit, down wraps to Play and then moves on to Option, item 2.
		key(NinjaGameCanvas.KEY_NUM8);
		key(NinjaGameCanvas.KEY_NUM8);
		assertEquals(2, menu.selectedItem);
		// The highlighted Option is drawn from its 0 image and Play, no longer highlighted, from
		// its 1 image, each sampled at the same point of the button.
		Image shot = paint();
		assertEquals(rgb("/res/menu/option0.png", 50, 20), rgb(shot, 140, 106));
		assertEquals(rgb("/res/menu/play1.png", 50, 20), rgb(shot, 140, 53));

		// NUM5 opens the highlighted item, Option being screen 3, and POUND leads back to the
		// menu.
		key(NinjaGameCanvas.KEY_NUM5);
		assertEquals(3, menu.state);
		key(NinjaGameCanvas.KEY_POUND);
		assertEquals(1, menu.state);
	}

	@Test
	public void aWordWiderThanTheLineIsCutAlsoWhenANewlineFollowsIt() throws Exception
	{
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		g.setColor(0x000000);
		// The 44 Ms cannot fit in the 100 pixels from x 10, so the word must be cut, and the
		// newline after it must still start a line of its own.
		FontSet.drawWrappedText("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM\nok", g, 10, 0, 100, 240);
		int line = g.getFont().getHeight();
		assertTrue(anyBlack(image, 10, 0, 10, line));
		assertTrue(anyBlack(image, 10, line, 10, line));
		// Nothing may spill right of x 110, the end of the 100-pixel line.
		assertFalse(anyBlack(image, 111, 0, 129, 320));
	}

	@Test
	public void optionsToggleAndAreStoredOnLeaving() throws Exception
	{
		// Both options start on, and this test turns both off.
		assertTrue(menu.soundOn && menu.vibrateOn);
		tap(menu.optionButton);
		waitFor("options", 2, () -> menu.state == 3);

		tap(menu.soundOnButton);
		assertFalse(menu.soundOn);
		// The option under the cursor is drawn pressed.
		assertEquals(rgb("/res/menu/soundoff0.png", 50, 20), rgb(paint(), 120, 140));
		// Down moves the cursor to vibrate and NUM5 toggles it, so keys act on the same options as
		// touch.
		key(NinjaGameCanvas.KEY_NUM8);
		key(NinjaGameCanvas.KEY_NUM5);
		assertFalse(menu.vibrateOn);
		// With the cursor now on vibrate, sound off is drawn unpressed from its 1 image and
		// vibrate off pressed from its 0 image.
		Image options = paint();
		assertEquals(rgb("/res/menu/soundoff1.png", 50, 20), rgb(options, 120, 140));
		assertEquals(rgb("/res/menu/vibrateoff0.png", 50, 20), rgb(options, 120, 190));

		tap(menu.homeButton);
		assertEquals(1, menu.state);
		// A fresh MenuScreen must come up with both options off, so leaving the options screen
		// stored them.
		MenuScreen nextStart = new MenuScreen(canvas, null);
		assertFalse(nextStart.soundOn);
		assertFalse(nextStart.vibrateOn);
	}

	@Test
	public void helpShowsItsTextAndImageAndAboutItsImage() throws Exception
	{
		// Item 3 is Help and item 4 About; they open screens 4 and 5.
		menu.selectedItem = 3;
		key(NinjaGameCanvas.KEY_NUM5);
		assertEquals(4, menu.state);
		Image help = paint();
		assertEquals(rgb("/res/menu/helpText.png", 120, 20), rgb(help, 120, 20));
		// Below the title image some black help text must be drawn.
		assertTrue(anyBlack(help, 10, 44, 170, 40));
		key(NinjaGameCanvas.KEY_POUND);

		menu.selectedItem = 4;
		key(NinjaGameCanvas.KEY_NUM5);
		assertEquals(5, menu.state);
		assertEquals(rgb("/res/menu/aboutLogo.png", 100, 100), rgb(paint(), 120, 160));
		key(NinjaGameCanvas.KEY_POUND);
		assertEquals(1, menu.state);
	}
}
