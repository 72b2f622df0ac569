/*
 * Defines a shared brand palette and gradient brush, plus four composables that draw the app's
 * branding. The top bar lays a transparent Material3 TopAppBar over a Box painted with the
 * gradient, and it reuses BrandBadge either as the title or as a trailing action. The footer and
 * the mark wrap logo images in clipped, padded chips. In each chip the modifier order matters:
 * clip comes before background so the fill is rounded, and padding comes after background so the
 * margin takes the chip's colour.
 */
package nz.co.valdevia.cocktailparty

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Brand colours.
val BrandNavy = Color(0xFF081C2F)
val BrandBlue = Color(0xFF0F4C81)
val BrandRoyal = Color(0xFF2563EB)
val BrandSky = Color(0xFF0284C7)
val BrandOrange = Color(0xFFFF5A1F)
val BrandBackground = Color(0xFFF8FAFC)

/**
 * With no start or end given, the gradient runs across the whole drawn area from top-left to
 * bottom-right, with the three colours spread evenly and the middle one at the halfway point.
 */
val BrandGradient = Brush.linearGradient(
    colors = listOf(BrandNavy, BrandBlue, BrandRoyal),
)

/**
 * Branded top bar — the logo badge when [title] is null; otherwise the title (leading, ellipsised)
 * plus a right-aligned logo badge. Pass [navigation] for a navigation icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrandTopBar(
    title: String? = null,
    navigation: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The gradient is on the enclosing Box because TopAppBar colours take a single Color; both
    // container colours below are transparent, so the gradient shows through whether or not the
    // bar is scrolled.
    Box(modifier = Modifier.background(BrandGradient)) {
        // Caller actions come first in the actions row, and the badge is appended after them only
        // when a title fills the title slot, so the badge is drawn once either way.
        TopAppBar(
            title = {
                if (title == null) {
                    // Without a title, the badge fills the title slot at 48dp, taller than the
                    // 34dp trailing badge used alongside a title.
                    BrandBadge(modifier = Modifier.height(48.dp))
                } else {
                    // A single line with ellipsis keeps a long title from wrapping inside the bar
                    // and crowding the caller's actions and the trailing badge.
                    Text(
                        text = title,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            },
            navigationIcon = navigation,
            actions = {
                actions()
                if (title != null) BrandBadge(modifier = Modifier.padding(end = 12.dp).height(34.dp))
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
                scrolledContainerColor = Color.Transparent,
                navigationIconContentColor = Color.White,
                titleContentColor = Color.White,
                actionIconContentColor = Color.White,
            ),
        )
    }
}

/**
 * "Brought to you by" sponsor credit — a small tag above the sponsor logo, on a pill that uses
 * the same brand gradient as [BrandTopBar].
 */
@Composable
fun ValdeviaFooter(modifier: Modifier = Modifier) {
    // The outer Box spans the full width only to centre the pill; the pill itself wraps its
    // content.
    Box(modifier = modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        // Clipping before the background cuts the gradient to the rounded shape; the padding added
        // afterwards shows as a gradient margin around the text and logo.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(BrandGradient)
                .padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // White at 0.85 alpha makes the tag slightly dimmer than the fully white text in the
            // top bar.
            Text(
                text = "Brought to you by",
                style = MaterialTheme.typography.labelSmall,
                color = Color.White.copy(alpha = 0.85f),
            )
            // Fit scales the logo to the 48dp height while keeping its aspect ratio, so the pill's
            // width follows the image.
            Image(
                painter = painterResource(R.drawable.cp_valdevia),
                contentDescription = "Harbourline",
                modifier = Modifier.height(48.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/** Small logo badge on a white chip, used in the top bar. */
@Composable
fun BrandBadge(modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, so a height such as 48dp from BrandTopBar sets the
    // outer bounds. The clip, white fill and padding then work inside it, leaving the logo 44dp
    // tall after 2dp top and bottom padding.
    Image(
        painter = painterResource(R.drawable.cp_logo),
        contentDescription = "Cocktail Party",
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        contentScale = ContentScale.Fit,
    )
}

/** Larger logo mark on a white chip, centred in its box. */
@Composable
fun BrandMark(modifier: Modifier = Modifier.size(96.dp)) {
    // The 96dp default applies only when no modifier is passed; any caller modifier replaces it
    // entirely.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // fillMaxHeight ties the chip to the box height. In the default 96dp box, the 6dp vertical
        // padding leaves 84dp for the logo, whose width then follows its aspect ratio.
        Image(
            painter = painterResource(R.drawable.cp_logo),
            contentDescription = "Cocktail Party",
            modifier = Modifier
                .fillMaxHeight()
                .clip(RoundedCornerShape(24.dp))
                .background(Color.White)
                .padding(horizontal = 20.dp, vertical = 6.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
