package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture of a page (align 0 left, 1 centre, 2 right, placed by ItemLayout); with action bytes
 * it is a link.
 */
public final class ImageItem extends Item {
	public Image picture;
	public byte[] data;
	public byte align;

	public ImageItem(byte align) {
		this.align = align;
	}

	public void reset() {
		super.reset();
		if (picture != null) {
			width = picture.getWidth();
		}
	}

	public void paint(Graphics g) {
		g.drawImage(picture, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Масштабирование по ближайшему соседу
	public static Image scale(Image src, int w, int h) {
		int sw = src.getWidth(), sh = src.getHeight();
		w = Math.max(w, 1);
		h = Math.max(h, 1);
		int[] in = new int[sw * sh], out = new int[w * h];
		src.getRGB(in, 0, sw, 0, 0, sw, sh);
		for (int j = 0; j < h; j++) {
			int row = (j * sh / h) * sw;
			for (int i = 0; i < w; i++) {
				out[j * w + i] = in[row + i * sw / w];
			}
		}
		return Image.createRGBImage(out, w, h, true);
	}
}
