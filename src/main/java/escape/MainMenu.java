/*
 * Runs a chain of intro screens and then a one-line game menu. The screens are the operator image,
 * the splash image, and an animated logo of two dropping points. doFrame moves status through
 * ST_OPERADOR, ST_SPLASH, ST_LOGO and ST_MENU, and paint draws whichever state is current.
 * keyPressed is ignored until the menu is reached. The single background field is reused by every
 * state: each transition nulls it, so the next state's doFrame loads its own image. Music is
 * opened in loadResources and started or stopped with bSound whenever the section starts, ends or
 * is shown.
 */
package escape;

import com.movilenio.game.GameSection;
import com.movilenio.game.Kernel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenu extends GameSection {
	
	/**
	 * The numeric values do not follow screen order; the chain starts at ST_OPERADOR, which is 3.
	 */
	private final byte ST_OPERADOR=3, ST_SPLASH=0, ST_LOGO=2, ST_MENU=1;
	private byte status=ST_OPERADOR;
	/**
	 * Frame countdown for the operator screen; ST_SPLASH resets it to 20 when its image loads.
	 */
	private short tmrSplash=45;
	Image background;
	
	public static final int
		PLAY=0,
		CONTINUE=1,
		TOP_SCORE=2,
		SOUND=3,
		HELP=4,
		ABOUT=5,
		EXIT=6,
		ON=7,
		OFF=8,
		LEVEL=9;
		
	/**
	 * Indexes both options and the menu constants. Navigation only reaches PLAY to EXIT; LEVEL is
	 * entered from PLAY, and ON and OFF are only text labels.
	 */
	public byte op=PLAY;

	String options[];

	/**
	 * Arrow offset that bounces between -2 and 2. Starting at 2 flips inc to -1, giving 1, 0, -1,
	 * -2, and then it flips back.
	 */
	byte desp=2, inc=1;
	public boolean bSound=true;

	Object music;

	// LOGO
	Image LOGO_image;
	static final int
						LOGO_BG_COLOR = 0xff6600,
						LOGO_TIME = 2;

	int					LOGO_timer,
						LOGO_py1, LOGO_pdy1, LOGO_py2, LOGO_pdy2;

	Image				LOGO_point;
	static final int
						LOGO_px1 = 107-4,
						LOGO_px2 = 141-4,
						LOGO_PY = 13;

	public MainMenu() {
	}

	public boolean initSection() {
		/* Empezar con las teclas no pulsadas */
		Kernel.instance.keyStatus = 0;
		if(bSound) Kernel.instance.playMusic(music, -1, 0);
		return true;
	}

	public void endSection() {
		Kernel.instance.stopMusic(music);
	}

	public void loadResources() {
		super.loadResources();
		System.gc();
		// Only the first load, while still in ST_OPERADOR, shows the operator image; any later
		// reload gets the title.
		background = Kernel.instance.loadImage(status==ST_OPERADOR? "/operador": "/title");
		Escape.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Options are indexed by the constants PLAY to LEVEL, so the file needs at least 10 lines
		// in that order.
		options = Escape.loadLines("/menu.txt", null, 0);
		music = Kernel.instance.openMusic("/volcan.mid", "audio/midi");
	}

	public void freeResources() {
		super.freeResources();
		background = null;
		for(int i=options.length-1; i>=0; i--) {
			options[i] = null;
		}
		options = null;
		Kernel.instance.closeMusic(music);
		music = null;
	}

	public void show(boolean bShow) {
		if(bShow) {
			if(bSound) Kernel.instance.playMusic(music, -1, 0);
		} else {
			if(bSound) Kernel.instance.stopMusic(music);
		}
		Kernel.instance.pause(!bShow);
	}

	public void keyPressed(int keyCode) {
		// Keys are dropped during the intro screens, although the logo still ends on any keyStatus
		// bit.
		if(status!=ST_MENU) return;

		// In LEVEL this key lowers firstLevel and wraps from 1 to lastLevel. Otherwise it steps op
		// back and wraps from PLAY to EXIT. CONTINUE is skipped unless bExitTemp is set, and SOUND
		// is skipped when no music opened. One extra step is enough because those two items are
		// not adjacent.
		if(keyCode==Kernel.instance.keyMap[10]) {
			if(op==LEVEL) {
				if(Escape.game.firstLevel>1) Escape.game.firstLevel--;
				else Escape.game.firstLevel = Escape.game.lastLevel;
			} else {
				if(--op<0) op=EXIT;
				if(op==CONTINUE && !Escape.game.bExitTemp) op--;
				if(op==SOUND && music==null ) op--;
			}
			return;
		}
		if(keyCode==Kernel.instance.keyMap[11]) {
			if(op==LEVEL) {
				if(Escape.game.firstLevel<Escape.game.lastLevel) Escape.game.firstLevel++;
				else Escape.game.firstLevel = 1;
			} else {
				if(++op>EXIT) op=PLAY;
				if(op==CONTINUE && !Escape.game.bExitTemp) op++;
				if(op==SOUND && music==null) op++;
			}
			return;
		}
		// keyMap entry 14 leaves the level chooser without starting.
		if(op==LEVEL && keyCode==Kernel.instance.keyMap[14]) {
			op = PLAY;
			return;
		}
		// The action is chosen from keyStatus bits, not from keyCode. PLAY only opens the level
		// chooser, and LEVEL actually starts the game.
		if(0 != (Kernel.instance.keyStatus & 0x3010)) switch(op) {
			case PLAY:
				op = LEVEL;
				break;
			case SOUND:
				bSound = !bSound;
				if(bSound) Kernel.instance.playMusic(music, -1, 0);
				else Kernel.instance.stopMusic(music);
				break;
			case HELP:
				Escape.help.mode=Help.MODE_HELP;
				Kernel.instance.setGameSection(Escape.help);
				break;
			case ABOUT:
				Escape.help.mode=Help.MODE_ABOUT;
				Kernel.instance.setGameSection(Escape.help);
				break;
			case CONTINUE:
				Kernel.instance.setGameSection(Escape.game);
				break;
			case LEVEL:
				// Clearing bExitTemp makes the navigation skip CONTINUE until it is set again.
				Escape.game.bExitTemp=false;
				// Level 1 goes through the help section in MODE_INTRO before play starts.
				if(Escape.game.firstLevel==1) {
					Escape.help.mode=Help.MODE_INTRO;
					Kernel.instance.setGameSection(Escape.help);
				} else {
					Kernel.instance.setGameSection(Escape.game);
				}
				break;
			case TOP_SCORE:
				Escape.help.mode=Help.MODE_TOP_SCORE;
				Kernel.instance.setGameSection(Escape.help);
				break;
			case EXIT:
				// The game is saved before the kernel is stopped.
				Escape.game.saveGame();
				Kernel.instance.stop(true);
				break;
			default:
				break;
		}
	}

	public void drawCenteredImage(Image image, Graphics g) {
		g.drawImage(image, (Kernel.instance.getWidth()-image.getWidth())>>1, (Kernel.instance.getHeight()-image.getHeight())>>1, 0);
	}

	public void paint( Graphics g ) {
		switch(status) {
			case ST_OPERADOR:
			case ST_SPLASH:
				g.setColor(0xffffff);
				g.fillRect(0, 0, Kernel.instance.getWidth(), Kernel.instance.getHeight());
				if(background!=null) {
					drawCenteredImage(background, g);
				}
				break;
			case ST_MENU:
				// Strings are drawn with anchor 0, so this puts the top of the text one font
				// height plus 2 px above the bottom edge.
				int menuY=Kernel.instance.getHeight()-Escape.font.getHeight()-2;
				g.setColor(0);
				g.fillRect(0, 0, Kernel.instance.getWidth(), Kernel.instance.getHeight());
				if(background!=null) g.drawImage(background, Kernel.instance.getWidth()>>1, 0, Graphics.HCENTER|Graphics.TOP);

				String opt=options[op];
				switch(op) {
					case SOUND:
						opt += " " + (bSound? options[ON]: options[OFF]);
						break;
					case LEVEL:
						opt += " "+Escape.game.firstLevel;
						break;
				}
				int opWidth=Escape.font.stringWidth(opt);
				int opX = (Kernel.instance.getWidth()-opWidth)>>1;

				// The arrows sit 5 px plus desp outside the label. On a 240 px screen with a 60 px
				// label, opX is 90, and the right arrow moves between 153 and 157.
				int posi = opX-Escape.font.charWidth('<')-5-desp;
				int posd = opX+opWidth+5+desp;
				g.setFont(Escape.font);
				g.setColor(0xffff00);
				g.drawString("<", posi, menuY, 0);
				g.drawString(">", posd, menuY, 0);
				g.setColor(0x0000ff);
				g.drawString(opt, opX, menuY, 0);
				break;
			case ST_LOGO:
				LOGO_paint(g);
				break;
		}
	}

	public void doFrame() {
		switch(status) {
			case ST_SPLASH:
				// The splash image loads lazily on the first ST_SPLASH frame. If it is missing,
				// the timer is 0 and the post-decrement test moves on in the same frame; otherwise
				// 20 gives 21 frames.
				if(background==null) {
					background = Kernel.instance.loadImage("/splash");
					if(background==null) tmrSplash=0;
					else tmrSplash=20;
				}
				if(tmrSplash--==0) {
					background = null;
					LOGO_init();
					status = ST_LOGO;
				}
				break;
			case ST_MENU:
				if(background==null) background = Kernel.instance.loadImage("/title");
				if(desp==2 || desp==-2) inc=(byte)-inc;
				desp+=inc;
				break;
			case ST_LOGO:
				if(LOGO_doframe()) {
					background = null;
					LOGO_done();
					status = ST_MENU;
				}
				break;
			case ST_OPERADOR:
				// Without an operator image the screen is skipped at once; otherwise 45 gives 46
				// frames.
				if(background==null) tmrSplash=0;
				if(tmrSplash--==0) {
					background = null;
					status = ST_SPLASH;
				}
				break;
		}
	}
	
	public void LOGO_init() {
		try {
			LOGO_image = Image.createImage("/m.png");
			LOGO_point = Image.createImage("/p.png");
		} catch(Exception e) {
		}

		// The points start off-screen at different heights, so they land at different times.
		LOGO_py1 = - 100; LOGO_pdy1 = 0;
		LOGO_py2 = - 150; LOGO_pdy2 = 0;

		// Converts seconds to frames; a frameTicks of 50 gives 2*20 = 40 frames of rest.
		LOGO_timer = LOGO_TIME*(1000/Kernel.instance.frameTicks);
	}

	public void LOGO_done() {
		LOGO_point = null;
		LOGO_image = null;
	}

	/**
	 * Each point falls with speed growing by 1 per frame up to 9. At LOGO_PY it is clamped and
	 * bounces back at 3/4 speed with integer division, so 9 becomes -6. At rest, the speed becomes
	 * 1, overshoots, and is reset to -1*3/4 = 0. The timer therefore runs only once both points
	 * lie still exactly at LOGO_PY.
	 */
	public boolean LOGO_doframe() {
		// P1
		if(++LOGO_pdy1 > 9) LOGO_pdy1=9;
		LOGO_py1 += LOGO_pdy1;
		if(LOGO_py1 > LOGO_PY) {
			LOGO_py1 = LOGO_PY; LOGO_pdy1 = -LOGO_pdy1 *3 /4;
		}
		// P2
		if(++LOGO_pdy2 > 9) LOGO_pdy2 = 9;
		LOGO_py2 += LOGO_pdy2;
		if(LOGO_py2 > LOGO_PY) {
			LOGO_py2 = LOGO_PY; LOGO_pdy2 = -LOGO_pdy2 *3 /4;
		}

		if(LOGO_py1==LOGO_PY && LOGO_pdy1==0 && LOGO_py2==LOGO_PY && LOGO_pdy2==0)
		LOGO_timer--;

		return LOGO_timer==0 || Kernel.instance.keyStatus!=0;
	}

	public void LOGO_paint(Graphics g) {
		int KW = Kernel.instance.getWidth();
		int KH = Kernel.instance.getHeight();

		int x = (KW-LOGO_image.getWidth())>>1;
		int y = (KH-LOGO_image.getHeight())>>1;
		
		g.setColor(LOGO_BG_COLOR);
		g.fillRect(0, 0, KW, KH);

		g.drawImage(LOGO_image, x, y, 0);
		g.drawImage(LOGO_point, x+LOGO_px1, y+LOGO_py1, 0);
		g.drawImage(LOGO_point, x+LOGO_px2, y+LOGO_py2, 0);
	}

}
