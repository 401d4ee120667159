/*
 * Plays one in-memory audio clip through the MIDP media API, choosing the MIME type from the
 * clip's first four bytes. setData or load keeps the bytes as a stream, and play releases any old
 * Player and builds a new one from the rewound stream. stopPlayback and resumePlayback pause and
 * continue it. The player closes itself at end of media, and resumePlayback then goes through play
 * again.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer {
    private static String[] mimeTypes = {
        "audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg"
    };

    private static int[][] magicSignatures = {
        {0x4d, 0x54, 0x68, 0x64},
        {0x52, 0x49, 0x46, 0x46},
        {0x23, 0x21, 0x41, 0x4d},
        {0x49, 0x44, 0x33, 0x03}
    };

    private boolean hasData = false;
    private boolean playing = false;
    private ByteArrayInputStream dataStream;
    private String mimeType;
    private Player player;

    /**
     * Returns the index into mimeTypes of the first signature that matches, or -1; it reads
     * data[0] to data[3], so it needs at least four bytes.
     */
    public static final int detectFormat(byte[] data) {
        int format = -1;
        for (int i = 0; i < magicSignatures.length; i++) {
            if (data[0] == magicSignatures[i][0] &&
                data[1] == magicSignatures[i][1] &&
                data[2] == magicSignatures[i][2] &&
                data[3] == magicSignatures[i][3]) {
                format = i;
                break;
            }
        }
        return format;
    }

    public final void setData(byte[] data) {
        int format = -1;
        if (data != null) format = detectFormat(data);
        // Null or unrecognised data loads null, which clears the stream, so play does nothing.
        if (format >= 0) load(data, mimeTypes[format]);
        else load(null, null);
    }

    public final void load(byte[] data, String mimeType) {
        if (playing) release();
        this.mimeType = mimeType;
        if (data == null) dataStream = null;
        else dataStream = new ByteArrayInputStream(data);
        // hasData becomes true only when both the stream and the type are present.
        if (dataStream != null & this.mimeType != null) hasData = true;
    }

    public final void play() {
        if ((dataStream != null) & (mimeType != null)) {
            release();
            // Rewinds the stream so every play starts from the beginning.
            dataStream.reset();
            try {
                player = Manager.createPlayer(dataStream, mimeType);
                player.addPlayerListener(new PlayerListener() {
                    public final void playerUpdate(Player player, String event, Object data) {
                        if (event == "endOfMedia") player.close();
                    }
                });
                // Any exception leaves playing false and player possibly set, with no error passed
                // on.
                player.realize();
                player.start();
                playing = true;
            } catch (Throwable e) {}
        }
    }

    public final void release() {
        if (player != null) {
            playing = false;
            // A closed player is not deallocated again.
            if (player.getState() != Player.CLOSED) player.deallocate();
            player.close();
            player = null;
        }
    }

    public final void stopPlayback() {
        if (!hasData) return;
        if (player == null) return;
        try {
            // Only a started player is stopped.
            if (player.getState() == Player.STARTED) player.stop();
        } catch (Throwable e) {}
    }

    public final void resumePlayback() {
        if (!hasData) return;
        if (player == null) { play(); return; }
        try {
            // A player that is not closed is started again; a closed one is rebuilt through play.
            if (playing && player.getState() != Player.CLOSED) { player.realize(); player.start(); }
            else play();
        } catch (Throwable e) {}
    }
}
