// Part of the replacement of the app's dating server (for running and testing the app here):
// draws the small PNG images it serves (avatar placeholders, gift pictures, captcha codes).
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

final class Pictures {

	/** Segments a, b, c, d, e, f, g (bits 0..6) lit for the digits 0..9. */
	private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

	private Pictures() {
	}

	/** A plain square in the given colour with a lighter inner square, size x size pixels. */
	static byte[] square(int size, Color color) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, size, size);
		g.setColor(color.brighter());
		g.fillRect(size / 4, size / 4, size / 2, size / 2);
		g.dispose();
		return png(img);
	}

	/** The digits of code drawn as seven-segment figures on a light, speckled background. */
	static byte[] captcha(String code, long seed) {
		int w = 18, h = 30, t = 4, pad = 8;
		BufferedImage img = new BufferedImage(pad * 2 + code.length() * (w + 6), h + pad * 2, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xF4F1E8));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		Random r = new Random(seed);
		g.setColor(new Color(0xC8C0B0));
		for (int i = 0; i < 40; i++) {
			g.fillRect(r.nextInt(img.getWidth()), r.nextInt(img.getHeight()), 2, 2);
		}
		g.setColor(new Color(0x202060));
		for (int i = 0; i < code.length(); i++) {
			int m = SEGMENTS[code.charAt(i) - '0'];
			int x = pad + i * (w + 6), y = pad + r.nextInt(3) - 1;
			if ((m & 1) != 0) g.fillRect(x, y, w, t);                     // a
			if ((m & 2) != 0) g.fillRect(x + w - t, y, t, h / 2);         // b
			if ((m & 4) != 0) g.fillRect(x + w - t, y + h / 2, t, h / 2); // c
			if ((m & 8) != 0) g.fillRect(x, y + h - t, w, t);             // d
			if ((m & 16) != 0) g.fillRect(x, y + h / 2, t, h / 2);        // e
			if ((m & 32) != 0) g.fillRect(x, y, t, h / 2);                // f
			if ((m & 64) != 0) g.fillRect(x, y + (h - t) / 2, w, t);      // g
		}
		g.dispose();
		return png(img);
	}

	private static byte[] png(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
