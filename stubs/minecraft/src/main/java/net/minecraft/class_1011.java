// Stand-in for Minecraft's NativeImage (class_1011): reads an image (PNG) from a stream, failing on bad data.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class class_1011 {
    private final BufferedImage image;

    private class_1011(BufferedImage image) { this.image = image; }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Bad image");
        return new class_1011(img);
    }
}
