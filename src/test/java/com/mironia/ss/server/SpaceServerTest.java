/*
 * Checks SpaceServer's rules directly through answer(name, request, time), without Android. Every
 * call carries an explicit time, so expiry, bans and silence are tested by moving the clock
 * instead of waiting. A request the server turns down surfaces as SpaceServer.Refused carrying a
 * status number.
 */
package com.mironia.ss.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.util.Collections;

/** The server replacement's rules that the app's jobs rest on. */
public class SpaceServerTest {

    /**
     * A fixed clock; offsets from it make every age exact.
     */
    static final long NOW = 1_800_000_000_000L;

    /**
     * Built fresh for each test, with "mod" as the moderator and "outlaw" as the permanently
     * banned user.
     */
    final SpaceServer server = new SpaceServer(Collections.singleton("mod"), Collections.singleton("outlaw"));

    JsonNode call(String name, String request, long at) throws Exception {
        return new ObjectMapper().readTree(server.answer(name, new ObjectMapper().readTree(request.replace('\'', '"')), at));
    }

    void shout(String user, String text, double lat, double lon, long at) throws Exception {
        call("toSpace", "{'userid':'" + user + "','shouttext':'" + text + "','location':[" + lat + "," + lon + "]}", at);
    }

    JsonNode hear(String user, double range, long at) throws Exception {
        // The listener stays at 52.0, 13.0, so a shout's distance depends only on where it was
        // made.
        return call("hearNearWithEcho", "{'userid':'" + user + "','distance':" + range + ",'location':[52.0,13.0]}", at);
    }

    void refused(int status, String name, String request) throws Exception {
        try {
            call(name, request, NOW);
            // Reached only when no Refused was thrown; the AssertionError from fail is not caught
            // below.
            fail(name + " should be refused");
        } catch (SpaceServer.Refused e) {
            assertEquals(status, e.status);
        }
    }

    @Test
    public void hearingKeepsToTheRangeAndTheFiveMinutesOfLife() throws Exception {
        // 0.05 degree of longitude at latitude 52 is about 3.4 km, "far" is 0.2 degree of latitude
        // (about 22 km) away, and "old" is exactly five minutes old, so range 10 hears only "near"
        // and range 30 hears two.
        shout("a", "near", 52.0, 13.05, NOW);
        shout("a", "old", 52.0, 13.0, NOW - 5 * 60_000);
        shout("a", "far", 52.2, 13.0, NOW);
        call("tardis_shout", "{'userid':'a','shouttext':'later','location':[52,13],'count':1,'hours':0,'minutes':1,'seconds':0}", NOW);
        JsonNode near = hear("b", 10, NOW);
        assertEquals(1, near.size());
        assertEquals("near", near.get(0).get("shouttext").asText());
        assertEquals(13.05, near.get(0).get("location").get(0).asDouble(), 0);
        assertEquals(52.0, near.get(0).get("location").get(1).asDouble(), 0);
        assertEquals(0, near.get(0).get("iReplied").asLong());
        assertEquals(2, hear("b", 30, NOW).size());
        // One minute on, the one-minute tardis shout has appeared and "near" and "far" are still
        // live, giving three.
        assertEquals(3, hear("b", 30, NOW + 60_000).size());
        // 0.34 degree of longitude at latitude 52 is about 23.3 km, so distance is in kilometres.
        assertEquals(23.0, SpaceServer.distance(52.0, 13.0, 52.0, 13.34), 0.5);
    }

    @Test
    public void repliesAreCountedForAllAndForTheReplier() throws Exception {
        shout("a", "hi", 52.0, 13.0, NOW);
        String id = hear("b", 1, NOW).get(0).get("id").asText();
        call("weHearYou", "{'replyText':'yo','userId':'a','itemId':'" + id + "','senderId':'b'}", NOW);
        call("weHearYou", "{'replyText':'yo','userId':'a','itemId':'" + id + "','senderId':'c'}", NOW);
        // Two replies in all, one of them by the hearer b.
        assertEquals(2, hear("b", 1, NOW).get(0).get("replied").asLong());
        assertEquals(1, hear("b", 1, NOW).get(0).get("iReplied").asLong());
        assertEquals(2, call("artepoke", "{'userId':'a'}", NOW).get("activeReplies").asLong());
        assertEquals(2, call("waaaat", "{'userid':'a'}", NOW).size());
        // The first call hands out both pending replies and the second finds none, so each reply
        // is handed out once.
        assertEquals(0, call("waaaat", "{'userid':'a'}", NOW).size());
    }

    @Test
    public void artifactBitsFollowWhatIsHeld() throws Exception {
        call("add_artifact", "{'userId':'a','artifactType':0,'count':1}", NOW);
        call("add_artifact", "{'userId':'a','artifactType':4,'count':2}", NOW);
        // Type 0 gives bit 1 and type 4 gives bit 16: 1 + 16 = 17.
        assertEquals(17, call("artepoke", "{'userId':'a'}", NOW).get("activeArtifacts").asLong());
        assertEquals(0, call("use_artifact", "{'userId':'a','artifactType':0,'count':1}", NOW).get("remainingCount").asLong());
        assertEquals(16, call("artepoke", "{'userId':'a'}", NOW).get("activeArtifacts").asLong());
        // With no type-0 left, its bit is cleared (17 becomes 16) and a further use is refused
        // with 409.
        refused(409, "use_artifact", "{'userId':'a','artifactType':0,'count':1}");
    }

    @Test
    public void bannedUsersCanNeitherShoutNorReply() throws Exception {
        refused(403, "toSpace", "{'userid':'outlaw','shouttext':'hi','location':[0,0]}");
        // Empty text is refused with the same 403 as a banned user.
        refused(403, "toSpace", "{'userid':'a','shouttext':'','location':[0,0]}");
        refused(403, "shutup", "{'userId':'a','senderId':'b'}");
        // Only the moderator's shutup takes hold; it bars a from shouting and replying until 15
        // minutes later.
        call("shutup", "{'userId':'a','senderId':'mod'}", NOW);
        refused(403, "toSpace", "{'userid':'a','shouttext':'hi','location':[0,0]}");
        refused(403, "weHearYou", "{'replyText':'yo','userId':'b','itemId':'1','senderId':'a'}");
        assertTrue(call("artewho", "{'userId':'a'}", NOW).get("temporalBan15").asLong() > 0);
        shout("a", "free again", 0, 0, NOW + 15 * 60_000);
        for (int i = 0; i < 10; i++) {
            call("complaint", "{'userId':'c'}", NOW);
        }
        // Ten complaints still let c shout; the eleventh makes the next shout refused.
        shout("c", "ten complaints", 0, 0, NOW);
        call("complaint", "{'userId':'c'}", NOW);
        refused(403, "toSpace", "{'userid':'c','shouttext':'hi','location':[0,0]}");
    }

    @Test
    public void silenceLastsUntilFewerThanThreeShoutsLive() throws Exception {
        shout("a", "1", 0, 0, NOW - 60_000);
        shout("a", "2", 0, 0, NOW - 30_000);
        assertEquals(0, call("silence", "{'userId':'a'}", NOW).asLong());
        shout("a", "3", 0, 0, NOW);
        // The three shouts are live, and the oldest, made at NOW - 60000, expires four minutes
        // after NOW, when fewer than three remain.
        assertEquals(4 * 60_000, call("silence", "{'userId':'a'}", NOW).asLong());
        assertEquals(3, call("artepoke", "{'userId':'a'}", NOW).get("activeMessages").asLong());
    }
}
