/*
 * Drives DownLoadAsyncTask against a local GameServer that serves files from a cache folder. It
 * checks the saved bytes, the task's boolean result and the calls recorded in the static
 * GameLibrary.calls list. The list is cleared before every test because it outlives each test
 * instance, and the server is stopped after each one. On success the recorded calls are
 * downloadEnded followed by downloadSuccess with the byte count and URL. On a refused connection
 * only downloadEnded is recorded and the result is false.
 */
package jp.co.soltavex.grimoire.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import host.GameLibrary;
import host.GameServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownLoadAsyncTaskTest {
    private Application app;
    private GameServer server;
    private File served;

    @Before
    public void startServer() throws Exception {
        // Clearing the static list keeps calls from an earlier test out of the string compared
        // later.
        GameLibrary.calls.clear();
        app = RuntimeEnvironment.getApplication();
        served = new File(app.getCacheDir(), "served");
        served.mkdirs();
        server = new GameServer(served);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void downloadWritesTheFileAndTellsTheGame() throws Exception {
        byte[] content = "music data".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(served, "bgm.mp3").toPath(), content);
        File target = new File(app.getFilesDir(), "bgm.mp3");
        String url = server.url() + "/files/bgm.mp3";

        DownLoadAsyncTask task = new DownLoadAsyncTask(url, target.getPath());
        task.execute();

        assertTrue(task.get());
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        // For the 10-byte "music data" this expects downloadEnded() and then downloadSuccess(10,
        // url).
        assertEquals("[downloadEnded(), downloadSuccess(" + content.length + ", " + url + ")]",
                GameLibrary.calls.toString());
    }

    @Test
    public void urlThatCannotConnectFailsInTheBackgroundAndTellsTheGame() throws Exception {
        String url = server.url() + "/files/bgm.mp3";
        // Stopping the server before the task runs leaves nothing listening at the URL.
        server.stop();
        List<Runnable> background = new ArrayList<Runnable>();

        DownLoadAsyncTask task = new DownLoadAsyncTask(url, new File(app.getFilesDir(), "bgm.mp3").getPath());
        // The executor only stores the background job in the list, so the job runs later on this
        // thread, when the test invokes it.
        task.executeOnExecutor(background::add);
        // nothing connects on the main thread
        assertFalse(task.isCancelled());
        background.get(0).run();

        // get returns at once since the job has already run; false marks the failed download.
        assertFalse(task.get());
        assertEquals("[downloadEnded()]", GameLibrary.calls.toString());
    }
}
