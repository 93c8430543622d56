/*
 * Turns slider intensities into parameters for four GPUImage filters: brightness, contrast,
 * sharpness and saturation. A single lazily created instance builds one filter object per kind in
 * its constructor. adjust changes and returns that same object on every call, so a filter returned
 * earlier changes when the same kind is adjusted again. Brightness, contrast and saturation take a
 * signed intensity that adjust shifts into 0..100 before scaling; sharpness is passed through
 * unchanged.
 */
package club.cynotor.app.content_creator.controllers.filter;

import android.util.Log;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;

public class ColorStyleAdjuster {

    private Adjuster brightnessAdjuster;
    private Adjuster contrastAdjuster;
    private Adjuster sharpnessAdjuster;
    private Adjuster saturationAdjuster;

    public enum AdjustType {
        kBrightness,
        kContrast,
        kSharpness,
        kSaturation
    }

    private static volatile ColorStyleAdjuster instance = null;

    /**
     * Pairs one filter object with a rule that maps an intensity of 0..100 onto that filter's
     * parameter range.
     */
    private abstract class Adjuster<T extends GPUImageFilter> {
        private T image;

        /**
         * Linear map where 0 gives min, 100 gives max and 50 the midpoint; (max - min) is a float,
         * so the division is not an integer one. For example, 75 over -0.18..0.18 gives 0.36 * 75
         * / 100 - 0.18 = 0.09.
         */
        protected float scale(int intensity, float min, float max) {
            return (max - min) * intensity / 100 + min;
        }

        /**
         * The cast to T is unchecked, so the filter must be of the subclass's type; a mismatch
         * only shows up when apply calls the typed setter. Returns this so the constructor can
         * chain it.
         */
        public Adjuster<T> setImage(GPUImageFilter image) {
            this.image = (T) image;
            return this;
        }

        public abstract void apply(int intensity);

        public T getImage() {
            return image;
        }
    }

    private class BrightnessAdjuster extends Adjuster<GPUImageBrightnessFilter> {

        @Override
        public void apply(int intensity) {
            // The midpoint intensity 50 gives 0.
            float result = scale(intensity,-0.18f, 0.18f);
            getImage().setBrightness(result);
            Log.e("ColorStyleAdjuster", "brightness = " + result);
        }
    }

    private class ContrastAdjuster extends Adjuster<GPUImageContrastFilter> {

        @Override
        public void apply(int intensity) {
            // The midpoint intensity 50 gives 1.0.
            float result = scale(intensity,0.65f, 1.35f);
            getImage().setContrast(result);
            Log.e("ColorStyleAdjuster", "contrast = " + result);
        }
    }

    private class SharpnessAdjuster extends Adjuster<GPUImageSharpenFilter> {

        @Override
        public void apply(int intensity) {
            // Receives the raw intensity from adjust, so 0 gives 0 and 100 gives 0.8.
            float result = scale(intensity,0.0f, 0.8f);
            getImage().setSharpness(result);
            Log.e("ColorStyleAdjuster", "sharpness = " + result);
        }
    }

    private class SaturationAdjuster extends Adjuster<GPUImageSaturationFilter> {

        @Override
        public void apply(int intensity) {
            // The midpoint intensity 50 gives 1.0.
            float result = scale(intensity,0.1f, 1.9f);
            getImage().setSaturation(result);
            Log.e("ColorStyleAdjuster", "saturation = " + result);
        }
    }


    /**
     * Each adjuster gets its own filter here, once; later adjust calls reuse these objects instead
     * of creating new ones.
     */
    private ColorStyleAdjuster() {
        brightnessAdjuster = new BrightnessAdjuster().setImage(new GPUImageBrightnessFilter());
        contrastAdjuster = new ContrastAdjuster().setImage(new GPUImageContrastFilter());
        sharpnessAdjuster = new SharpnessAdjuster().setImage(new GPUImageSharpenFilter());
        saturationAdjuster = new SaturationAdjuster().setImage(new GPUImageSaturationFilter());
    }

    /**
     * Double-checked creation: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads from both constructing one.
     */
    public static ColorStyleAdjuster getInstance() {
        if (instance == null) {
            synchronized (ContrastAdjuster.class) {
                if (instance == null) {
                    instance = new ColorStyleAdjuster();
                }
            }
        }
        return instance;
    }


    /**
     * Maps -100..100 to 0..100 by (intensity + 100) / 2, truncated by the int cast. For example,
     * -33 gives 33, and brightness becomes 0.36 * 33 / 100 - 0.18 ≈ -0.061. A null type throws
     * NullPointerException at the switch.
     */
    public GPUImageFilter adjust(AdjustType type, int intensity) {

        switch (type) {
            case kBrightness:
                brightnessAdjuster.apply((int)((intensity + 100) * 1.0f / 2));
                return brightnessAdjuster.getImage();
            case kContrast:
                contrastAdjuster.apply((int)((intensity + 100) * 1.0f / 2));
                return contrastAdjuster.getImage();
            case kSharpness:
                sharpnessAdjuster.apply(intensity);
                return sharpnessAdjuster.getImage();
            case kSaturation:
                saturationAdjuster.apply((int)((intensity + 100) * 1.0f / 2));
                return saturationAdjuster.getImage();
            default:
                break;
        }

        // Reached only for a constant with no case; returns a new base filter rather than a shared
        // one.
        return new GPUImageFilter();
    }


}
