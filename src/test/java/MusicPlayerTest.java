/*
 * Checks that MusicPlayer.detectFormat turns four known file headers into the codes 0 to 3 by
 * their first bytes, and returns -1 for one it does not know.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicPlayerTest {
    @Test
    public void detectsEachFormatByItsFirstBytes() {
        assertEquals(0, MusicPlayer.detectFormat("MThd\0\0\0\6".getBytes()));
        assertEquals(1, MusicPlayer.detectFormat("RIFF....".getBytes()));
        assertEquals(2, MusicPlayer.detectFormat("#!AMR\n".getBytes()));
        assertEquals(3, MusicPlayer.detectFormat(new byte[] {0x49, 0x44, 0x33, 0x03}));
        assertEquals(-1, MusicPlayer.detectFormat("OggS".getBytes()));
    }
}
