/*
 * Builds vector icons at runtime from SVG path strings through pathIcon. Each one is a 24dp icon
 * on a 24 by 24 viewport, drawn as a single path with a black fill. Every icon is lazy, so its
 * path is parsed on first use and the same ImageVector is returned after that. The chart icon is
 * also exposed as Icons.Filled.chart, next to the library's icons.
 */
package com.welsalor.kasab.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Icons that material-icons-core lacks (Material's bar chart, visibility, visibility off and open
 * in new), as 24dp path icons.
 */
private fun pathIcon(name: String, path: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(addPathNodes(path), fill = SolidColor(Color.Black))
        .build()

/**
 * An extension property cannot hold a value, so this private lazy value stores the icon that the
 * getter below returns.
 */
private val chartIcon by lazy { pathIcon("Filled.Chart", "M4,9h4v11H4zM16,13h4v7h-4zM10,4h4v16h-4z") }

/**
 * Each read returns the one cached chartIcon instance rather than building a new one.
 */
val Icons.Filled.chart: ImageVector get() = chartIcon

/**
 * The string pieces are joined into one path. Each "M" starts a new subpath inside the same filled
 * shape.
 */
val eyeOn: ImageVector by lazy {
    pathIcon(
        "Filled.EyeOn",
        "M12,4.5C7,4.5 2.73,7.61 1,12c1.73,4.39 6,7.5 11,7.5s9.27,-3.11 11,-7.5c-1.73,-4.39 -6,-7.5 -11,-7.5z" +
            "M12,17c-2.76,0 -5,-2.24 -5,-5s2.24,-5 5,-5 5,2.24 5,5 -2.24,5 -5,5z" +
            "M12,9c-1.66,0 -3,1.34 -3,3s1.34,3 3,3 3,-1.34 3,-3 -1.34,-3 -3,-3z",
    )
}

/**
 * Built the same way as eyeOn: several subpaths joined into one string and filled as one path.
 */
val eyeOff: ImageVector by lazy {
    pathIcon(
        "Filled.EyeOff",
        "M12,7c2.76,0 5,2.24 5,5 0,0.65 -0.13,1.26 -0.36,1.83l2.92,2.92c1.51,-1.26 2.7,-2.89 3.43,-4.75" +
            " -1.73,-4.39 -6,-7.5 -11,-7.5 -1.4,0 -2.74,0.25 -3.98,0.7l2.16,2.16C10.74,7.13 11.35,7 12,7z" +
            "M2,4.27l2.28,2.28 0.46,0.46C3.08,8.3 1.78,10.02 1,12c1.73,4.39 6,7.5 11,7.5 1.55,0 3.03,-0.3" +
            " 4.38,-0.84l0.42,0.42L19.73,22 21,20.73 3.27,3 2,4.27z" +
            "M7.53,9.8l1.55,1.55c-0.05,0.21 -0.08,0.43 -0.08,0.65 0,1.66 1.34,3 3,3 0.22,0 0.44,-0.03" +
            " 0.65,-0.08l1.55,1.55c-0.67,0.33 -1.41,0.53 -2.2,0.53 -2.76,0 -5,-2.24 -5,-5 0,-0.79 0.2,-1.53 0.53,-2.2z" +
            "M11.84,9.02l3.15,3.15 0.02,-0.16c0,-1.66 -1.34,-3 -3,-3l-0.17,0.01z",
    )
}

/**
 * Two subpaths in one string, built lazily like the others.
 */
val openInNew: ImageVector by lazy {
    pathIcon(
        "Filled.OpenInNew",
        "M19,19H5V5h7V3H5c-1.11,0 -2,0.9 -2,2v14c0,1.1 0.89,2 2,2h14c1.1,0 2,-0.9 2,-2v-7h-2v7z" +
            "M14,3v2h3.59l-9.83,9.83 1.41,1.41L19,6.41V10h2V3h-7z",
    )
}
