/*
 * Simulates and draws the player's ship. update reads Engine key states to apply thrust, steering,
 * gravity and drag, then moves the ship, scrolls the level, and turns lava and tile collisions
 * into pickups or death. draw shows the ship in its pose with flame sprites, or the explosion once
 * dead. loadSprites must run before draw or update, and spawn before each life.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ship {

	private byte pose;

	private AnimatedSprite shipSprite;
	private AnimatedSprite[] fireSprites;

	/**
	 * Flame placements per pose, one table per flame slot. Each entry holds a sprite index and the
	 * x and y offsets from the ship's screen position, and null means no flame in that slot for
	 * that pose.
	 */
	private byte[][] firePatternA = {
		null,
		null,
		null,
		{3, -11, 7},
		{4, -10, 6}
	};
	private byte[][] firePatternB = {
		{1, 4, 8},
		{1, 2, 8},
		{0, 0, 8},
		{3, -3, 8},
		{3, -5, 8}
	};
	private byte[][] firePatternC = {
		{2, 10, 6},
		{1, 8, 7},
		null,
		null,
		null
	};

	private AnimatedSprite explosionSprite;

	public int x, y;
	public int vx, vy;
	public Hitbox hitbox;
	public boolean firing;
	public boolean reachedGoal;
	public short fuel;
	public int score;
	public int lives;
	public boolean dead;
	public int nextBonusScore;
	private Level level;
	private int stepCounter;

	public Ship(Level level) {
		this.level = level;
		hitbox = new Hitbox((byte) -9, (byte) -5, (byte) 7, (byte) 4);
	}

	public final void loadSprites() {
		try {
			shipSprite = new AnimatedSprite(Image.createImage("/nave1_t.png"), 11, 9, 5, 0, 0);

			fireSprites = new AnimatedSprite[5];
			fireSprites[0] = new AnimatedSprite(Image.createImage("/fuego1_t.png"), 3, 0, 3, 0, 1);
			fireSprites[1] = new AnimatedSprite(Image.createImage("/fuego2_t.png"), 1, 1, 3, 0, 1);
			fireSprites[2] = new AnimatedSprite(Image.createImage("/fuego3_t.png"), 1, 1, 3, 0, 1);
			fireSprites[3] = new AnimatedSprite(Image.createImage("/fuego4_t.png"), 3, 1, 3, 0, 1);
			fireSprites[4] = new AnimatedSprite(Image.createImage("/fuego5_t.png"), 7, 1, 3, 0, 1);

			explosionSprite = new AnimatedSprite(Image.createImage("/explosion_t.png"), 12, 11, 4, -1, 2);
		}
		catch (IOException e) {
		}
	}

	public final void releaseSprites() {
		for (int i = fireSprites.length - 1; i >= 0; i--) {
			fireSprites[i].release();
			fireSprites[i] = null;
		}
		shipSprite.release();
		explosionSprite.release();
		shipSprite = null;
		fireSprites = null;
		explosionSprite = null;
	}

	public final void initGame() {
		lives = 3;
		score = 0;
		nextBonusScore = 5000;
	}

	public final void spawn() {
		x = level.startX;
		y = level.startY;
		vx = vy = 0;
		dead = firing = reachedGoal = false;
		fuel = 128;
		pose = 2;
		level.scrollTo(x, y, false);
		// Restarts the five-step cycle, so gravity and drag first apply on the fifth update after
		// spawning.
		stepCounter = 5;
	}

	private void die() {
		// Only the first hit in a life costs a life and restarts the explosion from frame 0.
		if (!dead) {
			lives--;
			explosionSprite.setFrame(0);
			dead = true;
		}
	}

	public final void draw(Graphics g) {
		int sx, sy;
		sx = level.screenX(x);
		sy = level.screenY(y);

		if (!dead) {
			// Flames are drawn before the ship so the hull covers them, and each one advances its
			// frame only when drawn.
			if (firing) {
				byte fireA[];
				if ((fireA = firePatternA[pose]) != null) {
					fireSprites[fireA[0]].draw(sx + fireA[1], sy + fireA[2], g);
					fireSprites[fireA[0]].nextFrame();
				}
				byte fireB[];
				if ((fireB = firePatternB[pose]) != null) {
					fireSprites[fireB[0]].draw(sx + fireB[1], sy + fireB[2], g);
					fireSprites[fireB[0]].nextFrame();
				}
				byte fireC[];
				if ((fireC = firePatternC[pose]) != null) {
					fireSprites[fireC[0]].draw(sx + fireC[1], sy + fireC[2], g);
					fireSprites[fireC[0]].nextFrame();
				}
			}

			shipSprite.setFrame(pose);
			shipSprite.draw(sx, sy, g);
		} else {
			explosionSprite.draw(sx, sy, g);
			explosionSprite.nextFrame();
		}
	}

	public final void update() {
		int i;
		if (dead) {
			return;
		}

		// gravity and drag act only once every 5 steps
		stepCounter--;

		// Thrust lowers vy by one per update down to -3 and spends one fuel. With no thrust,
		// gravity adds one to vy every fifth update, up to 7.
		if (fuel > 0 && (Engine.instance.keyStates & 0x111) != 0) {
			if (vy > -3) {
				vy--;
			}
			if (fuel > 0) {
				fuel--;
			}
			firing = true;
		} else {
			if (stepCounter == 0 && vy < 7) {
				vy++;
			}
			firing = false;
		}
		// Steering changes vx by one per update within -2..2 and tilts the pose one step toward 0
		// or the last frame. With no steering key held, the pose moves one step back toward pose
		// 2, the one set by spawn.
		if ((Engine.instance.keyStates & 0x404) != 0) {
			if (vx > -2) {
				vx--;
			}
			if (pose > 0) {
				pose--;
			}
		} else {
			if (stepCounter == 0 && vx < 0) {
				vx++;
			}
			if (pose < 2) {
				pose++;
			}
		}
		if ((Engine.instance.keyStates & 0x808) != 0) {
			if (vx < 2) {
				vx++;
			}
			if (pose < shipSprite.frameCount - 1) {
				pose++;
			}
		} else {
			if (stepCounter == 0 && vx > 0) {
				vx--;
			}
			if (pose > 2) {
				pose--;
			}
		}

		if (stepCounter == 0) {
			stepCounter = 5;
		}

		x += vx;
		y += vy;
		level.scrollTo(x, y, false);

		// Touching lava ends the update before any tile check.
		if (y + hitbox.bottom > level.lavaY) {
			die();
			return;
		}

		// A result of -2 always kills and -1 leaves the ship unharmed. Any other value is the
		// index of the touched tile in tileMap.
		if ((i = level.findCollision((short) x, (short) y, hitbox)) != -2) {
			if (i != -1) {
				switch (level.tileMap[i]) {
					// These tile values are passed through harmlessly, and every collected pickup
					// is replaced by 3.
					case 3:
					case 51:
					case 57:
					{
						break;
					}

					case 52: // fuel
					{
						fuel += 50;
						if (fuel > 128) {
							fuel = 128;
						}
						level.tileMap[i] = 3;
						break;
					}

					case 53: // money
					{
						score += 25;
						// Every 5000 points adds a life, with no cap, unlike the extra-life tile,
						// which stops at 9.
						if (score >= nextBonusScore) {
							lives++;
							nextBonusScore += 5000;
						}
						level.tileMap[i] = 3;
						level.coinsCollected++;
						break;
					}

					case 54: // extra life
					{
						if (lives < 9) {
							lives++;
						}
						level.tileMap[i] = 3;
						break;
					}

					default: {
						die();
						break;
					}
				}
			}
		} else {
			die();
		}
		// Any position with y below 12 counts as reaching the goal.
		if (y < 12) {
			reachedGoal = true;
		}
	}
}
