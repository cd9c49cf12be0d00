/*
 * Animates a vertical strip of equal-height frames. draw clips to one frame-sized rectangle and
 * shifts the image up by currentFrameY. nextFrame advances every frameTime+1 calls, and past the
 * last frame it jumps to loopFrame or stops.
 */
package escape;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	private Image image;

	public short width, height;
	public byte numFrames, currentFrame;
	public byte loopFrame;
	private short currentFrameY;
	private short frameTime;
	private byte _ft;
	public short axisX, axisY;

	// _frameTime = frames que dura cada imagen; loopFrame = -1 para no repetir
	public Sprite(Image image, int axisX, int axisY, int numFrames, int loopFrame, int _frameTime) {
		this.image = image;
		this.width = (short)image.getWidth();
		// Image height must divide evenly by numFrames.
		this.height = (short)(image.getHeight()/numFrames);
		this.numFrames = (byte)numFrames;
		this.frameTime = (short)_frameTime;
		this._ft = 0;
		setCurrentFrame(0);

		this.loopFrame = (byte)loopFrame;
		this.axisX = (short)axisX;
		this.axisY = (short)axisY;
	}

	public void setAxis(short axisX, short axisY) {
		this.axisX = axisX;
		this.axisY = axisY;
	}

	public void nextFrame() {
		// The post-increment compare means frameTime 0 advances on every call, and 1 advances on
		// every second call.
		if(_ft++==frameTime) {
			if(currentFrame<numFrames) currentFrame++;
			// With loopFrame -1, currentFrame stays at numFrames, and draw then shows nothing.
			if(currentFrame>=numFrames && loopFrame!=-1) currentFrame = loopFrame;
			currentFrameY = (short)(height*currentFrame);
			_ft=0;
		}
	}

	public void setCurrentFrame(int numFrame) {
		currentFrame = (byte)numFrame;
		currentFrameY = (short)(height*currentFrame);
	}
	
	public void draw(int x, int y, Graphics g) {
		if(currentFrame>=numFrames) return;

		// clipping
		int cx=g.getClipX();
		int cy=g.getClipY();
		int cw=g.getClipWidth();
		int ch=g.getClipHeight();
		g.clipRect(x-axisX, y-axisY, width, height);
		// With 16 px frames, frame 2 draws the image 32 px higher, so only that frame falls inside
		// the clip.
		g.drawImage(image, x-axisX, y-axisY-currentFrameY, 0);
		g.setClip(cx, cy, cw, ch);
	}

	public void unload() {
		image = null;
	}

}
