/*
 * Plain JUnit checks, run without Robolectric, of three pure rules: artifact flags as bits in a
 * long mask, Artifact lookup by type, and when a UserStatus counts as banned.
 */
package com.mironia.ss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mironia.ss.app.domain.Artifact;
import com.mironia.ss.app.domain.UserStatus;
import com.mironia.ss.app.utils.ArtifactUtil;

import org.junit.Test;

/** The artifact bits, the artifact lookup and the ban rule the app's jobs rest on. */
public class RulesTest {

    @Test
    public void eachArtifactIsItsOwnBit() {
        // Each artifact's mask is 1 shifted left by its type, so TARDIS and RANGEFINDER together
        // must enable just those two flags.
        long tardisAndRangefinder = (1 << Artifact.TARDIS.getType()) | (1 << Artifact.RANGEFINDER.getType());
        assertTrue(ArtifactUtil.isTardisEnabled(tardisAndRangefinder));
        assertTrue(ArtifactUtil.isRangeFinderEnabled(tardisAndRangefinder));
        assertFalse(ArtifactUtil.isExtraShoutEnabled(tardisAndRangefinder));
        assertFalse(ArtifactUtil.isUltimateReplyEnabled(tardisAndRangefinder));
        assertFalse(ArtifactUtil.isUssEnabled(tardisAndRangefinder));
        assertFalse(ArtifactUtil.isOrbitalEchoEnabled(tardisAndRangefinder));
        // Raw masks pin two bits: 1 (bit 0) enables the extra shout and 16 (bit 4) the orbital
        // echo, while an empty mask enables nothing.
        assertTrue(ArtifactUtil.isExtraShoutEnabled(1));
        assertTrue(ArtifactUtil.isOrbitalEchoEnabled(16));
        assertFalse(ArtifactUtil.isRangeFinderEnabled(0));
    }

    @Test
    public void artifactsAreFoundByTheirType() {
        // byType must reverse getType for every value, and it must return null for -1 and for the
        // first type past the last value.
        for (Artifact artifact : Artifact.values()) {
            assertEquals(artifact, Artifact.byType(artifact.getType()));
        }
        assertNull(Artifact.byType(-1));
        assertNull(Artifact.byType(Artifact.values().length));
    }

    @Test
    public void moreThanTenComplaintsOrAnyBanBans() {
        UserStatus status = new UserStatus();
        // The limit is more than ten: 10 complaints pass and 11 ban. A nonzero temporalBan15 bans
        // even with no complaints.
        status.setComplaints(10);
        assertFalse(status.isBanned());
        status.setComplaints(11);
        assertTrue(status.isBanned());
        status.setComplaints(0);
        status.setTemporalBan15(1);
        assertTrue(status.isBanned());
    }
}
