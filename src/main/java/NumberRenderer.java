/*
 * Draws strings of digits and colons from two strip images, one glyph per slot in the order of
 * digitChars; slots are 7 pixels wide in the small strip and 12 in the large. Each glyph is shown
 * by clipping to a one-slot window at x and drawing the strip shifted left by its slot. The
 * previous clip is put back afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NumberRenderer 
{
	private Image smallDigits;
	private Image largeDigits;
	
	private String digitChars = "0123456789:";
	
	public NumberRenderer() 
	{
		try 
		{
			smallDigits    = Image.createImage( "/res/drawstring/number1.png" );
			largeDigits    = Image.createImage( "/res/drawstring/number2.png" );
		}
 		catch( Exception e ) 
		{
		}
		
	}

	public final void drawSmallNumber( String str, Graphics g, int x, int y, int anchor ) 
	{
		int previousClipX = g.getClipX(), previousClipY = g.getClipY(), previousClipWidth = g.getClipWidth(), previousClipHeight = g.getClipHeight();
		
		int s;
		for ( byte i = 0; i < str.length(); i++ )
		{
			// Find the offset of the digit and advance
			s = digitChars.indexOf( str.charAt( i ) );
			if (s == digitChars.indexOf( ":" ))
			{
				g.setClip( x, 9, 7, 12);
				// For "3" the strip is drawn at x - 21, so its slot from 21 to 27 lands in the
				// window. A colon then advances x by 4 pixels and a digit by 8.
				g.drawImage( smallDigits,  x - s * 7, 9, Graphics.TOP | Graphics.LEFT );
				x+=4;
			} 
			else if( s >= 0 )
			{
				g.setClip( x, 9, 7, 12);
				g.drawImage( smallDigits,  x - s * 7, 9, Graphics.TOP | Graphics.LEFT );
				x+=8;
			} 
				
		}
		
		// Restore previous clipping
		g.setClip( previousClipX, previousClipY, previousClipWidth, previousClipHeight );
	}

	public final void drawLargeNumber( String str, Graphics g, int x, int y, int anchor ) 
	{
		int previousClipX = g.getClipX(), previousClipY = g.getClipY(), previousClipWidth = g.getClipWidth(), previousClipHeight = g.getClipHeight();
		int s;
		for ( byte i = 0; i < str.length(); i++ )
		{
			s = digitChars.indexOf( str.charAt( i ) );
			if  (s == digitChars.indexOf( ":" ))
			{
				g.setClip( x, 134, 12, 18);
				g.drawImage( largeDigits,  x - s * 12, 134, Graphics.TOP | Graphics.LEFT );
				x+=6;
			}
			else if( s >= 0 ) 
			{
				g.setClip( x, 134, 12, 18);
				g.drawImage( largeDigits,  x - s * 12, 134, Graphics.TOP | Graphics.LEFT );
				x+=13;
			} 
		}
		
		// Restore previous clipping
		g.setClip( previousClipX, previousClipY, previousClipWidth, previousClipHeight );
	}
}
