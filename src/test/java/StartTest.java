import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends Host
{
	@Test
	public void theSplashLeadsToTheMenu() throws Exception
	{
		start(true);
		assertEquals(0, state());
		assertEquals(0, canvas.screen.state);
		assertEquals(rgb("/res/menu/logo.png", 100, 40), rgb(paint(), 120, 160));

		waitFor("the menu", 10, () -> canvas.screen.state == 1);
		Image menu = paint();
		// Play is the item the keys select at first, so it is drawn pressed.
		assertEquals(rgb("/res/menu/play0.png", 50, 20), rgb(menu, 140, 53));
		assertEquals(rgb("/res/menu/option1.png", 50, 20), rgb(menu, 140, 106));
	}
}
