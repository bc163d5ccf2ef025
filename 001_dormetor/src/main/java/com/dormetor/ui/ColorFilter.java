/*
 * Recolors pixels toward a target color. Each pixel's hue is replaced by the target hue, its
 * saturation is raised by the target saturation, and its brightness is either kept or replaced by
 * the target brightness, while alpha passes through.
 */
package com.dormetor.ui;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

public class ColorFilter extends RGBImageFilter {
    private float[] hsb = new float[3];
    private boolean skipGrays;
    private boolean keepBrightness;
    public float hFactor;
    public float sFactor;
    public float bFactor;

    public ColorFilter(Color c) {
        this(c, false, true);
    }

    public ColorFilter(Color c, boolean skipGrays, boolean keepBrightness) {
        this.skipGrays = skipGrays;
        this.keepBrightness = keepBrightness;

        float[] hsbvals = new float[3];
        Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsbvals);
        hFactor = hsbvals[0];
        sFactor = hsbvals[1];
        bFactor = hsbvals[2];
    }

    /**
     * Applies the default setup, with grays included and brightness kept, to a single color.
     */
    public static Color filter(Color c, Color with) {
        ColorFilter f = new ColorFilter(with);

        return new Color(f.filterRGB(0, 0, c.getRGB()));
    }

    public int filterRGB(int x, int y, int rgb) {
        // Keeps the alpha byte so the final OR can restore it.
        int a = rgb & (~0xffffff);
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;

        // With skipGrays set, pure grays such as (128,128,128) are returned untouched.
        if (skipGrays && (r == g) && (g == b)) {
            return rgb;
        }

        Color.RGBtoHSB(r, g, b, hsb);
        hsb[0] = hFactor;

        while (hsb[0] < 0) {
            hsb[0] += 1f;
        }

        // Additive and then clamped; for example, 0.5 + 0.7 gives 1.2, which is stored as 1.
        hsb[1] += sFactor;

        if (hsb[1] < 0f) {
            hsb[1] = 0f;
        } else if (hsb[1] > 1) {
            hsb[1] = 1f;
        }

        if (!keepBrightness) {
            hsb[2] = bFactor;
        }

        if (hsb[2] < 0f) {
            hsb[2] = 0f;
        } else if (hsb[2] > 1) {
            hsb[2] = 1f;
        }

        rgb = Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);

        return a | (rgb & 0xffffff);
    }
}
