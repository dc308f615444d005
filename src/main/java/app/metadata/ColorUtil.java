package app.metadata;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * Color conversion utilities; the HSL conversions write into caller-provided arrays.
 */
public final class ColorUtil {

    private ColorUtil() {}

    /**
     * Applies an alpha fraction [0.0..1.0] to the given color while
     * preserving its RGB components.
     */
    public static Color withAlpha(@NotNull Color base, float fraction) {
        // Truncates rather than rounds, so 0.5 gives alpha 127; a NaN fraction casts to 0. The
        // clamps keep fractions outside 0..1 within the valid alpha range.
        int a = (int) (fraction * 255.0F);
        if (a > 255) a = 255;
        if (a < 0) a = 0;
        return new Color(base.getRed(), base.getGreen(), base.getBlue(), a);
    }

    /**
     * Converts a 0–255 sRGB triplet to HSL, writing the result into the
     * provided output array at indices 0 (hue, 0..1), 1 (saturation, 0..1),
     * and 2 (lightness, 0..1).
     *
     * @param red    red component 0–255
     * @param green  green component 0–255
     * @param blue   blue component 0–255
     * @param out    output array of length 3
     */
    public static void rgbToHsl(int red, int green, int blue, float @NotNull [] out) {
        // Out-of-range components are clamped, not rejected, so 300 is treated as 255.
        if (red < 0) red = 0; else if (red > 255) red = 255;
        if (green < 0) green = 0; else if (green > 255) green = 255;
        if (blue < 0) blue = 0; else if (blue > 255) blue = 255;

        float r = red / 255.0F;
        float g = green / 255.0F;
        float b = blue / 255.0F;

        float rgbMin, rgbMax;
        if (r > g) {
            rgbMax = r;
            rgbMin = g;
        } else {
            rgbMax = g;
            rgbMin = r;
        }
        if (b > rgbMax) {
            rgbMax = b;
        }
        if (b < rgbMin) {
            rgbMin = b;
        }

        float c = rgbMax - rgbMin;
        float hue;
        float saturation;
        float lightness = (rgbMax + rgbMin) / 2;

        // A spread of 0.01 or less counts as gray, with hue and saturation 0. For example,
        // (128,128,130) has c ≈ 0.0078.
        if (c - 0.01f <= 0) {
            hue = 0;
            saturation = 0;
        } else {
            // The formula is split at lightness 0.5 so saturation stays in 0..1 on both the dark
            // and the light half.
            if (lightness < 0.5f) {
                assert (rgbMax + rgbMin) != 0;
                saturation = c / (rgbMax + rgbMin);
            } else {
                saturation = c / (2 - rgbMax - rgbMin);
            }

            assert c > 0;
            float rf = (((rgbMax - r) / 6.0F) + (c / 2.0F)) / c;
            float gf = (((rgbMax - g) / 6.0F) + (c / 2.0F)) / c;
            float bf = (((rgbMax - b) / 6.0F) + (c / 2.0F)) / c;

            if (r == rgbMax) hue = bf - gf;
            else if (g == rgbMax) hue = (1.0f / 3.0f) + rf - bf;
            else hue = (2.0f / 3.0f) + gf - rf;

            // Brings hue back into 0..1 after the channel offsets. For example, red as max with b
            // > g gives a small negative hue that wraps near 1.
            if (hue < 0) hue += 1;
            if (hue > 1) hue -= 1;
        }

        out[0] = hue;
        out[1] = saturation;
        out[2] = lightness;
    }

    /**
     * Converts HSL (0..1) to 0–255 sRGB triplet into the provided output
     * array at indices 0 (red), 1 (green), 2 (blue).
     */
    public static void hslToRgb(float hue, float saturation, float lightness, int @NotNull [] out) {
        // Hue is clamped, not wrapped, so 1.2 becomes 1, not 0.2.
        if (hue < 0) hue = 0; else if (hue > 1) hue = 1;
        if (saturation < 0) saturation = 0; else if (saturation > 1) saturation = 1;
        if (lightness < 0) lightness = 0; else if (lightness > 1) lightness = 1;

        int r;
        int g;
        int b;
        // Near-zero saturation gives gray. Casts truncate, so lightness 0.5 gives 127 on all
        // channels.
        if (saturation - 0.01f <= 0) {
            r = (int) (lightness * 255.0f);
            g = (int) (lightness * 255.0f);
            b = (int) (lightness * 255.0f);
        } else {
            float q;
            if (lightness < 0.5f) q = (lightness * (1 + saturation));
            else q = (lightness + saturation - (lightness * saturation));
            float p = 2 * lightness - q;
            r = (int) (255.0f * hueToRgbChannel(p, q, hue + (1.0f / 3.0f)));
            g = (int) (255.0f * hueToRgbChannel(p, q, hue));
            b = (int) (255.0f * hueToRgbChannel(p, q, hue - (1.0f / 3.0f)));
        }

        out[0] = r;
        out[1] = g;
        out[2] = b;
    }

    private static float hueToRgbChannel(float p, float q, float t) {
        // Callers pass hue ± 1/3 with hue in 0..1, so t lies in -1/3..4/3 and one shift brings it
        // into 0..1.
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        if (6 * t < 1) return p + ((q - p) * 6 * t);
        if (2 * t < 1) return q;
        if (3 * t < 2) return p + ((q - p) * ((2.0f / 3.0f) - t) * 6);
        return p;
    }
}
