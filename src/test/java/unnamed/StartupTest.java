package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {
    @Test
    public void logosTitleAndIntroLeadToTheProfileScreen() throws Exception {
        GameDriver d = GameDriver.startToProfiles();
        assertEquals(6, d.stage());
        assertEquals("", d.faults());
    }
}
