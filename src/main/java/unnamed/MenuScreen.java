package unnamed;

import escape.Escape;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The phases run in order 3 (first logo), 0 (splash), 2 (falling pieces), then 1 (main menu).
 */
public final class MenuScreen extends Screen
{
	private byte phase = 3;
	/**
	 * Frames the first logo stays up. Because of the post-decrement, 45 shows it for 46 updates.
	 */
	private short counter = 45;
	
	public Image logo;
	
	/**
	 * Options 0 to 6 index menuItems, 7 and 8 are the sound on and off labels, and 9 is the start
	 * level picker.
	 */
	public byte selection = 0;
	public String[] menuItems;
	public byte bounceOffset = 2;
	public byte bounceStep = 1;
	
	public boolean soundOn = true;
	
	public Object saveData;
	
	public Image bodyImage;

	//Frames to wait once the pieces have settled.
	public int restFrames;
	public Image pieceImage;
	
	//Position of the pieces.
	public int offsetA;
	public int speedA;
	public int offsetB;
	public int speedB;

	public final boolean step()
	{
		//No keys are pressed.
		Engine.instance.keyStates = 0;
		
		return true;
	}
	
	public final void reset()
	{
		
	}
	
	public final void activate()
	{
		super.activate();
		
		System.gc();
		
		//Load logo.
		logo = Engine.loadImage( phase == 3 ? "/operador" : "/title" );
		
		//Create a font.
		Escape.font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
		
		//Load menu texts.
		menuItems = Escape.loadLines( "/menu.txt", null, 0 );
		
		//Load save data.
		saveData = Engine.readSaveData();
	}
	
	public final void deactivate()
	{
		super.deactivate();
		
		//Free logo.
		logo = null;
		
		//Free menu texts.
		for( int i = menuItems.length - 1; i >= 0; --i )
			menuItems[ i ] = null;
		
		menuItems = null;
		saveData = null;
	}
	
	public final void onVisibility( final boolean visible )
	{
		//Pause while the screen is hidden.
		Engine.instance.paused = !visible;
	}
	
	public final void onKey( int key )
	{
		//Do not process keys on the splash screen, only on the main menu.
		if( phase != 1 ) return;
		
		if( key == Engine.instance.keyCodes[10] )
		{
			// In the level picker, left and right cycle the start level from 1 to maxLevel, wrapping
			// at both ends.
			if( selection == 9 )
			{
				if( Escape.game.startLevel > 1 )
					--Escape.game.startLevel;
				else Escape.game.startLevel = Escape.game.maxLevel;
				
				return;
			}
			
			//Move up a selection.
			if (--selection < 0) selection = 6;
			
			//Skip continue option.
			if (selection == 1 && !Escape.game.selectPressed) --selection;
			
			//Skip sound option.
			if (selection == 3 && saveData == null) --selection;
		}
		else if( key == Engine.instance.keyCodes[ 11 ] )
		{
			if( selection == 9 )
			{
				if( Escape.game.startLevel < Escape.game.maxLevel )
					++Escape.game.startLevel;
				else Escape.game.startLevel = 1;
				
				return;
			}
			
			//Move down a selection.
			if (++selection > 6) selection = 0;
			
			//Skip continue option.
			if (selection == 1 && !Escape.game.selectPressed)++selection;
			
			//Skip sound option.
			if (selection == 3 && saveData == null) ++selection;
		}
		else if( selection == 9 && key == Engine.instance.keyCodes[14] )
			selection = 0;
		else if( ( Engine.instance.keyStates & 0x3010 ) != 0 )
		{
			switch( selection )
			{
				case 1: //Continue game.
					Engine.instance.setScreen(Escape.game);
					break;
				
				case 0: //Start game.
					// Start opens the level picker rather than starting at once.
					selection = 9;
					break;
				
				case 9:
					//Clear the select flag.
					Escape.game.selectPressed = false;
					
					//Show the help screen first when starting from level 1.
					if( Escape.game.startLevel == 1 )
					{
						Escape.help.type = 3;
						Engine.instance.setScreen( Escape.help );
					}
					else Engine.instance.setScreen( Escape.game ); //Start up the game.
					break;
				
				case 3: //Toggle sound.
					soundOn = !soundOn;
					break;
				
				case 5:
					Escape.help.type = 4;
					Engine.instance.setScreen( Escape.help );
					break;
					
				case 4:
					Escape.help.type = 0;
					Engine.instance.setScreen(Escape.help);
					break;
				
				case 2:
					Escape.help.type = 1;
					Engine.instance.setScreen(Escape.help);
					break;
							
				case 6:
					// Settings are written before setPaused is called.
					Escape.game.saveSettings();
					Engine.instance.setPaused(true);
			}
		}
	}
	
