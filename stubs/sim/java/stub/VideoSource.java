package stub;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in camera sensor: an H.264 stream, made with jcodec's encoder, of a generated picture: a
 * background colour of the device and channel, with their name and the time written on it.
 */
public class VideoSource {

    public static final int FPS = 5;

    private final String label;
    private final Color background;
    private final BufferedImage image;
    private final H264Encoder encoder = H264Encoder.createH264Encoder();
    private final ByteBuffer out;
    private final SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public VideoSource(String uid, String label, int channel, int width, int height) {
        this.label = label + " - CH " + (channel + 1);
        background = new Color(colorOf(uid, channel));
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        encoder.setKeyInterval(FPS);
        out = ByteBuffer.allocate(width * height * 3);
        clock.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** The picture's background colour (RGB) for a device's channel. */
    public static int colorOf(String uid, int channel) {
        float hue = ((uid + channel).hashCode() & 0xFFFF) / 65536f;
        return Color.HSBtoRGB(hue, 0.7f, 0.75f) & 0xFFFFFF;
    }

    /** The next frame, showing the time given (UTC). */
    public synchronized VideoEncoder.EncodedFrame frame(long millis) {
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, image.getHeight() / 14)));
        g.drawString(label, 6, image.getHeight() / 10);
        g.drawString(clock.format(new Date(millis)), 6, image.getHeight() * 2 / 10);
        g.dispose();
        out.clear();
        VideoEncoder.EncodedFrame f = encoder.encodeFrame(toPicture(image), out);
        byte[] data = new byte[f.getData().remaining()];
        f.getData().get(data);
        return new VideoEncoder.EncodedFrame(ByteBuffer.wrap(data), f.isKeyFrame());
    }

    /** RGB to full-range YCbCr 4:2:0, each sample stored less 128 as jcodec keeps them. */
    private static Picture toPicture(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        Picture p = Picture.create(w, h, ColorSpace.YUV420J);
        byte[] y = p.getPlaneData(0), u = p.getPlaneData(1), v = p.getPlaneData(2);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int rgb = img.getRGB(col, row);
                int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
                y[row * w + col] = (byte) ((77 * r + 150 * g + 29 * b >> 8) - 128);
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int c = (row >> 1) * (w >> 1) + (col >> 1);
                    u[c] = (byte) (-43 * r - 85 * g + 128 * b >> 8);
                    v[c] = (byte) (128 * r - 107 * g - 21 * b >> 8);
                }
            }
        }
        return p;
    }

    /** 200 ms of a 440 Hz tone, G.711 u-law at 8 kHz, starting at the given sample. */
    public static byte[] tone(long firstSample) {
        byte[] ulaw = new byte[1600];
        for (int i = 0; i < ulaw.length; i++) {
            double t = (firstSample + i) / 8000.0;
            ulaw[i] = ulaw((short) (Math.sin(2 * Math.PI * 440 * t) * 8000));
        }
        return ulaw;
    }

    private static byte ulaw(short sample) {
        int sign = sample < 0 ? 0x80 : 0;
        int magnitude = Math.min(Math.abs((int) sample), 32635) + 132;
        int exponent = 7;
        for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = magnitude >> (exponent + 3) & 0x0F;
        return (byte) ~(sign | exponent << 4 | mantissa);
    }
}
