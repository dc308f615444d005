package app.metadata;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageProducer;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The raster helpers below cast to DataBufferInt and SinglePixelPackedSampleModel. Any other
 * raster layout fails with ClassCastException.
 */
public final class ImageUtil {

    @NotNull
    public static BufferedImage createImageForSurface(@NotNull Canvas canvas, double scaleX, double scaleY) {
        return createImageForTransform(canvas.getTransform(), scaleX, scaleY);
    }

    @NotNull
    public static BufferedImage createBlankImage(int width, int height) {
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
    }

    /**
     * Returns a new image in TYPE_INT_ARGB_PRE format.
     *
     * @param trans the transform whose scale determines the image size, may be null
     * @param scaleX factor applied to the horizontal size of the image
     * @param scaleY factor applied to the vertical size of the image
     * @return a new BufferedImage
     */
    @NotNull
    public static BufferedImage createImageForTransform(@Nullable AffineTransform trans, double scaleX, double scaleY) {
        // Rounds up so a fractional size still gets a whole pixel: scale 2 × 10.3 = 20.6 gives 21.
        // A width or height of 0 or less makes the BufferedImage constructor throw
        // IllegalArgumentException.
        int width = (int) Math.ceil(TransformUtil.horizontalScale(trans) * scaleX);
        int height = (int) Math.ceil(TransformUtil.verticalScale(trans) * scaleY);
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
    }

    /**
     * Returns a new image in TYPE_BYTE_GRAY format.
     *
     * @param trans the transform whose scale determines the image size, may be null
     * @param scaleX factor applied to the horizontal size of the image
     * @param scaleY factor applied to the vertical size of the image
     * @return a new BufferedImage
     */
    @NotNull
    public static BufferedImage createGrayImageForTransform(@Nullable AffineTransform trans, double scaleX, double scaleY) {
        int width = (int) Math.ceil(TransformUtil.horizontalScale(trans) * scaleX);
        int height = (int) Math.ceil(TransformUtil.verticalScale(trans) * scaleY);
        return new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
    }

    public static int[] getPixelData(@NotNull Raster raster) {
        // Returns bank 0's array itself, so writes go straight into the image's pixels.
        return ((DataBufferInt) raster.getDataBuffer()).getBankData()[0];
    }

    public static int getPixelOffset(@NotNull Raster raster) {
        DataBufferInt db = (DataBufferInt)raster.getDataBuffer();
        SinglePixelPackedSampleModel sm = (SinglePixelPackedSampleModel) raster.getSampleModel();
        // Index of the raster's first pixel in the bank array. For a child raster, min and
        // translate differ, so this is not 0.
        return db.getOffset()+
                sm.getOffset(raster.getMinX() - raster.getSampleModelTranslateX(),
                        raster.getMinY() - raster.getSampleModelTranslateY());
    }

    public static int getScanlineGap(@NotNull Raster raster) {
        // Ints to skip after each row: stride 100 with width 80 gives 20.
        return getScanlineStride(raster) - raster.getWidth();
    }

    public static int getScanlineStride(@NotNull Raster raster) {
        return ((SinglePixelPackedSampleModel) raster.getSampleModel()).getScanlineStride();
    }

    @NotNull
    public static BufferedImage renderImage(@NotNull ImageSource source, @NotNull ImageProducer producer) {
        Image image = source.getImageFactory().createImage(producer);
        // The image's own width and height are passed as the scale factors.
        BufferedImage bi = createImageForTransform(null, image.getWidth(null), image.getHeight(null));
        Graphics2D g = GraphicsUtil.createGraphics(bi);
        g.drawImage(image, null, null);
        // The graphics is disposed before returning, so callers get only the finished image.
        g.dispose();
        return bi;
    }
}
