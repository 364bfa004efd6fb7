package com.amplitude

/**
 * How a view's content is captured, which also decides how long ViewPrivacyResolver reuses its
 * plan.
 */
enum class MaskMode {
    /** Content on a separate surface (SurfaceView), copied asynchronously with PixelCopy. */
    Occlusion,

    /** Nothing to draw: the node's own properties (position, size, colour, text) show the view. */
    Metadata,

    /** Image content (an ImageView's image, a drawable background) drawn to a bitmap. */
    Geometry,

    /** A masked view: drawn as a solid fill, whatever it shows. */
    SimpleFill,

    /** An unmasked WebView: its page is recorded by the page itself, not drawn. */
    WebContent,
}
