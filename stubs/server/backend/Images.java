/*
 * Stand-in for the app's backend, which can't be had: the pictures of the replacement server.
 * Every image URL (logos, avatars, flags, joke and news pictures, banners) answers a small
 * solid-colour picture whose colour comes from the path, so different images differ. GIFs are
 * two-frame animations; PNG and JPEG are single pictures.
 */
package backend;

import org.w3c.dom.Node;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class Images {
    private static final Map<String, byte[]> CACHE = new HashMap<String, byte[]>();

    private Images() {
    }

    /** True for the paths this server answers with a picture. */
    static boolean isImage(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        return p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".gif")
                || p.startsWith("/user-pics/") || p.startsWith("/bundles/") || p.startsWith("/uploads/")
                || p.startsWith("/images/") || p.startsWith("/push/");
    }

    static String contentType(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        return "image/png";
    }

    static synchronized byte[] render(String path) throws IOException {
        byte[] b = CACHE.get(path);
        if (b != null) return b;
        String p = path.toLowerCase(Locale.ROOT);
        int w = 64, h = 64;
        if (p.contains("banner")) { w = 320; h = 50; }
        else if (p.contains("/humor/") || p.contains("/news/") || p.contains("/momentum/")) { w = 160; h = 120; }
        int hash = path.hashCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String type = contentType(path);
        if (type.equals("image/gif")) {
            gif(out, new BufferedImage[]{solid(w, h, colour(hash, 0f)), solid(w, h, colour(hash, 0.5f))});
        } else {
            ImageIO.write(solid(w, h, colour(hash, 0f)), type.equals("image/jpeg") ? "jpg" : "png", out);
        }
        b = out.toByteArray();
        CACHE.put(path, b);
        return b;
    }

    /** Hue from the path's hash, turned by hueShift (0.5 = the opposite colour). */
    private static Color colour(int hash, float hueShift) {
        float hue = ((hash >>> 8) & 0xFFFF) / 65535f + hueShift;
        float sat = 0.45f + (hash & 0x3F) / 63f * 0.4f;
        return Color.getHSBColor(hue, sat, 0.85f);
    }

    private static BufferedImage solid(int w, int h, Color c) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = c.getRGB();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        return img;
    }

    /** An endlessly looping GIF, half a second per frame. */
    private static void gif(ByteArrayOutputStream out, BufferedImage[] frames) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames.length; i++) {
                IIOMetadata md = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frames[i]), null);
                String format = md.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) md.getAsTree(format);
                IIOMetadataNode gce = child(root, "GraphicControlExtension");
                gce.setAttribute("disposalMethod", "none");
                gce.setAttribute("userInputFlag", "FALSE");
                gce.setAttribute("transparentColorFlag", "FALSE");
                gce.setAttribute("delayTime", "50");
                gce.setAttribute("transparentColorIndex", "0");
                if (i == 0) {
                    IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    loop.setUserObject(new byte[]{1, 0, 0});
                    child(root, "ApplicationExtensions").appendChild(loop);
                }
                md.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frames[i], null, md), null);
            }
            writer.endWriteSequence();
        } finally {
            ios.close();
            writer.dispose();
        }
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equalsIgnoreCase(name)) return (IIOMetadataNode) n;
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }
}
