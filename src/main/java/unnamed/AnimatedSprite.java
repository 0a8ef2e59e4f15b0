/*
 * Plays an animation stored as a vertical strip of equal frames in one image. Each frame is drawn
 * through a clip so only the current frame shows, and drawX and drawY shift the drawing so the
 * given point is the sprite's anchor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {

	public short width, height;
	public byte frameCount, frame, restartFrame;

	private Image image;
	private short frameOffset;
	private short frameDelay;
	private byte tick;
	public short drawX, drawY;

	public AnimatedSprite(Image img, int dx, int dy, int n, int frameToStart, int frameDelay) {
		image = img;
		width = (short) image.getWidth();
		height = (short) (image.getHeight() / n);
		frameCount = (byte) n;
		this.frameDelay = (short) frameDelay;
		tick = 0;
		setFrame(0);
		restartFrame = (byte) frameToStart;

		this.drawX = (short) dx;
		this.drawY = (short) dy;
	}

	public final void nextFrame() {
		// The post-increment makes the frame advance once every frameDelay+1 calls, so a delay of
		// 1 changes frame every second call. With restartFrame -1 the frame stops at frameCount
		// and draw shows nothing.
		if (tick++ == frameDelay) {
			if (frame < frameCount) {
				frame++;
			}
			if (frame >= frameCount && restartFrame != -1) {
				frame = restartFrame;
			}
			frameOffset = (short) (height * frame);
			tick = 0;
		}
	}

	public final void setFrame(int f) {
		frame = (byte) f;
		frameOffset = (short) (height * frame);
	}

	public final void draw(int x, int y, Graphics g) {

		if (frame >= frameCount) {
			return;
		}

		int lastClipX = g.getClipX();
		int lastClipY = g.getClipY();
		int lastClipW = g.getClipWidth();
		int lastClipH = g.getClipHeight();
		g.clipRect(x - drawX, y - drawY, width, height);
		g.drawImage(image, x - drawX, y - drawY - frameOffset, 0);
		g.setClip(lastClipX, lastClipY, lastClipW, lastClipH);
	}

	public final void release() {
		image = null;
	}
}
