package com.fenraRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionHandlerTest {

    private final List<String> statuses = new ArrayList<>();

    private final ActionHandler handler = new ActionHandler(new ActionHandler.ActionListener() {
        @Override
        public void onResult(LoadResult result) {
        }

        @Override
        public void onStatus(String url, int status) {
            statuses.add(url + " " + status);
        }
    });

    @AfterClass
    public static void stopServer() throws Exception {
        StubServer.stop();
    }

    @Test
    public void readsTheStreamServersStatusPage() throws Exception {
        StubServer.start();
        LoadResult result = handler.doInBackground(StubServer.BASE_URL + "stream");

        assertEquals(1, result.serverStatus);
        assertEquals(3, result.currentListeners);
        assertEquals(7, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Stub Song", result.getSongTitle());
        assertEquals("[]", statuses.toString());
    }

    @Test
    public void aServerThatDoesNotAnswerGivesStatusMinusOneForTheStream() throws Exception {
        StubServer.stop();
        String stream = StubServer.BASE_URL + "stream";

        assertSame(LoadResult.empty(), handler.doInBackground(stream));
        assertEquals("[" + stream + " -1]", statuses.toString());
    }

    @Test
    public void aPageThatIsNotTheStatusLineCannotBeRead() {
        assertNull(ActionHandler.parse("<html><body>404 Not Found</body></html>"));
        assertNull(ActionHandler.parse("<html><body>1,x,2,3,4,5,song</body></html>"));
        assertEquals("a, b", ActionHandler.parse("<HTML><BODY>1,1,1,1,1,1,a, b</BODY></HTML>").getSongTitle());
    }
}
