/*
 * Holds a level as a grid of byte tile IDs for 32-pixel tiles and draws it through a scrolling
 * double buffer. loadResources cuts the tile sheets into palettes and reads the collision boxes
 * for each tile. load reads a map, gives rock and empty tiles random variants and finds the start
 * point. setBounds must run before load or any view change, because the back buffer that
 * setViewPoint draws into is created only there. setViewPoint redraws the strips that a scroll
 * exposes and swaps buffers; paint copies the front buffer, overlays objects, the ship, spikes and
 * lava, then advances the animations, and doFrame raises the lava.
 */
package escape;

import com.movilenio.game.Kernel;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TileMap
{
	public static final int TILE_SIZE = 32;
	/**
	 * Log2 of TILE_SIZE, so shifting a pixel coordinate right by SHIFT gives its tile index, for
	 * example 70 >> 5 = 2.
	 */
	public static final int SHIFT = 5;
	
	Image[][] 			aTiles;		// Todas las paletas
	/**
	 * Points at one row of aTiles; paint switches it while cycling palettes, and updateRect draws
	 * from it.
	 */
	Image[] 			tiles;		// Paleta actual
    public static final int MAX_MAP_SIZE = 1024;
	int mapWidth, mapHeight;
	int mapPixelWidth, mapPixelHeight;
	/**
	 * A width-by-height map must fit in these 1024 bytes, for example 32x32 tiles.
	 */
	byte[] map = new byte[MAX_MAP_SIZE];

	// Pixels visibles de la pantalla
	int wWidth, wHeight;
	/**
	 * Half the view size; the camera point x,y is drawn at this screen position.
	 */
	int wWidth2, wHeight2;

	// Utilizadas para el scroll
	int old_x, old_y;
	/**
	 * Camera centre in map pixels; old_x and old_y hold the centre of the image now in the front
	 * buffer.
	 */
	int x, y;
	/**
	 * Offsets that turn map pixels into screen pixels: ox = wWidth2 - x, so with wWidth2 = 88 and
	 * x = 300, map x 300 lands at screen x 88.
	 */
	private int ox, oy;
	private Image frontBuffer, backBuffer;
	private Graphics frontBuffer_g, backBuffer_g;
    
	// IDs de los objetos en el mapa
	public static final int EMPTY = 3;
	public static final int ROCK = 0;
	public static final int FUEL = 52;
	public static final int GOLD = 53;
	public static final int LIFE = 54;
    public static final int PINCHO = 55;
    public static final int PINCHO_FIJO = 56;
	/**
	 * Tile IDs above START are objects that postRender draws over the buffered background.
	 */
	public static final int START = 50;
	public static final int ARROW = 51;
	public static final int FINISH = 57;
    
	// Bounding Boxes de cada tile
	private BBox[][] bboxTiles;

	// COD. Objetos en el nivel
	public short levelGold;			// Monedas en el nivel.
	public short numGold;			// Monedas recogidas.

	// COD. Objetos móviles.
	private Sprite sprGold, sprFuel, sprLife;
	private Image imgLava, imgFinish;
	private Image imgArrow; private byte t_flecha;
	private Pinchos pinchos = new Pinchos(this);
    
	public short lavaY;
	/**
	 * Lava height in tenths of a pixel, so that vel_lava can raise it by fractions of a pixel each
	 * frame.
	 */
	private short f_lavaY;			// Lava con coma decimal
	public byte vel_lava;
	public byte f_lava;
	public byte v_aniLava;

	public short startX, startY;
    
	// Variables relacionadas con la paleta
	byte pal_n; byte pal_t;
	/**
	 * Pairs of palette index and hold time in frames; paint steps through the pairs and rewrites
	 * the first hold time from the lava's distance to the ship.
	 */
	byte[] pal_ani = {0, 20, 1, 2, 2, 2, 1, 2};

	/**
	 * Resource layout is a box count, then for each tile a count n followed by n groups of four
	 * signed bytes passed to BBox. A tile with n = 0 keeps a null entry, which checkHit treats as
	 * non-solid. The method returns null if the resource can't be loaded.
	 */
	private BBox[][] loadBBox(String file)
	{
		BBox[][] bbox = null;
		
		byte[] aux = Kernel.instance.loadResource(file);
		if (aux != null)
		{
			int ind = 0;
			int n, nbbox;
			nbbox = aux[ind++];
			bbox = new BBox[nbbox][];
			for (int i = 0; i < nbbox; i++)
			{
				n = aux[ind++];
				if (n != 0)
				{
					bbox[i] = new BBox[n];
					for (int b = 0; b < n; b++)
					{
						bbox[i][b] = new BBox(aux[ind], aux[ind+1], aux[ind+2], aux[ind+3]);
						ind += 4;
					}
				}	
			}
			aux = null;
		}
		return bbox;	
	}

	public void loadResources()
	{
		try
		{
			Image[] taux = Kernel.instance.loadIndexedImage("/tiles_t");
			
			Image img = taux[0];
			// Tile count is taken from the first sheet, so every palette sheet is expected to have
			// the same size.
			int n = (img.getWidth() >> SHIFT) * (img.getHeight() >> SHIFT);
			aTiles = new Image[taux.length][n];			
			
			for (int t = 0; t < aTiles.length; t++)
			{
				img = taux[t];
				int i = 0;
				for (int y = 0; y < img.getHeight(); y+= TILE_SIZE)
					for (int x = 0; x < img.getWidth(); x+= TILE_SIZE)
					{
						// Each tile is cut out by drawing the whole sheet shifted by -x,-y into a
						// mutable 32x32 image. The order is row-major, so tile ID = row * columns
						// + column.
						aTiles[t][i++] = Image.createImage(TILE_SIZE, TILE_SIZE);
						aTiles[t][i-1].getGraphics().drawImage(img, -x, -y, 0);
					}
			}
			img = null;
			taux = null;
			tiles = aTiles[0];
			
			bboxTiles = loadBBox("/tiles_t.box");

			sprGold  = new Sprite(Image.createImage("/gold_t.png"), -8, -8, 4, 0, 2);
			sprFuel = new Sprite(Image.createImage("/fuel_t.png"), -1, -1, 3, 0, 2);
			sprLife = new Sprite(Image.createImage("/life_t.png"), -6, -4, 3, 0, 2);
			imgLava = Image.createImage("/lava_t.png");
			imgArrow 	= Image.createImage("/flecha.png");
			imgFinish = Image.createImage("/finish.png");
		}
		catch (Exception e)
		{}
		// Sentinel old position; any later scroll delta is then large enough to be capped to a
		// full-screen redraw.
		old_x = Integer.MAX_VALUE;
		old_y = Integer.MAX_VALUE;
	}

	public void freeResources()
	{
		int i, j;
		if (aTiles != null)
		{
			for (i = 0; i < aTiles.length; i++) {
				if (aTiles[i] != null)
				{
					for (j = 0; j < aTiles[i].length; j++)
						aTiles[i][j] = null;
				}
				aTiles[i] = null;
			}
		}
		aTiles = null;
		if (tiles != null)
		{
			for (i = 0; i < tiles.length; i++)
				tiles[i] = null;
		}
		tiles = null;

		if (bboxTiles != null)
		{
			for (i = 0; i < bboxTiles.length; i++) {
				if (bboxTiles[i] != null)
				{
					for (j = 0; j < bboxTiles[i].length; j++)
						bboxTiles[i][j] = null;
				}
				bboxTiles[i] = null;
			}
		}
		bboxTiles = null;

		sprGold.unload();
		sprFuel.unload();
		sprLife.unload();

		sprLife = null;
		sprFuel = null;
		sprGold = null;
		imgArrow = null;
		imgLava = null;
		
		// Zeroing the size makes the next setBounds call see a change and recreate the buffers.
		wWidth = wHeight = 0;
		
		frontBuffer_g = backBuffer_g = null;
		frontBuffer = backBuffer = null;
	}

	public void init()
	{
	}

	public void done()
	{
	}

	public void setBounds(int width, int height)
	{
		// The buffers are reallocated only when the size differs from the current one.
		if (width != wWidth || height != wHeight)
		{
			wWidth = width;
			wWidth2 = width >> 1;
			wHeight = height;
			wHeight2 = height >> 1;
			frontBuffer_g = (frontBuffer = Image.createImage(width, height)).getGraphics();
			backBuffer_g = (backBuffer = Image.createImage(width, height)).getGraphics();
		}
	}

	public final int scrX(int mapX)
	{
		return ox + mapX;
	}

	public final int scrY(int mapY)
	{
		return oy + mapY;
	}

	public final byte getTile(int x, int y) {
		// Map index of the tile under a pixel; with mapWidth 20, pixel (70,40) gives 1*20 + 2 =
		// 22.
		return map[(y >> SHIFT) * mapWidth + (x >> SHIFT)];
	}
	
	public final int getTilePos(int x, int y) {
		return ((y >> SHIFT) * mapWidth + (x >> SHIFT));
	}
	
	public final boolean checkHit(short x1, short y1, BBox bbox1, short x2, short y2, BBox bbox2)
	{
		// Overlap test with inclusive edges, so boxes that only touch count as a hit.
		return (x1 + bbox1.x1 <= x2 + bbox2.x2) && (y1 + bbox1.y1 <= y2 + bbox2.y2) && (x1 + bbox1.x2 >= x2 + bbox2.x1) && (y1 + bbox1.y2 >= y2 + bbox2.y1);
	}

	public final boolean checkHit(short x1, short y1, BBox bbox1, short x2, short y2, BBox[] bbox2)
	{
		for (int i = bbox2.length-1; i >= 0; i--)
			if (checkHit(x1, y1, bbox1, x2, y2, bbox2[i]))
				return true;
		return false;
	}
	
	// Devuelve -1 si no hay colisión, -2 si hay colisión con un pincho o el indice en el mapa del tile
	public int checkHit(short x, short y, BBox bbox)
	{
		// Comprobar si se choca con un pincho
        if (pinchos.checkHit(x, y, bbox))
            return -2;
            
        BBox bb[];
        int hitTile;
		
		// Only the tiles under the box's four corner points are tested; each tile's boxes are
		// placed at the tile origin, (index % mapWidth) << SHIFT and (index / mapWidth) << SHIFT.
		hitTile = getTilePos(x + bbox.x1, y + bbox.y1);
		if ((bb = bboxTiles[map[hitTile]]) != null)
			if (checkHit(x, y, bbox, (short)((hitTile % mapWidth) << SHIFT), (short)((hitTile / mapWidth) << SHIFT), bb))
				return hitTile;

		hitTile = getTilePos(x + bbox.x2, y + bbox.y1);
		if ((bb = bboxTiles[map[hitTile]]) != null)
			if (checkHit(x, y, bbox, (short)((hitTile % mapWidth) << SHIFT), (short)((hitTile / mapWidth) << SHIFT), bb))
				return hitTile;

		hitTile = getTilePos(x + bbox.x1, y + bbox.y2);
		if ((bb = bboxTiles[map[hitTile]]) != null)
			if (checkHit(x, y, bbox, (short)((hitTile % mapWidth) << SHIFT), (short)((hitTile / mapWidth) << SHIFT), bb))
				return hitTile;
				
		hitTile = getTilePos(x + bbox.x2, y + bbox.y2);
		if ((bb = bboxTiles[map[hitTile]]) != null)
			if (checkHit(x, y, bbox, (short)((hitTile % mapWidth) << SHIFT), (short)((hitTile / mapWidth) << SHIFT), bb))
				return hitTile;
			
		return -1;
	}

	/**
	 * File layout: width byte, height byte, lava speed byte, then width*height tile bytes in
	 * row-major order. The method returns false only if the resource is missing; read errors are
	 * printed and processing goes on.
	 */
	public boolean load(String tilemap)
	{
        int i, tx, ty;
        pinchos.num = 0;   // Resetear el array de pinchos.
		InputStream is;
		try
		{
			map = null;
			map = new byte[MAX_MAP_SIZE];
			
 	        System.gc();
	        if ((is = this.getClass().getResourceAsStream(tilemap)) == null)
    	        return false;
			mapWidth = is.read();
			mapPixelWidth  = mapWidth << SHIFT;
			mapHeight = is.read();
			mapPixelHeight = mapHeight << SHIFT;
			vel_lava = (byte)is.read();
			is.read(map, 0, mapWidth * mapHeight);
			is.close();
			is = null;
		} 
		catch (Exception ioe)
		{
			ioe.printStackTrace();
		}

		// Contar las monedas del mapa y variar los tiles de roca y vacío
		levelGold     = 0;
		numGold		= 0;

		for (ty = 0, i = 0; ty <  mapHeight; ty++)
			for (tx = 0; tx < mapWidth; tx++, i++)
			{
				switch (map[i])
				{
					case ROCK:
					case EMPTY:
						// (rand & 0x0F) % 3 adds 0 to 2, so ROCK becomes 0–2 and EMPTY becomes
						// 3–5, picking among the drawn variants.
						map[i] += (Escape.rand.nextInt() & 0x0F) % 3;
						break;
                        
					case START:
						// Start point is the centre of the START tile, which is then cleared to
						// EMPTY.
						startX = (short) ((tx << SHIFT) + 16);
						startY = (short) ((ty << SHIFT) + 16);
						map[i] = EMPTY;
						break;
					case GOLD:
						++levelGold;
						break;
				}
			}

		// Lava starts at the bottom edge of the map.
		lavaY = (short) mapPixelHeight;
        f_lavaY = (short)(lavaY * 10);
		
		pal_n = 0; pal_t = 0;

		setViewPoint(startX, startY, true);
		
        return true;
	}

	private final void updateRect(Graphics g, int x0, int y0, int w, int h)
	{
		if ((w == 0) || (h == 0)) return;
		int i;
		g.setClip(x0, y0, w, h);
		// Converts the screen rectangle into an inclusive tile range; the left edge of the view is
		// x - wWidth2 in map pixels.
		int tx0 = ((x-wWidth2+x0) >> SHIFT);
		int ty0 = ((y-wHeight2+y0) >> SHIFT);
		int tx1 = ((x-wWidth2+x0+w) >> SHIFT);
		int ty1 = ((y-wHeight2+y0+h) >> SHIFT);
		int twidth = (tx1-tx0+1);
		int theight = (ty1-ty0+1);
		// Added after each row to move i from just past the drawn columns to the start column of
		// the next row.
		int incmapx = (mapWidth-twidth);
		int xx0 = ox+(tx0 << SHIFT), yy0 = oy+(ty0 << SHIFT);
		int xx, yy, ww, hh;
		for (yy = yy0, i = ty0*mapWidth+tx0, hh = theight; hh != 0; yy += TILE_SIZE, hh--)
		{
			for (xx = xx0, ww = twidth; ww != 0; xx += TILE_SIZE, ww--, i++)
			{
				int tileID = map[i];
				// IDs past the current palette, such as objects, are drawn as empty background.
				if (tileID >= tiles.length)
					tileID = EMPTY;
				g.drawImage(tiles[tileID], xx, yy, 0);
			}
			i += incmapx;
		}
	}
	
	// Dibuja los objetos del mapa, la nave, los pinchos y la lava.
	private final void postRender(Graphics g)
	{
		g.setClip(0, 0, wWidth, wHeight);
		int x0 = ((x-wWidth2) >> SHIFT);
		int y0 = ((y-wHeight2) >> SHIFT);
		int x1 = ((x-wWidth2+wWidth) >> SHIFT);
		int y1 = ((y-wHeight2+wHeight) >> SHIFT);
		int twidth = (x1-x0+1);
		int theight = (y1-y0+1);
		int incmapx = (mapWidth-twidth);
		int xx0 = ox+(x0 << SHIFT), yy0 = oy+(y0 << SHIFT);
		int xx, yy, ww, hh, i;
		for (yy = yy0, i = y0*mapWidth+x0, hh = theight; hh != 0; yy += TILE_SIZE, hh--)
		{
			for (xx = xx0, ww = twidth; ww != 0; xx += TILE_SIZE, ww--, i++)
				if (map[i] > START)
				{
					switch (map[i])
					{
						case ARROW:
							// t_flecha cycles 0 to 2, so the arrow bobs by up to 2 pixels.
							g.drawImage(imgArrow, xx + 4, yy + 5 - t_flecha, 0);
							break;
						case FUEL:
							sprFuel.draw(xx, yy, g);
							break;
						case GOLD:
							sprGold.draw(xx, yy, g);
							break;
						case LIFE:
							sprLife.draw(xx, yy, g);
							break;
                                                        
                        case FINISH:
							g.drawImage(imgFinish, xx, yy + 8, 0);
							break;
                        case PINCHO:
                        {
                            // Converts back to map pixels so that the spike can be compared with
                            // the ship position.
                            int px = (xx - ox);
                            int py = (yy - oy);
                            // Si la nave está debajo y cerca, el pincho empieza a caer
                            if (Escape.game.ship.y > py && Math.abs((py + TILE_SIZE/2) - Escape.game.ship.y) < 3 * TILE_SIZE
                                && Math.abs((px + TILE_SIZE/2) - Escape.game.ship.x) < TILE_SIZE * 2)
                            {
                                // A triggered spike leaves the map and becomes a moving spike at
                                // the same spot.
                                map[i] = EMPTY;
                                pinchos.add((short) (px + 11), (short) (py - 4));
                            }
                            else
								g.drawImage(pinchos.image, xx + 11, yy - 4, 0);
                        }
                        break;
                        case PINCHO_FIJO:
							g.drawImage(pinchos.image, xx + 11, yy - 4, 0);
                            break;
					}
				}
			i += incmapx;
		}
		Escape.game.ship.paint(g);
        pinchos.paint(g);
		// Lava is drawn 16 pixels above lavaY and only when its top is above the bottom of the
		// screen.
		int lavX = xx0, lavY = scrY(lavaY - 16);
		if (lavY < Kernel.instance.getHeight())
		{
			int f = f_lava;
			int f3, n, lin, ly;
			for (n = twidth; n >= 0; n--)
			{
				g.setClip(0, 0, wWidth, wHeight);
				g.clipRect(lavX, lavY, TILE_SIZE, TILE_SIZE);
				// imgLava holds frames stacked vertically: rows 0 to 2 are surface frames and rows
				// 3 to 5 are body frames. f starts one column further on in each column, so
				// neighbouring columns animate out of step.
				g.drawImage(imgLava, lavX, lavY-f*TILE_SIZE, 0);
				ly = lavY + TILE_SIZE;				
				f3 = (3+f)*TILE_SIZE;				
				// The count covers every tile row from the surface down to the bottom of the
				// screen, plus one.
				for (lin = (Kernel.instance.getHeight()-ly) >> SHIFT; lin >= 0; lin--)
				{
					g.setClip(0, 0, wWidth, wHeight);
					g.clipRect(lavX, ly, TILE_SIZE, TILE_SIZE);
					g.drawImage(imgLava, lavX, ly - f3, 0);
					ly += TILE_SIZE;
				}
				f++;
				f %= 3;
				lavX += TILE_SIZE;
			}
		}
	}


	public final void setViewPoint(int x, int y, boolean repaint)
	{
		this.x = x = Escape.limit(x, wWidth2, mapPixelWidth - wWidth2 - 2);
		this.y = y = Escape.limit(y, wHeight2, mapPixelHeight - wHeight2 - 2);
		ox = wWidth2 - x; oy = wHeight2 - y;
        
		int scroll_x, scroll_y, scroll_w, scroll_h;
        // Rows below the lava line aren't redrawn, because the lava covers them.
        int updateH = Math.min(scrY(lavaY)+1, wHeight);

		if (!repaint)
		{
			// Scroll amounts are capped at the view size, so a jump larger than the screen becomes
			// a full redraw.
			scroll_w = Math.min(wWidth, Math.abs(old_x - x));
			scroll_h = Math.min(updateH, Math.abs(old_y - y));
            
			if ((scroll_w == 0) && (scroll_h == 0)) return;

			scroll_x = (x < old_x)? 0 : wWidth - scroll_w;
			scroll_y = (y < old_y)? 0 : wHeight - scroll_h;

			backBuffer_g.setClip(0, 0, wWidth, updateH);
			// Reuses the previous image shifted by the movement, so only the exposed strips need
			// tiles drawn.
			backBuffer_g.drawImage(frontBuffer, old_x - x, old_y - y, 0);
			// Vertical strip of exposed columns; it skips the rows that the full-width horizontal
			// strip below will cover.
			updateRect(backBuffer_g, scroll_x, (y < old_y)? scroll_h : 0, scroll_w, wHeight - scroll_h);
			updateRect(backBuffer_g, 0, scroll_y, wWidth, scroll_h);
		}
		else
		{
			updateRect(backBuffer_g, 0, 0, wWidth, updateH);
		}

		// Swap so that the front buffer holds the finished view, and the next scroll copies from
		// it.
		Image auxi = frontBuffer; frontBuffer = backBuffer; backBuffer = auxi;
		Graphics auxg = frontBuffer_g; frontBuffer_g = backBuffer_g; backBuffer_g = auxg;
		old_x = x;
		old_y = y;
	}

	public void repaintBuffer()
	{
		setViewPoint(x, y, true);
	}

	public final void paint(Graphics g, int x, int y)
	{
        int updateH = Math.min(scrY(lavaY)+1, wHeight);
		g.setClip(x, y, wWidth, updateH);
		g.drawImage(frontBuffer, x, y, 0);

		g.setClip(x, 0, wWidth, wHeight);
		g.translate(x, y);
		postRender(g);
		g.translate(-x, -y);

		// Lava frame advances once every four paint calls.
		if (++v_aniLava > 3)
		{
			f_lava++; f_lava %= 3;
			v_aniLava = 0;
		}
		t_flecha++; t_flecha %= 3;

		sprGold.nextFrame();
		sprFuel.nextFrame();
		sprLife.nextFrame();

		if (aTiles.length > 1)
		{
			// A pair is held for its hold time plus one call, because pal_t is compared before it
			// is incremented.
			if (pal_t++ >= pal_ani[pal_n+1])
			{
				pal_n+=2;
				if (pal_n >= pal_ani.length)
					pal_n=0;
				pal_t = 0; 
				tiles = aTiles[pal_ani[pal_n]];
				// Full redraw, because the buffered tiles were drawn with the previous palette.
				setViewPoint(this.x, this.y, true);
			}
			if (lavaY - Escape.game.ship.y < 128)
				pal_ani[1] = (byte)((lavaY - Escape.game.ship.y) / 8);
			else
				pal_ani[1] = 100;
		}
	}	
	
	public final void doFrame() {
		f_lavaY -= vel_lava;
        // vel_lava is in tenths of a pixel per frame; for example, 5 raises the lava half a pixel
        // each frame.
        lavaY = (short) (f_lavaY / 10);
        pinchos.doFrame();
	}

}
