/*
 * Turns a SemanticsNode tree into a MobileNodeTree whose nodes carry a tag name, an HTML-style
 * attribute map with an inline CSS style string, and their children. buildNodeTree recurses over
 * childNodes and calls buildAttributes for each node, and every call shares one imageContent list.
 * A node's children are built before its own attributes, so images are collected in post-order.
 * buildImageStyle renders a CSS class rule for an encoded image. styleMapToString and inlineStyle
 * write maps as key:value; pairs and drop null values.
 */
package com.amplitude

internal object MobileNodeConverter {

    /**
     * Appended last to the style of placeholder nodes (isVisible marks them). As the later
     * declaration, its background-color overrides the node's own.
     */
    private val defaultStyles = mapOf(
        "background-color" to "#DEDFE2",
        "background-image" to "url(https://static.amplitude.com/onenav/static/img/image-not-supported.svg)",
        "background-size" to "clamp(64px, 20%, 80%)",
        "background-repeat" to "no-repeat",
        "background-position" to "center",
        "border" to "dotted",
        "border-width" to "2px",
        "border-color" to "red",
    )

    /**
     * Besides returning the attributes, this appends at most one ImageContent to imageContent. The
     * style pieces are joined in a fixed order, and later CSS declarations win, so reordering them
     * changes which values apply.
     */
    fun buildAttributes(mobileNode: SemanticsNode, imageContent: MutableList<ImageContent>): AttributeMap {
        val classes = mutableListOf<String>()

        // A null backgroundColor leaves a null value here, which styleMapToString leaves out.
        val styles = mutableMapOf<String, Any?>(
            "background-color" to mobileNode.backgroundColor?.let { HexColorFormat.formatHex(it) },
            "opacity" to mobileNode.alpha,
        )

        var hasPadding = false
        // Padding is undone with negative margins that carry no unit: paddingLeft 8 and paddingTop
        // 0 give margin-top:0 and margin-left:-8.
        if (mobileNode.paddingLeft != 0 || mobileNode.paddingTop != 0) {
            hasPadding = true

            styles["margin-top"] = "${-mobileNode.paddingTop}"
            styles["margin-left"] = "${-mobileNode.paddingLeft}"
        }

        if (mobileNode.rotation != null) {
            styles["transform"] = "rotate(${mobileNode.rotation}deg)"
        }
        if (mobileNode.isClipChildren) {
            // With padding, the clip is a rectangle that starts at the padding offset and is width
            // by height; without padding, overflow:clip clips to the element box.
            if (hasPadding) {
                styles["clip-path"] = "xywh(${mobileNode.paddingLeft}px ${mobileNode.paddingTop}px ${mobileNode.width}px ${mobileNode.height}px)"
            } else {
                styles["overflow"] = "clip"
            }
        }

        // Build rounded borders
        val borders: InlineStyle = mutableMapOf(
            "border-top-left-radius" to null,
            "border-top-right-radius" to null,
            "border-bottom-right-radius" to null,
            "border-bottom-left-radius" to null,
        )

        var inlineStyles = inlineStyle(
            "position" to "absolute",
            "left" to "${mobileNode.x}px",
            "top" to "${mobileNode.y}px",
            "width" to "${mobileNode.width}px",
            "height" to "${mobileNode.height}px",
        )

        // toInt truncates toward zero, so elevation 2.7 gives z-index 2 and elevation 0.5 gives 0.
        if (mobileNode.elevation != 0f) {
            // CSS z-index takes whole numbers only.
            inlineStyles += inlineStyle("z-index" to mobileNode.elevation.toInt())
        }

        val transform2DStyles = mutableMapOf<String, String>()
        val m = mobileNode.transform
        // Null or identity matrices add no transform; the three perspective values are read but
        // not written to CSS.
        if (m != null && !m.isIdentity()) {
            val v = FloatArray(9)
            m.getValues(v)
            // Android Matrix values: [scaleX, skewX, transX, skewY, scaleY, transY, persp0, persp1, persp2]
            // CSS matrix(a, b, c, d, e, f) maps to: a=scaleX, b=skewY, c=skewX, d=scaleY, e=transX, f=transY
            transform2DStyles["transform"] = "matrix(${v[0]}, ${v[3]}, ${v[1]}, ${v[4]}, ${v[2]}, ${v[5]})"
            // Anchor transform at top-left
            transform2DStyles["transform-origin"] = "0 0"
        }

        // Only nodes with a renderedStyle get a class. Its name comes from the encoded image's
        // hash and is stored in ImageContent next to the image. The background entries stretch the
        // image over the whole box.
        mobileNode.renderedStyle?.let { renderedStyle ->
            val encodedImage = ImageEncoder.encode(renderedStyle)

            // use the style hash as a class name
            val className = "bg-${encodedImage.hash}"
            classes.add(className)
            imageContent.add(ImageContent(encodedImage, className))

            transform2DStyles["background-repeat"] = "no-repeat"
            transform2DStyles["background-position"] = "center"
            transform2DStyles["background-size"] = "100% 100%"
        }

        // The borders map holds only null radii, so that piece is always empty here; the
        // placeholder defaults are added last, and only when isVisible is true.
        val styleAttr =
            inlineStyles + styleMapToString(transform2DStyles) + styleMapToString(borders, "px") +
                styleMapToString(styles) + if (mobileNode.isVisible) styleMapToString(defaultStyles) else ""

        var result: MutableMap<String, Any?> = mutableMapOf()

        // viewId goes through three regex replacements in a fixed order. A null viewId leaves
        // data-resource-name as a null entry in the map.
        val resourceName = mobileNode.viewId?.replace(ResourceNamePatterns.firstPass, ResourceNamePatterns.replacement)
            ?.replace(ResourceNamePatterns.secondPass, ResourceNamePatterns.replacement)
            ?.replace(ResourceNamePatterns.thirdPass, ResourceNamePatterns.replacement)

        result.putAll(
            mutableMapOf(
                "id" to mobileNode.nodeId,
                "style" to styleAttr,
                "data-view-class" to mobileNode.viewClassName,
                "mobile-id" to mobileNode.nodeId,
                "data-resource-name" to resourceName,
            ),
        )

        if (mobileNode.tagName == "iframe") {
            result =
                (result + ("sandbox" to "allow-same-origin") + ("scrolling" to "no")).toMutableMap()
        }

        // Only the renderedStyle branch adds to classes, so class is set only on nodes that have
        // an image.
        if (classes.isNotEmpty()) {
            result = (result + ("class" to classes.joinToString(" "))).toMutableMap()
        }

        if (mobileNode.text != null) {
            result = (result + ("data-handler" to mobileNode.text)).toMutableMap()
        }

        return result
    }

