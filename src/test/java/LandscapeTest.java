/*
 * Checks that a screen not 240 pixels wide never starts the game and paints only a notice, black
 * on white.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LandscapeTest extends Host
{
	@Test
	public void aScreenOtherThan240WideShowsOnlyTheNotice() throws Exception
	{
		start(false);
		assertTrue(canvas.getWidth() != 240);
		// The game has this long to count frames or leave the splash, and it must do neither.
		Thread.sleep(1500);
		assertEquals(0, canvas.frameCount);
		assertEquals(0, canvas.screen.state);

		Image notice = paint();
		assertEquals(0xFFFFFF, rgb(notice, 2, 2));
		assertTrue(anyBlack(notice, 10, (canvas.getHeight() >> 1) - 20, 150, 40));
	}
}
