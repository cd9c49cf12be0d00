/*
 * Keeps a fixed pool of up to MAX falling objects. Each one is an x,y pair in xy and a countdown
 * in cnt. add appends an object; doFrame holds it for 20 frames and then drops it 5 px per frame
 * until it leaves the screen. paint shakes each object by 0 or 1 px while its countdown runs, and
 * checkHit tests a caller's box against each one through the map.
 */
package escape;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Pinchos {
	private TileMap map;
	public Image image;
	private BBox bbox;
	public static final int MAX = 10;
	public short num;
	short[] xy;
	byte[] cnt;

	public Pinchos(TileMap map) {
		this.map = map;
		try {
			image = Image.createImage("/pincho.png");
		} catch(IOException e) {
		}
		bbox = new BBox((byte)2, (byte)1, (byte)8, (byte)24);
		xy = new short[MAX<<1];
		cnt = new byte[MAX];
		num = 0;
	}
	
	public void add(short x, short y) {
		// Adds beyond MAX are silently ignored.
		if(num<MAX) {
			xy[num<<1] = x;
			xy[(num<<1)+1] = y;
			cnt[num] = 20;
			num++;
		}
	}

	public void doFrame() {
		int i, j;
		// Walking backwards means that shifting later entries down over a removed one only moves
		// entries already handled this frame.
		for(i=num-1; i>=0; i--) {
			if(cnt[i]>0) {
				cnt[i]--;
				continue;
			}
			xy[(i<<1)+1]+=5;
			if(map.scrY(xy[(i<<1)+1]) > map.wHeight) {
				for(j=i<<1; j<(num-1)<<1; j++) {
					this.xy[j] = this.xy[j+2];
					cnt[j>>1] = cnt[(j>>1)+1];
				}
				num--;
			}
		}
	}

	public boolean checkHit(short x, short y, BBox bbox) {
		int n=num<<1;
		for(int i=0; i<n; i+=2) {
			if(map.checkHit(x, y, bbox, xy[i], xy[i+1], this.bbox)) {
				return true;
			}
		}
		return false;
	}

	public void paint(Graphics g) {
		int n=num<<1, r;
		for(int i=0; i<n; i+=2) {
			r = cnt[i>>1]!=0 ? (Escape.rand.nextInt()&1) : 0;
			g.drawImage(image, map.scrX(xy[i]+r), map.scrY(xy[i+1]), 0);
		}
	}

}
