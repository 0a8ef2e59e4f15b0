package unnamed;

import javax.microedition.lcdui.Graphics;

//An empty templated screen.
public abstract class Screen
{
	//true if the screen is active.
	public boolean active = false;

	//Perform screen logic.
	public abstract boolean step();
	
	/**
	 * Does nothing by default. GameScreen uses it to pick the menu option.
	 */
	public void reset(){}

	//Initializes the screen.
	public void activate() { this.active = true; }

	//De-initializes the screen.
	public void deactivate() { this.active = false; }

	//Sets the visibility state of the screen when it is active.
	public void onVisibility( boolean visible ) {}

	//A key was pressed.
	public void onKey( final int key ) {}
	
	//Render the screen.
	public abstract void render( final Graphics g );
	
	//Update the screen.
	public abstract void update();
}
