/*
 * Player ship: it reads key bits each frame to steer, applies gravity and drag, burns fuel, and
 * resolves map collisions into pickups or death. init resets lives and score for a new game, and
 * start places the ship at the map start for each attempt. frameShip runs from 0 to 4 with 2 as
 * level; it selects both the ship frame and which flames paint draws.
 */
package escape;

import com.movilenio.game.Kernel;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Ship {
	private byte frameShip;
	private Sprite sprShip;
	private Sprite sprFire[];
	/**
	 * Indexed by frameShip, each entry is {flame sprite, x offset, y offset}. null means that side
	 * shows no flame for that tilt.
	 */
	private byte[][]
		fireLxy={null, null, null, {3,-11,9}, {4,-10,6}},
		fireCxy={{1,5,11}, {1,3,12}, {0,0,11}, {3,-3,12}, {3,-5,11}},// 9-5=4, 12-11=1
		fireRxy={{2,10,6}, {1,11,10}, null, null, null};// 10-6=4, 11-10=1
	private Sprite sprExplo;
	public int x, y, dx, dy;
	BBox bbox;

	public boolean bUp, exit;

	public static final short MAX_FUEL=128;
	public short fuel;
	public int score, lives;
	public boolean isDead;
	public int nextLife;

	private TileMap map;

	/**
	 * Top horizontal speed and top upward speed.
	 */
	private final int VH=3, VV=4;
	
	/**
	 * Gravity and drag act only when this reaches 0, then it resets to 5. So falling speed grows
	 * by 1 every 5 frames, up to 10.
	 */
	private int cnt;
	
	public Ship(TileMap map) {
		this.map = map;
		bbox = new BBox((byte)-11, (byte)-8, (byte)9, (byte)5);
	}

	public void loadResources() {
		try {
			sprShip = new Sprite(Image.createImage("/nave1_t.png"), 16, 13, 5, 0, 0);
			sprFire = new Sprite[5];
			sprFire[0] = new Sprite(Image.createImage("/fuego1_t.png"), 4, 0, 3, 0, 1);
			sprFire[1] = new Sprite(Image.createImage("/fuego2_t.png"), 2, 2, 3, 0, 1);
			sprFire[2] = new Sprite(Image.createImage("/fuego3_t.png"), 1, 1, 3, 0, 1);
			sprFire[3] = new Sprite(Image.createImage("/fuego4_t.png"), 6, 2, 3, 0, 1);
			sprFire[4] = new Sprite(Image.createImage("/fuego5_t.png"), 9, 1, 3, 0, 1);
			// Loop frame -1: the explosion plays once and then draws nothing.
			sprExplo = new Sprite(Image.createImage("/explosion_t.png"), 16, 16, 4, -1, 2);
		} catch(IOException e) {
		}
	}

	public void freeResources() {
		for(int i=sprFire.length-1; i>=0; i--) {
			sprFire[i].unload();
			sprFire[i] = null;
		}
		sprShip.unload();
		sprExplo.unload();
		sprShip = null;
		sprFire = null;
		sprExplo = null;
	}

	public void init() {
		lives = 3;
		score = 0;
		nextLife = 5000;
	}

	public void done() {
	}
	
	public void start() {
		x = map.startX;
		y = map.startY;
		dy = dx = 0;
		isDead = false;
		bUp = false;
		exit = false;
		fuel = MAX_FUEL;
		frameShip = 2;
		map.setViewPoint(x, y, false);
		cnt=5;
	}

	/**
	 * The isDead guard takes one life per death and restarts the explosion only once.
	 */
	public void destroy() {
		if(!isDead) {
			lives--;
			sprExplo.setCurrentFrame(0);
			isDead = true;
		}
	}

	public void paint(Graphics g) {
		int scrX=map.scrX(x), scrY=map.scrY(y);
		byte[]fxy;
		if(!isDead) {
			if(bUp) {
				if((fxy=fireLxy[frameShip]) != null) {
					sprFire[fxy[0]].draw(scrX+fxy[1], scrY+fxy[2], g);
					sprFire[fxy[0]].nextFrame();
				}
				if((fxy=fireCxy[frameShip]) != null) {
					sprFire[fxy[0]].draw(scrX+fxy[1], scrY+fxy[2], g);
					sprFire[fxy[0]].nextFrame();
				}
				if((fxy=fireRxy[frameShip]) != null) {
					sprFire[fxy[0]].draw(scrX+fxy[1], scrY+fxy[2], g);
					sprFire[fxy[0]].nextFrame();
				}
			}
			sprShip.setCurrentFrame(frameShip);
			sprShip.draw(scrX, scrY, g);
		} else {
			sprExplo.draw(scrX, scrY, g);
			sprExplo.nextFrame();
		}
	}

	public void doFrame() {
		int dir;

		if(isDead) return;
		
		cnt--;

		// Vertical
		if(fuel>0 && (Kernel.instance.keyStatus & 0x111) != 0) {
			if(dy > -VV) dy--;
			if(fuel>0) fuel--;
			bUp = true;
		} else {
			if(cnt==0 && dy < 10)
				dy++;
			bUp = false;
		}
		
		// Held keys change dx and tilt by one step per frame; when released, the tilt eases back
		// toward 2.
		if((Kernel.instance.keyStatus & 0x404) != 0) {
			if(dx > -VH) dx--;
			if(frameShip>0) frameShip--;
		} else {
			if(cnt==0 && dx<0) 
				dx++;
			if(frameShip<2) frameShip++;
		}
		
		if((Kernel.instance.keyStatus & 0x808) != 0) {
			if(dx < VH) dx++;
			if(frameShip<sprShip.numFrames-1) frameShip++;
		} else {
			if(cnt==0 && dx>0) dx--;
			if(frameShip>2) frameShip--;
		}

		if(cnt==0) cnt=5;

		x += dx;
		y += dy;
				
		// Compruebo si he muerto
		map.setViewPoint(x, y, false);

		// Lava is tested against the bottom of the bounding box before any tile check.
		if(y+bbox.y2 > map.lavaY) {
			destroy();
			return;
		}

		// -2 means a fatal hit and -1 means no hit. Any other value is a map index whose tile
		// decides the outcome.
		dir=map.checkHit((short)x, (short)y, bbox);
		if(dir==-2) {		
			destroy();
		} else if(dir != -1) {
			switch(map.map[dir]) {
				case TileMap.EMPTY:
				case TileMap.ARROW:
				case TileMap.FINISH:
					break;

				case TileMap.FUEL:
					fuel += 50;
					if(fuel > MAX_FUEL) fuel = MAX_FUEL;
					// Replacing the tile with EMPTY makes each pickup count only once.
					map.map[dir]=TileMap.EMPTY;
					break;

				case TileMap.GOLD:
					score += 25;
					// At 25 per gold piece, the first extra life needs 200 pieces.
					if(score>=nextLife) {
						lives++;
						nextLife+=5000;
					}
					map.map[dir]=TileMap.EMPTY;
					map.numGold++;
					break;
				case TileMap.LIFE:
					if(lives<9) lives++;
					map.map[dir]=TileMap.EMPTY;
					break;

				default:
					destroy();
					break;
			}
		}

		// Compruebo si he llegado a la salida
		if(y<16) exit = true;
	}
}
