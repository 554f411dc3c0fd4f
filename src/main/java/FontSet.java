/*
 * Draws a string over several lines at x 10, starting at lineY and moving down one font height per
 * line. Lines break at spaces so that each fits wrapWidth, and always break at a newline
 * character. A word with no space that is wider than wrapWidth alone is cut into pieces.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontSet 
{
	public static Font mediumFont = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font largeFont = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_BOLD, Font.SIZE_LARGE);
	
	public static void drawWrappedText(String text, Graphics g, int lineX, int lineY, int wrapWidth, int screenWidth) 
	{
		int newLineY = lineY;
		int textOffset = 0;
		int breakPosition = 0;
		
		Font font = g.getFont();
		while (text != null && text.length() > 0 && textOffset < text.length()) 
		{
			// Position from which the next space is searched
			int searchPosition = textOffset;
			// Each pass moves the break to the next space. While the text up to it fits, the
			// search goes on past that space; when it no longer fits, the previous break is kept.
			while (breakPosition < text.length()) 
			{
				int currentBreakPosition = breakPosition;
				breakPosition = text.indexOf(' ', searchPosition);
				if (breakPosition == -1) 
					breakPosition = text.length();

				int newLineFlag = text.substring(textOffset, breakPosition).indexOf('\n');
				int spaceFlag = text.substring(textOffset, breakPosition).indexOf(' ');
				
				if(newLineFlag != -1) 
				{
					breakPosition = textOffset + newLineFlag;
					if(font.substringWidth(text, textOffset, breakPosition - textOffset) <= wrapWidth) 
						break;
					// Too wide: back to the last space on this line, or, with none, the word is
					// cut by characters below.
					if(currentBreakPosition > textOffset) 
					{
						breakPosition = currentBreakPosition; 
						break;
					}
				}

				if (font.substringWidth(text, textOffset, breakPosition - textOffset) > wrapWidth) 
				{
					if(spaceFlag == -1) 
					{
						// Counts characters until their width reaches wrapWidth and then draws one
						// fewer. With 6-pixel characters and a width of 20, counting stops at 4,
						// so 3 characters (18 pixels) are drawn and the rest goes on the next
						// line.
						int characterCount = 1; 
						
						while (font.substringWidth(text, textOffset, characterCount) < wrapWidth)
							characterCount++;
							  
						breakPosition = textOffset + characterCount - 1;	
						g.drawSubstring(text, textOffset, breakPosition - textOffset, 10, newLineY, 0);
						textOffset = breakPosition;
						newLineY += font.getHeight();
						searchPosition = textOffset;
					}
					else 
					{
						breakPosition = currentBreakPosition; 
						break;
					}
				}
				else
				{
					searchPosition = breakPosition + 1;
				}
			}
			g.drawSubstring(text, textOffset, breakPosition - textOffset, 10, newLineY, 0);
			// The +1 steps over the space or newline at the break, so the next line does not begin
			// with it.
			textOffset = breakPosition + 1;
			newLineY += font.getHeight();
		}
	}
}
