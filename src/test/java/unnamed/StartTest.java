/*
 * Checks that the started app's HTTP server answers GET /api/ping with {"pong":true}.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void startedAppAnswersPing() throws Exception {
        assertEquals("{\"pong\":true}", body(get("/api/ping")));
    }
}
