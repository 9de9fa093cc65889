/*
 * Robolectric test of the orbital echo path. A user granted one echo records a clip and sends it.
 * The test then checks what the server returns to a nearby listener and how the app shows that
 * item. Recording is driven by a touch down and a touch up on the record button, and the test
 * writes the clip file between the two. The sent bytes must come back as JSON inside the shout
 * text and play as an EchoSprite.
 */
package com.mironia.ss.app;

import static com.mironia.ss.app.ArtifactTest.give;
import static com.mironia.ss.app.ModerationTest.statusOf;
import static com.mironia.ss.app.ReplyTest.latest;
import static com.mironia.ss.app.ReplyTest.unique;
import static com.mironia.ss.app.SpaceTest.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mironia.ss.app.domain.Artifact;
import com.mironia.ss.app.host.Host;
import com.mironia.ss.app.ui.EchoSprite;
import com.mironia.ss.server.SpaceServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collection;

/** Recording, sending and hearing an orbital echo. */
@RunWith(RobolectricTestRunner.class)
public class EchoTest {

    Host host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * Asks the server, as a separate listener, for items within distance 1 of 50.0, 100, the point
     * fixed for the recording user, and returns the parsed JSON array.
     */
    static JsonNode hear(SpaceServer server) throws Exception {
        return json(server.answer("hearNearWithEcho", json("{'userid':'listener','distance':1,'location':[50.0,100]}"),
                System.currentTimeMillis()));
    }

    @Test
    public void recordedEchoReachesTheServerAndPlaysAsASprite() throws Exception {
        SpaceServer server = Host.server();
        String user = unique("user");
        give(server, user, Artifact.ORBITAL_ECHO, 1);
        host = Host.launch(user);
        host.fix(50.0, 100);
        View echoButton = host.activity().findViewById(R.id.echoButton);
        assertTrue(host.until(() -> echoButton.getVisibility() == View.VISIBLE, 20000));
        echoButton.performClick();
        Button record = (Button) shadowOf(latest()).getView().findViewById(R.id.recordEchoButton);
        // Touch down starts recording, which must create exactly one .stsecho file under sts_cache
        // on external storage.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The microphone is the host's: the recorder's clip file gets the bytes a device would write.
        byte[] clip = {0x23, 0x21, 0x41, 0x4d, 0x52, 0x0a, 1, 2, 3, 4, 5};
        Collection<File> clips = FileUtils.listFiles(new File(Environment.getExternalStorageDirectory(), "sts_cache"), new String[] {"stsecho"}, false);
        assertEquals(1, clips.size());
        FileUtils.writeByteArrayToFile(clips.iterator().next(), clip);
        // Touch up at time 100 ends recording; the send dialog must then show its play button.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 0, 0));
        host.turn(100);
        View send = shadowOf(latest()).getView();
        assertEquals(View.VISIBLE, send.findViewById(R.id.playButton).getVisibility());
        send.findViewById(R.id.recordSendButton).performClick();
        // The echo reaches the server as one item, and the echo artifact is used up.
        assertTrue(host.until(() -> hear(server).size() == 1, 20000));
        assertTrue(host.until(() -> statusOf(server, user).path("userArtefacts").size() == 0, 20000));
        JsonNode heard = hear(server);
        assertEquals("echo", heard.get(0).get("type").asText());
        // The shout text is itself JSON for a byte array, which Jackson reads back to exactly the
        // bytes written.
        assertArrayEquals(clip, new ObjectMapper().readValue(heard.get(0).get("shouttext").asText(), byte[].class));
        String sent = heard.get(0).get("shouttext").asText();
        // The shout text also serves as the sprite's lookup key, and the sprite found must be an
        // EchoSprite.
        assertTrue(host.until(() -> host.sprite(sent) instanceof EchoSprite, 20000));
        EchoSprite echo = (EchoSprite) host.sprite(sent);
        echo.performClick();
        View dialog = shadowOf(latest()).getView();
        // The division happens on integers before the float cast, so, for example, a value of 2500
        // ms would give 2 and then "Length: 2.0 s".
        assertEquals("Length: " + (float) (Host.ECHO_MILLIS / 1000) + " s", ((TextView) dialog.findViewById(R.id.echoLengthText)).getText().toString());
        Button play = (Button) dialog.findViewById(R.id.playButton);
        play.performClick();
        // Pressing play switches the button label to the playing_echo text.
        assertEquals(host.activity().getString(R.string.playing_echo), play.getText().toString());
    }
}