	//Draw an image centered on the screen.
	private static void drawCentered(Image image, Graphics graphics)
	{
		graphics.drawImage(image, Engine.instance.getWidth() - image.getWidth() >> 1, Engine.instance.getHeight() - image.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void render(Graphics graphics)
	{
		String option;
		int width, x, leftX, rightX;
		short h;
		
		switch( phase )
		{
			case 3:
			case 0: //Say hi, presentation slide.
				//Clear the screen.
				graphics.setColor(0x00FFFFFF);
				graphics.fillRect(0, 0, Engine.instance.getWidth(), Engine.instance.getHeight());
				
				//Draw the logo.
				if (logo != null) drawCentered(logo, graphics);
				
				break;
				
			case 2:
				drawPieces( graphics );
				return;
				
			case 1: //Main menu.
				// The option line sits 2 pixels above the bottom edge.
				h = ((short)(Engine.instance.getHeight() - Escape.font.getHeight() - 2));
				
				//Clear the screen.
				graphics.setColor(0x00000000);
				graphics.fillRect(0, 0, Engine.instance.getWidth(), Engine.instance.getHeight ());
				
				//Draw the logo.
				if (logo != null) graphics.drawImage(logo, Engine.instance.getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
				
				//Ready the menu text.
				option = menuItems[selection];

				//Add current status to the line.
				switch( selection )
				{
					case 3:
						option += " " + ( soundOn ? menuItems[ 7 ] : menuItems[ 8 ] );
						break;
						
					case 9:
						option += " " + Escape.game.startLevel;
						break;
				}
				
				//Calculate the line width.
				width = Escape.font.stringWidth(option);
				
				//Calculate where the drawing position.
				x = ((Engine.instance.getWidth() - width) >> 1);
				// The arrows sit 5 pixels out from the text and move with bounceOffset, in
				// opposite directions.
				leftX = x - ( Escape.font.charWidth( '<' ) + 5 ) - bounceOffset;
				rightX = x + width + 5 + bounceOffset;
				
				//Draw menu text.
				graphics.setFont(Escape.font);
				graphics.setColor(0x00FFFF00);
				
				graphics.drawString("<", leftX, h, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(">", rightX, h, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0x000000FF);
				graphics.drawString(option, x, h, Graphics.TOP | Graphics.LEFT);
				
				break;
		}
	}
	
	public final void update()
	{
		switch( phase )
		{
			case 0: //Presentation slide.
				//Load logo image.
				if( logo == null )
				{
					logo = Engine.loadImage( "/splash" );
					
					// Without a splash image, the phase ends on the first update.
					if( logo == null ) counter = 0;
					else counter = 20;
				}
				
				if (counter-- == 0)
				{
					logo = null;
					initPieces();
					phase = 2;
				}
				break;
				
			case 2:
				if( animatePieces() )
				{
					logo = null;
					releasePieces();
					phase = 1;
					
					break;
				}

				break;
				
			case 1: //Main menu.
				if( logo == null )
					logo = Engine.loadImage( "/title" );
				
				//Update option arrows position.
				if (bounceOffset == 2 || bounceOffset == -2) bounceStep = ((byte)-bounceStep);
				bounceOffset += bounceStep;
				
				break;
				
			case 3: //First logo.
				if( logo == null ) counter = 0;
				
				if( counter-- == 0 )
				{
					logo = null;
					phase = 0;
				}
				break;
		}
	}
	
	private void initPieces()
	{
		try
		{
			this.bodyImage  = Image.createImage("/m.png");
			this.pieceImage = Image.createImage("/p.png");
		}
		catch (Exception e) {}
		
		this.offsetA = -100;
		this.speedA = 0;
		this.offsetB = -150;
		this.speedB = 0;
		// Frames in two seconds, for example 40 at 50 ms per frame.
		this.restFrames = ((int)(2L * (1000L / Engine.instance.frameMillis)));
	}

	private void releasePieces()
	{
		this.pieceImage = null;
		this.bodyImage = null;
	}

	/**
	 * Each piece speeds up by 1 per frame, capped at 9, and bounces at 8 keeping three quarters of
	 * its speed. Integer division brings it to rest: 9 rebounds as -6, and 1 becomes 0. Returns
	 * true once both have rested for restFrames frames, or on any key.
	 */
	private boolean animatePieces()
	{
		if (++this.speedA > 9) this.speedA = 9;

		if ((this.offsetA += this.speedA) > 8)
		{
			this.offsetA = 8;
			this.speedA = (-this.speedA * 3 / 4);
		}

		if (++this.speedB > 9) this.speedB = 9;

		if ((this.offsetB += this.speedB) > 8)
		{
			this.offsetB = 8;
			this.speedB = (-this.speedB * 3 / 4);
		}

		if ((this.offsetA == 8) && (this.speedA == 0) && (this.offsetB == 8) && (this.speedB == 0)) this.restFrames -= 1;

		if ((this.restFrames == 0) || (Engine.instance.keyStates != 0)) return true;

		return false;
	}

	private void drawPieces(Graphics g)
	{
		int w = Engine.instance.getWidth();
		int h = Engine.instance.getHeight();
		// The subtraction binds before the shift, so this centres the image.
		int x = w - this.bodyImage.getWidth() >> 1;
		int y = h - this.bodyImage.getHeight() >> 1;

		//Draw background.
		g.setColor(0x00FF6600);
		g.fillRect(0, 0, w, h);

		//Draw body.
		g.drawImage(this.bodyImage, x, y, Graphics.TOP | Graphics.LEFT);

		//Draw pieces.
		g.drawImage(this.pieceImage, x + 73, y + this.offsetA, Graphics.TOP | Graphics.LEFT);
		g.drawImage(this.pieceImage, x + 97, y + this.offsetB, Graphics.TOP | Graphics.LEFT);
	}
}
