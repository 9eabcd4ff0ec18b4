/*
 * Holds the string keys that name each render target and filter, and the keys of the parameters
 * each one reads. They are grouped as nested interfaces whose fields are implicitly public static
 * final constants. Every nested interface except FramebufferTarget and ForegroundTarget extends
 * BaseTarget, so its key set also includes the inherited max-draw-count, width and height keys,
 * reachable through the sub-interface as in BlurFilter.width.
 */
package com.belribex.flutter_wg;

public interface TargetFactory {
    /**
     * Keys shared by every interface that extends this one. It declares no name key, so each
     * sub-interface's own name field hides nothing.
     */
    interface BaseTarget {
        String maxDrawCount = "max_draw_count";
        String width = "width";
        String height = "height";
    }

    /**
     * Does not extend BaseTarget, so it carries no width, height or max-draw-count keys, only its
     * name and the use-matrix key.
     */
    interface FramebufferTarget {
        String name = "framebuffer_target";
        String useMatrix = "use_matrix";
    }

    interface ForegroundTarget {
        String name = "foreground_target";
        String isFillScreen = "is_fill_screen";
    }

    interface PassThroughFilter extends BaseTarget {
        String name = "pass_through_filter";
    }

    interface MvpFilter extends BaseTarget {
        String name = "mvp_filter";
        String matrix = "matrix";
    }

    /**
     * The lut key names a texture id. identity has the same string value as
     * AdjustTemperatureTarget.lut_intensity, so both constants resolve to one parameter name.
     */
    interface LutFilter extends BaseTarget {
        String name = "lookup_filter";
        String lut = "lut_texture_id";
        String identity = "lut_identity";
    }

    interface GreyFilter extends BaseTarget {
        String name = "grey_filter";
    }

    interface InvertFilter extends BaseTarget {
        String name = "invert_filter";
    }

    interface PixelFilter extends BaseTarget {
        String name = "pixelate_filter";
        String pixelSize = "pixel_size";
    }

    interface BlurFilter extends BaseTarget {
        String name = "blur_filter";
        String widthFactor = "width_factor";
        String heightFactor = "height_factor";
    }

    /**
     * Names two texture-id parameters, one for the mask and one for the effect, alongside the
     * inherited size keys.
     */
    interface MaskFilter extends BaseTarget {
        String name = "mask_filter";
        String maskTexture = "mask_texture_id";
        String effectTexture = "effect_texture_id";
    }

    interface BorderMaskFilter extends BaseTarget {
        String name = "border_mask_filter";
        String maskMatrix = "mask_matrix";
        String maskColor = "mask_user_color";
    }

    /**
     * The intensity value here is the same string used by the brightness, contrast, saturation,
     * fade, grain, temperature, sharpen, vignette, structure and adjust-temperature interfaces, so
     * the key string alone does not say which filter it belongs to.
     */
    interface BlendFilter extends BaseTarget {
        String name = "blend_filter";
        String intensity = "intensity";
        String blendMode = "blend_mode";
        String blendTextureId = "blend_texture_id";
        String needPrevMultiply = "need_prev_multiply";
    }

    interface BlendTarget extends BaseTarget {
        String name = "blend_target";
        String useMatrixForBlend = "use_matrix_for_blend";
    }

    interface BrightnessFilter extends BaseTarget {
        String name = "brightness_filter";
        String intensity = "intensity";
    }

    interface ContrastFilter extends BaseTarget {
        String name = "contrast_filter";
        String intensity = "intensity";
    }

    interface SaturationFilter extends BaseTarget {
        String name = "saturation_filter";
        String intensity = "intensity";
    }

    interface ColorFilter extends BaseTarget {
        String name = "color_filter";
        String rgba = "color";
    }

    interface TransparentFilter extends BaseTarget {
        String name = "transparent_filter";
        String transparentValue = "transparent_value";
    }

    interface FadeFilter extends BaseTarget {
        String name = "fade_filter";
        String intensity = "intensity";
    }

    interface GrainFilter extends BaseTarget {
        String name = "grain_filter";
        String intensity = "intensity";
    }

    interface TemperatureFilter extends BaseTarget {
        String name = "temperature_filter";
        String intensity = "intensity";
    }

    interface SharpenFilter extends BaseTarget {
        String name = "sharpen_filter";
        String intensity = "intensity";
    }

    interface VignetteFilter extends BaseTarget {
        String name = "vignette_filter";
        String intensity = "intensity";
    }

    interface StructureFilter extends BaseTarget {
        String name = "structure_filter";
        String intensity = "intensity";
        String blur_texture = "blur_texture";
        String brightness_texture = "brightness_texture";
    }

    /**
     * StructureFilter and StructureTarget name separate key sets: the filter has blur and
     * brightness texture keys, while the target has blur width and height keys.
     */
    interface StructureTarget extends BaseTarget {
        String name = "structure_target";
        String blurWidth = "blur_width";
        String blurHeight = "blur_height";
    }

    /**
     * Names two LUT texture-id keys, cold and warm, plus both a LUT intensity key and a general
     * intensity key.
     */
    interface AdjustTemperatureTarget extends BaseTarget {
        String name = "adjust_temperature_target";
        String cold_lut = "cold_lut_texture_id";
        String warm_lut = "warm_lut_texture_id";
        String lut_intensity = "lut_identity";
        String intensity = "intensity";
    }

    /**
     * Uses the same width_factor and height_factor strings as BlurFilter while naming a different
     * filter.
     */
    interface GaussianBlurFilter extends BaseTarget {
        String name = "gaussian_blur_filter";
        String widthFactor = "width_factor";
        String heightFactor = "height_factor";
    }
}
