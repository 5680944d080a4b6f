/*
 * Checks that ActionHandler.parse gives null for any page that is not a well-formed status line.
 */
package com.fenraRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionHandlerTest {

    @Test
    public void aPageThatIsNotTheStatusLineCannotBeRead() {
        assertNull(ActionHandler.parse("<html><body>404 Not Found</body></html>"));
        assertNull(ActionHandler.parse("<html><body>1,x,2,3,4,5,song</body></html>"));
        // Tags are matched in any case, and the commas after the sixth field stay in the title.
        assertEquals("a, b", ActionHandler.parse("<HTML><BODY>1,1,1,1,1,1,a, b</BODY></HTML>").getSongTitle());
    }
}
