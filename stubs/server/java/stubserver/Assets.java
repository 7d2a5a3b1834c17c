// Stand-in part: the image and media files of the replacement content server (stubs/).
// Images are placeholder pictures made on request at the asked size=WxH (PNG or JPEG); video
// segment and demo files are deterministic bytes of a computed size, so that resumed downloads
// get the same content.
package stubserver;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Assets {
    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();

    /** A placeholder image for key: a colour taken from the key, a lighter band and a border. */
    static byte[] image(String key, int w, int h, String format) {
        w = Math.max(1, Math.min(w, 2048));
        h = Math.max(1, Math.min(h, 2048));
        boolean jpg = format.startsWith("jp");
        String ck = key + "|" + w + "x" + h + "|" + jpg;
        byte[] b = CACHE.get(ck);
        if (b != null) return b;
        int hash = key.hashCode();
        Color c = Color.getHSBColor((hash & 0xffff) / 65536f, 0.45f, 0.8f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.brighter());
        g.fillRect(0, h / 3, w, Math.max(1, h / 3));
        g.setColor(c.darker());
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, jpg ? "jpg" : "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        b = out.toByteArray();
        if (CACHE.size() > 500) CACHE.clear();
        CACHE.put(ck, b);
        return b;
    }

    /**
     * The size in bytes of the media file named key (48 to 96 KB: more than the app writes at once,
     * 5 x 8 KiB, so that a transfer broken off leaves a part file to resume).
     */
    static int mediaSize(String key) {
        return 48000 + Math.floorMod(key.hashCode() * 0x9E3779B1, 48000);
    }

    /** Deterministic content of the media file named key: a text header, then pseudo-random bytes. */
    static byte[] media(String key) {
        byte[] b = new byte[mediaSize(key)];
        byte[] head = ("STUB MEDIA " + key + "\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, b, 0, Math.min(head.length, b.length));
        long x = key.hashCode();
        for (int k = head.length; k < b.length; k++) {
            x = x * 6364136223846793005L + 1442695040888963407L;
            b[k] = (byte) (x >>> 56);
        }
        return b;
    }
}
