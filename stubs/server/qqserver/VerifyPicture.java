/*
 * Part of the QQ server stand-in (see QQServerStub): the verify-code picture, a random 4-digit
 * code drawn as seven-segment digits with filled rectangles (dark on light), as PNG.
 */
package qqserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.SecureRandom;

import javax.imageio.ImageIO;

final class VerifyPicture {
	private static final SecureRandom RANDOM = new SecureRandom();
	/** Segments a..g (top, top right, bottom right, bottom, bottom left, top left, middle) per digit. */
	private static final int[] SEGMENTS = { 0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f };
	private static final int W = 14, H = 26, T = 3, GAP = 8, MARGIN = 8;

	static {
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
	}

	static String randomCode() {
		return String.format("%04d", RANDOM.nextInt(10000));
	}

	static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	static byte[] png(String code) {
		int width = 2 * MARGIN + code.length() * W + (code.length() - 1) * GAP;
		BufferedImage img = new BufferedImage(width, H + 2 * MARGIN, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xF2EFE2));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(new Color(0x1E2A48));
		for (int i = 0; i < code.length(); i++) {
			int x = MARGIN + i * (W + GAP), y = MARGIN, mid = y + (H - T) / 2;
			int s = SEGMENTS[code.charAt(i) - '0'];
			if ((s & 0x01) != 0) g.fillRect(x, y, W, T);                          // a
			if ((s & 0x02) != 0) g.fillRect(x + W - T, y, T, H / 2);               // b
			if ((s & 0x04) != 0) g.fillRect(x + W - T, y + H / 2, T, H - H / 2);   // c
			if ((s & 0x08) != 0) g.fillRect(x, y + H - T, W, T);                  // d
			if ((s & 0x10) != 0) g.fillRect(x, y + H / 2, T, H - H / 2);           // e
			if ((s & 0x20) != 0) g.fillRect(x, y, T, H / 2);                       // f
			if ((s & 0x40) != 0) g.fillRect(x, mid, W, T);                        // g
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}
}
