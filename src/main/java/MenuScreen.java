/*
 * Runs the title screens: a splash, the main menu, an options page with sound and vibration
 * switches, a help page and an about page. The value of state chooses what is drawn and which
 * input is handled. changeState loads what a screen needs and sets state, while paint, onPointer,
 * onPointerReleased and onKey all switch on that value, so a screen's images must be loaded
 * through changeState, loadSplash or loadMenu before it is shown. Pointer input works in two
 * steps: onPointer presses the buttons of the current screen, and onPointerReleased acts on the
 * one still under the pointer. The sound and vibration flags are kept as record 1 of a record
 * store, and NinjaMidlet reads them before it plays a sound or vibrates.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuScreen 
{
	NinjaGameCanvas game;
	/**
	 * 0 is the splash, 1 the menu, 2 a screen with only the home button, 3 options, 4 help and 5
	 * about; 7 is set when a game starts.
	 */
	int state;
	
	int screenWidth;
	int screenHeight;
	
	Image gameLogo;
	Image helpImage;
	Image logoImage;
	
	Image menuBackground;
	Image aboutImage;
	
	Font textFont = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_BOLD, Font.SIZE_LARGE);
	
	boolean inGame;
	boolean soundOn=true;
	boolean vibrateOn=true;
	
	Button continueButton;
	Button playButton;
	Button optionButton;
	Button helpButton;
	Button aboutButton;
	Button exitButton;
	Button soundOnButton;
	Button soundOffButton;
	Button vibrateOnButton;
	Button vibrateOffButton;	
	Button helpPanel;
	Button homeButton;

	/**
	 * Index of the highlighted menu item, in the order continue, play, options, help, about, exit
	 * (0 to 5). Index 0 can be reached only while inGame is set.
	 */
	int selectedItem	= 1;
	private int volume;
	byte optionCursor;
	
	Image optionTopImage;
	
	
	private RecordStore settingsStore;
	
	public MenuScreen(NinjaGameCanvas game, NumberRenderer numberRenderer) 
	{ 
		this.game = game; 
		this.screenWidth	=	game.viewWidth;
		this.screenHeight	=	game.viewHeight;
	
		try
		{
			// Opens the store, creating it if needed. An existing record holds the sound flag
			// followed by the vibrate flag. With no record, both flags are set on and written as
			// record 1. Any failure is printed and the fields keep their defaults.
			settingsStore	=	RecordStore.openRecordStore("Settings",true);
			
			if(settingsStore.getNumRecords()	>	0)//	Check if settings record exists
			{
				byte[]	temp	=	settingsStore.getRecord(1);
				DataInputStream in	=	new DataInputStream(new ByteArrayInputStream(temp));	
				soundOn	=	in.readBoolean();
				vibrateOn	=	in.readBoolean();
				in.close(); 
			}
			else
			{
				ByteArrayOutputStream	baos =	new ByteArrayOutputStream(60);
				DataOutputStream dos	=	new DataOutputStream(baos);
				
				soundOn	=	true;
				vibrateOn =true;
				dos.writeBoolean(soundOn);
				dos.writeBoolean(vibrateOn);
								
				dos.flush();
				dos.close();
				byte[] record = baos.toByteArray();
				settingsStore.addRecord(record,0,record.length);
			}
			settingsStore.closeRecordStore();				
		}			
		catch(Exception e)
		{
			e.printStackTrace();
		}
	} 

	public final void loadSplash() 
	{
		try 
		{
			logoImage = Image.createImage("/res/menu/logo.png");
			menuBackground = Image.createImage("/res/menu/splash.jpg");
		} 
		catch (Exception e) { e.printStackTrace(); }
		
		state = 0;
	}

	public final void loadMenu() 
	{
		if (menuBackground == null)
		{
			try 
			{
				menuBackground = Image.createImage("/res/menu/menubg.jpg");
				gameLogo	=	Image.createImage("/res/menu/gamelogo.png");
				optionTopImage	=	Image.createImage("/res/menu/optiontop.png");
				
			} 
			catch (Exception e) { e.printStackTrace(); }	
		}
		
		// The buttons are built once. The option switches sit at fixed spots, and home sits 42 by
		// 33 pixels in from the bottom-right corner.
		if (continueButton == null) 
		{
			continueButton	=	new Button(0, 0, "/res/menu/continue1.png", "/res/menu/continue0.png");
			playButton	=		new Button(0, 0, "/res/menu/play1.png", "/res/menu/play0.png");
			optionButton	=	new Button(0, 0, "/res/menu/option1.png", "/res/menu/option0.png");
			helpButton	=		new Button(0, 0, "/res/menu/help1.png", "/res/menu/help0.png");
			aboutButton	= 		new Button(0, 0, "/res/menu/about1.png", "/res/menu/about0.png");
			exitButton =			new Button(0, 0, "/res/menu/exit1.png", "/res/menu/exit0.png");
			
			soundOnButton	=		new Button(68, 120, "/res/menu/soundon1.png", "/res/menu/soundon0.png");
			soundOffButton	=		new Button(68, 120, "/res/menu/soundoff1.png", "/res/menu/soundoff0.png");

			vibrateOnButton	=		new Button(55, 170, "/res/menu/vibrateon1.png", "/res/menu/vibrateon0.png");
			vibrateOffButton	=		new Button(55, 170, "/res/menu/vibrateoff1.png", "/res/menu/vibrateoff0.png");

			homeButton	=		new Button(screenWidth - 42, screenHeight - 33, "/res/menu/homeIcon.png", "/res/menu/homeIcon2.png");
		}

		if(inGame)	
		{	
			// Each item is centred on x 140, so a 100-pixel-wide button goes to x 90. In a game
			// the six items start at y 23, 48 apart. Otherwise continue is left out and five items
			// start at y 33, 53 apart.
			continueButton.setPosition(140 - (continueButton.width >> 1), 23);
			playButton.setPosition(140 - (playButton.width >> 1), (continueButton.y + 48));
			optionButton.setPosition(140 - (optionButton.width >> 1), (playButton.y + 48));
			helpButton.setPosition(140 - (helpButton.width >> 1), (optionButton.y + 48));
			aboutButton.setPosition(140 - (aboutButton.width >> 1), (helpButton.y + 48));
			exitButton.setPosition(140 - (exitButton.width >> 1), (aboutButton.y + 48));
		}
		else
		{
			playButton.setPosition(140 - (playButton.width >> 1), 33);
			optionButton.setPosition(140 - (optionButton.width >> 1), (playButton.y + 53));
			helpButton.setPosition(140 - (helpButton.width >> 1), (optionButton.y + 53));
			aboutButton.setPosition(140 - (aboutButton.width >> 1), (helpButton.y + 53));
			exitButton.setPosition(140 - (exitButton.width >> 1), (aboutButton.y + 53));
		}
		state = 1;
	}

	/**
	 * Lets go of the menu's images while a game runs. loadMenu loads them again on the way back.
	 */
	public final void clearMenu()
	{
		menuBackground = null;
		gameLogo = null;
		optionTopImage = null;
	}

	/**
	 * Draws by state what the splash and the menu screens have loaded. The item that the keys
	 * select, and the option under optionCursor, are drawn pressed.
	 */
	public final void paint(Graphics g)
	{
		// Every state paints the background first. Splash and menu return early, so only the other
		// states reach the home button.
		g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		switch(state)
		{
			case 0:
				g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				return;

			case 1:
				g.drawImage(gameLogo, 5, screenHeight >> 1, Graphics.LEFT | Graphics.VCENTER);
				// Continue shows only in a game, as it is placed and tested only then.
				Button[] items = { continueButton, playButton, optionButton, helpButton, aboutButton, exitButton };
				for(int i = inGame ? 0 : 1; i < items.length; i++)
				{
					paintButton(items[i], g, i == selectedItem);
				}
				return;

			case 3:
				g.drawImage(optionTopImage, screenWidth >> 1, 40, Graphics.TOP | Graphics.HCENTER);
				paintButton(soundOn ? soundOnButton : soundOffButton, g, optionCursor == 0);
				paintButton(vibrateOn ? vibrateOnButton : vibrateOffButton, g, optionCursor == 1);
				break;

			case 4:
				g.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setFont(textFont);
				g.setColor(0x000000);
				FontSet.drawWrappedText(helpPanel.label, g, helpPanel.labelX, helpPanel.labelY, helpPanel.width, screenWidth);
				break;

			case 5:
				g.drawImage(aboutImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				break;
		}
		homeButton.paint(g);
	}

	private static void paintButton(Button button, Graphics g, boolean selected)
	{
		// For the selected button, the pressed look is painted over the normal one.
		button.paint(g);
		if(selected)
			button.paintSelected(g);
	}

	public final void changeState(int newState) {
		switch (newState) 
		{
			case 0:
				loadSplash();
				break;
			
			case 1:
				loadMenu();
				break;
			
			case 4:
				// The help image and panel are made once. The image chosen depends on whether the
				// canvas reports pointer events. The panel's label is drawn at its top-left corner
				// and wrapped to its width in paint.
				if (helpPanel == null)
				{
					try 
					{
						if(game.hasPointerEvents())
							helpImage	=	Image.createImage("/res/menu/helpText.png");
						else
							helpImage	=	Image.createImage("/res/menu/helpText2.png");
					} 
					catch (Exception e) 
					{
					}
						
					helpPanel = new Button(screenWidth - 250, 44, 184, 280, -1, -1);
					helpPanel.labelX = helpPanel.x;
					helpPanel.labelY = helpPanel.y;
					helpPanel.label = "Hoopla is traditional fair ground game. "
											+ "Now enjoy the same fun in an urban setting.\n\n "
											+ "Drop the tyres on top of each other to score maximum points.\n "
											+ "You loose your tyre if it falls out of the pile.\n"
											+ "Loosing four tyres will cost you the game.\n"
											+ "As the game progresses the tyre will swing faster.\n\n" 
											+ "CONTROLS:\nTap/Touch on screen to drop the tyre.";
				}
				break;
			
			case 5:
				try 
				{
					aboutImage	=	Image.createImage("/res/menu/aboutLogo.png");
				} 
				catch (Exception e) { e.printStackTrace(); }
				
				break;

				
			case 7:
				// Starting a game sets inGame, which adds continue to the menu, and puts the
				// canvas in its game state before resetting it.
				inGame	=	true;
				game.setState(NinjaGameCanvas.MAIN_GAME_STATE);
				game.resetGame();
				break;
			
		}
		// This runs after loading in every case, including 7.
		state = newState;			
	}
	
	
	/**
	 * Presses the buttons that the current state tests on release, so that a release inside the
	 * pressed button acts.
	 */
	protected final void onPointer(int x, int y)
	{
		switch(state)
		{
			// press marks a button only when the point is inside it. Continue is pressed only in a
			// game, matching where it is drawn.
			case 1:
				exitButton.press(x, y);
				if(inGame)
					continueButton.press(x, y);
				playButton.press(x, y);
				optionButton.press(x, y);
				helpButton.press(x, y);
				aboutButton.press(x, y);
				break;

			case 3:
				(soundOn ? soundOnButton : soundOffButton).press(x, y);
				(vibrateOn ? vibrateOnButton : vibrateOffButton).press(x, y);
				homeButton.press(x, y);
				break;

			case 4:
				helpPanel.press(x, y);
				homeButton.press(x, y);
				break;

			case 2:
			case 5:
				homeButton.press(x, y);
				break;
		}
	}

	protected final void onPointerReleased(int x, int y) 
	{
		switch(state)
		{
			case 0:
				break;
	
			case 1:
			//Game menu
				boolean isEventHandled	=	false;	
				// Exit is tested first and quits the midlet at once, without going through
				// activateSelection.
				if(isEventHandled	=	exitButton.release(x, y))
				{
					selectedItem	= 6;
					game.midlet.exit();
					return;
				}	
				if(inGame)
					isEventHandled	=	continueButton.release(x, y);
				if(isEventHandled)
				{
					selectedItem	=	0;
					activateSelection();
				}
				if(!isEventHandled)
				{	
					if(isEventHandled	=	playButton.release(x, y))
					{	
						selectedItem	=	1;
						activateSelection();
						break;
					}
					if(isEventHandled	=	optionButton.release(x, y))
					{
						selectedItem	= 2;
						activateSelection();
						break;
					}
					if(isEventHandled	=	helpButton.release(x, y))
					{
						selectedItem	= 3;
						activateSelection();
						break;
					}				
					if(isEventHandled	=	aboutButton.release(x, y))
					{
						selectedItem	= 4;
						activateSelection();
						break;
					}
				}
					break;
	
			case 2:
				if(homeButton.release(x, y))
				{
					state = 1;
				}
				break;
	
			case 3:
			//Options
				isEventHandled	=	false;
				// Only the switch that is shown is released, and a release inside it flips the
				// flag in memory.
				if(soundOn)
				{
					if(isEventHandled	=	soundOnButton.release(x, y))
					{
						soundOn	=	false;
					}
				}
				else
				{
					if(isEventHandled	=	soundOffButton.release(x, y))
					{
						soundOn	=	true;
					}							
				}
				if(vibrateOn)
				{
					if(isEventHandled	=	vibrateOnButton.release(x, y))
					{
						vibrateOn	=	false;
					}
				}					
				else
				{
					if(isEventHandled	=	vibrateOffButton.release(x, y))
					{
						vibrateOn	=	true;
					}
				}							
				if(!isEventHandled)
					if(isEventHandled	=	homeButton.release(x, y))
					{
						// Leaving options through home writes both flags to record 1, or adds the
						// record when the store is empty, and then returns to the menu. A failed
						// write is printed and the menu is still shown.
						try
						{
							settingsStore	=	RecordStore.openRecordStore("Settings",true);
								ByteArrayOutputStream	baos =	new ByteArrayOutputStream(60);
								DataOutputStream dos	=	new DataOutputStream(baos);
								dos.writeBoolean(soundOn);
								dos.writeBoolean(vibrateOn);						
								dos.flush();
								dos.close();							
								byte[] record = baos.toByteArray();
								if(settingsStore.getNumRecords() > 0)
								{
									settingsStore.setRecord(1,record,0,record.length);
								}
								else
								{
									settingsStore.addRecord(record,0,record.length);
								}
								settingsStore.closeRecordStore();				
							}			
							catch(Exception e)
							{
								e.printStackTrace();
							}
						state = 1;
					}						
				break;
	
			case 4:
			//Help
				if(homeButton.release(x, y))
				{
					state = 1;
					break;
				}
				// A release that misses home still clears the panel's pressed state.
				helpPanel.release(x, y);
				break;
	
			case 5:
			//About
				if(homeButton.release(x, y))
				{
					state = 1;
				}
				break;
		}
	}
	
	private void activateSelection()
	{
		// Maps selectedItem to its action: 0 continues, 1 and 6 start a game, 2 to 4 open options,
		// help and about, and 5 exits.
		switch(selectedItem)
		{
			case 0:
				game.enterContinueState();
				break;
			
			case 1:
				changeState(7);
				break;

			case 2:
				changeState(3);
				break;

			case 3:
				changeState(4);
				break;
			
			case 4:
				changeState(5);
				break;
			
			case 5:
				game.midlet.exit();
				break;
				
			case 6:
				changeState(7);
				break;
		}
		
	}

	public final void onKey(int keyCode) 
	{
    	// The left soft key and star only clear the canvas key code. Right soft and pound return
    	// to the menu from states 2 to 5.
    	if(keyCode == game.keyLeftSoft || keyCode == NinjaGameCanvas.KEY_STAR) 
		{
    		game.keyCode = 0;
    	}
    	else
    	if(keyCode == game.keyRightSoft || keyCode == NinjaGameCanvas.KEY_POUND) 
		{
    		switch(state)
    		{
    			case 2:
    			case 3:
    			case 4:
    			case 5:
    				state = 1;
    				break;
    		}
    	}
    	else
    	if(keyCode == NinjaGameCanvas.KEY_NUM2)
    	{
    		switch(state)
    		{
    			case 1:
					if(inGame)
					{
						// Moves up with wrap-around. In a game, (selectedItem + 5) % 6 takes 0 to
						// 5. Outside a game the range is 1 to 5, so 1 drops to 0 and is then set
						// to 5.
						selectedItem = (selectedItem + 5) % 6;
					}
					else
					{
						selectedItem--;
						if (selectedItem == 0) selectedItem = 5;
						else if (selectedItem == 6) selectedItem = 5;
					}
    				break;
                
                case 3:
					// There are only two options, so up and down both flip the cursor.
					if(optionCursor == 0) optionCursor	=	1;
					else optionCursor	=	0;
                    break;
    				
    			case 4:
    				// In help, up and down move volume within 0 to 16.
    				if(volume < 16) volume++;
    				break;
    		}
    		game.keyCode = 0;
    	}
    	else
    	if(keyCode == NinjaGameCanvas.KEY_NUM8)
    	{
    		switch(state)
    		{
    			case 1:
					if(inGame)
					{
						// Down wraps the other way: in a game 5 goes to 0, and outside one 6
						// becomes 1.
						selectedItem = (selectedItem + 1) % 6;
					}

					else
					{
						selectedItem++;
						if (selectedItem == 6) selectedItem = 1;
					}
    				break;
                    
                case 3:
					if(optionCursor == 0) optionCursor	=	1;
					else optionCursor	=	0;
                    break;
    				
    			case 4:
    				if(volume > 0) volume--;
    				break;
    		}
    	}
    	else
    	if(keyCode == NinjaGameCanvas.KEY_NUM5)
    	{
    		switch(state)
    		{
                case 1:
                	activateSelection();
                    break;

                case 3:
					// Key toggles change only these fields; they are written to the store only
					// when options are left through the home button.
					if(optionCursor == 0) soundOn	=	!soundOn;
					else vibrateOn	=	!vibrateOn;
                    break;    		
                    
    		}
    	}

		// Every key clears the canvas key code once it has been handled.
		game.keyCode = 0;
	
	}
}