    /**
     * Produces one CSS class rule: the selector is .identifier, the image is inlined as a base64
     * WebP data URL, and the flex and background declarations follow. When the base64 field equals
     * the fixed icon address checked below, one extra background declaration is appended.
     */
    fun buildImageStyle(encodedImage: EncodedImage, identifier: String): String {
        val imageStyle = inlineStyle(
            "display" to "flex",
            "align-items" to "stretch",
            "justify-content" to "center",
            "background-size" to "contain",
            "background-repeat" to "none",
        )

        val extra = mutableListOf<String>()

        if (encodedImage.base64 == "https://static.amplitude.com/onenav/static/img/image-icon.svg") {
            extra.add(
                inlineStyle(
                    "background" to "#ebf5ff",
                ),
            )
        }

        val extraStyle = extra.joinToString("\n")

        return ".$identifier { " +
            "background-image: url(data:image/webp;base64,${encodedImage.base64}); " +
            "$imageStyle $extraStyle}"
    }

    /**
     * Keys are read in the map's iteration order, which for mutableMapOf is insertion order. Null
     * values are skipped and valueSuffix follows each value: a to 1 and b to null with suffix px
     * give a:1px;, and an empty map gives "".
     */
    private fun styleMapToString(inlineStyle: Map<String, Any?>, valueSuffix: String = ""): String {
        var stringStyle = ""
        inlineStyle.keys.forEach { key ->
            if (inlineStyle[key] != null) {
                stringStyle += "$key:${inlineStyle[key]}$valueSuffix;"
            }
        }
        return stringStyle
    }

    /**
     * A duplicate key keeps its first position but takes the last value; no pairs at all gives an
     * empty string.
     */
    private fun inlineStyle(vararg properties: Pair<String, Any?>): String {
        return when (properties.isNotEmpty()) {
            true -> styleMapToString(mutableMapOf(*properties))
            false -> ""
        }
    }

    /**
     * Recursion depth equals tree depth. Because buildAttributes runs after the children loop, a
     * parent's image is appended after the images of all its descendants.
     */
    fun buildNodeTree(
        mobileNode: SemanticsNode,
        imageContent: MutableList<ImageContent>,
    ): MobileNodeTree {
        val children: MutableList<MobileNodeTree> = mutableListOf()

        if (mobileNode.childNodes.isNotEmpty()) {
            mobileNode.childNodes.forEach { child ->
                children.add(buildNodeTree(child, imageContent))
            }
        }

        return MobileNodeTree(
            mobileNode.id,
            mobileNode.tagName,
            buildAttributes(mobileNode, imageContent),
            children,
        )
    }
}
