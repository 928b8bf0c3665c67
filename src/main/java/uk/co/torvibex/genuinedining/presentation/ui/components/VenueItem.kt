/*
 * Draws one venue as a list row: a peach badge with the day and month of the next audit, the venue
 * name stretched across the free width, an optional sync-state mark and an optional chevron. The
 * condition "schedule not completed and hasSynced" appears twice, once enabling the click and once
 * showing the chevron, so both must change together or the row will look tappable when it is not.
 * A preview renders a sample venue inside the theme.
 */
package uk.co.torvibex.genuinedining.presentation.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import io.sentry.compose.SentryModifier.sentryTag

import java.time.LocalDate
import java.time.ZoneId

import uk.co.torvibex.bootstrap.ui.theme.Margin
import uk.co.torvibex.genuinedining.R
import uk.co.torvibex.genuinedining.data.app.model.VenueIndex
import uk.co.torvibex.genuinedining.presentation.ui.auditDateFormatterDay
import uk.co.torvibex.genuinedining.presentation.ui.auditDateFormatterMonth
import uk.co.torvibex.genuinedining.presentation.ui.theme.GenuineDiningTheme

/**
 * Sample data is synced, not failed and has a null schedule, so the preview shows the chevron and
 * no sync mark.
 */
@Preview
@Composable
private fun Preview() {
    GenuineDiningTheme {
        VenueItem(
            venue = VenueIndex(
                id = 123L,
                name = "Example Venue",
                hasSynced = true,
                hasFailedSync = false,
                nextAuditDate = LocalDate.of(2024, 9, 27).atStartOfDay(ZoneId.systemDefault()),
                isOverdue = false,
                schedule = null,
                lastAuditScore = null
            ),
            onClick = {}
        )
    }
}

/**
 * The click is enabled only when the schedule's completedAt is null and hasSynced is true; a null
 * schedule counts as not completed, so an unscheduled synced venue is still tappable.
 */
@Composable
fun VenueItem(
    venue: VenueIndex,
    onClick: () -> Unit
) = Row(
    modifier = Modifier
        .sentryTag("VenueItem")
        .clickable(
            enabled = venue.schedule?.completedAt == null && venue.hasSynced,
            onClick = onClick
        )
        .padding(horizontal = Margin.MEDIUM),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(
        space = Margin.MEDIUM
    )
) {
    // Fixed 60dp square, so long formatted day or month text must fit that size.
    Column(
        modifier = Modifier
            .size(60.dp)
            .background(
                color = GenuineDiningTheme.colors.peach,
                shape = RoundedCornerShape(Margin.SMALL)
            )
            .sentryTag("VenueItem"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Both badge lines format the same nextAuditDate with two different formatters, day on top
        // and month below.
        Text(
            text = auditDateFormatterDay.format(venue.nextAuditDate),
            modifier = Modifier.sentryTag("VenueItem"),
            style = GenuineDiningTheme.typography.heading1,
            color = GenuineDiningTheme.colors.primary
        )
        Text(
            text = auditDateFormatterMonth.format(venue.nextAuditDate),
            modifier = Modifier.sentryTag("VenueItem"),
            style = GenuineDiningTheme.typography.footnoteBold,
            color = GenuineDiningTheme.colors.dark
        )
    }

    // Weight 1 lets the name take the space left after the badge and trailing icons.
    Text(
        text = venue.name,
        modifier = Modifier
            .weight(1f)
            .sentryTag("VenueItem"),
        color = GenuineDiningTheme.colors.dark
    )

    // A failed sync takes precedence, so with hasFailedSync true and hasSynced false only the fail
    // icon appears, not the spinner.
    if (venue.hasFailedSync) {
        Icon(
            painter = painterResource(R.drawable.ic_sync_fail),
            contentDescription = null,
            modifier = Modifier.sentryTag("VenueItem"),
            tint = GenuineDiningTheme.colors.dark
        )
    } else if (!venue.hasSynced) {
        // Shown only when the sync has neither failed nor finished; a synced venue shows no sync
        // mark.
        CircularProgressIndicator(
            modifier = Modifier
                .sentryTag("VenueItem")
                .size(20.dp),
            color = GenuineDiningTheme.colors.dark,
            strokeWidth = 2.dp
        )
    }

    // Mirrors the click's enabled condition.
    if (venue.schedule?.completedAt == null && venue.hasSynced) {
        Icon(
            painter = painterResource(R.drawable.ic_chevron),
            contentDescription = null,
            modifier = Modifier.sentryTag("VenueItem"),
            tint = GenuineDiningTheme.colors.primary
        )
    }
}
