import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;

public final class SoundPlayer
{
    public SoundPlayer() { players= new Player[12]; }

    static boolean isPlaying()
    {
        // -1 means no sound has started, or the last start failed.
        if (playingIndex < 0) return false;

        if (players[playingIndex] != null)
            try
            {
                return (players[playingIndex].getState() == Player.STARTED);
            }
            catch (Exception ex)
            {
                return false;
            }

        return false;
    }

    public static void stopCurrent()
    {
        if (playingIndex >= 0 && players[playingIndex] != null)
            try
            {
                players[playingIndex].stop();
            }
            catch (Exception ex) { }
    }

    // Stops the playing track and keeps its index in pendingTrack, so that it is queued again once
    // the game goes on. Nothing is kept when no track plays.
    public static void pause()
    {
        if (isPlaying())
        {
            pendingTrack= soundIndex;
            stopCurrent();
        }
    }

    // Stops every built player and frees its audio resources. The players themselves are kept:
    // loadMusic builds none again once loading is confirmed, and a kept player starts again later.
    public static void release()
    {
        for (int i= 0; i < players.length; i++)
            if (players[i] != null)
                try
                {
                    players[i].stop();
                    players[i].deallocate();
                }
                catch (Exception ex) { }

        playingIndex= -1;
    }

    public static void update()
    {
        try {
            if (stopRequested)
            {
                // When a start is pending in the same update, the stop request is dropped without
                // stopping anything.
                if (!pendingStart) stopCurrent();
                stopRequested= false;
            }

            if (pendingStart)
            {
                if (!stopRequested && soundIndex >= 0)
                {
                    // Filter sounds by soundMode and sound setting
                    if (
                        (soundMode != 0 || soundIndex <= 5)

                        && (GameCanvas.soundOn || soundIndex > 5 || soundIndex < 4)

                        && (soundMode != 0 || GameCanvas.soundOn || soundIndex > 3)

                        )
                    {
                        // The bound of 12 matches the players array length.
                        if (enabled && soundIndex >= 0 && streams != null && soundIndex < 12)
                            if (!isPlaying())
                                try {
                                    players[soundIndex].setLoopCount(1);

                                    players[soundIndex].start();
                                    Thread.sleep(10);

                                    playingIndex = soundIndex;
                                }
                                catch (Exception ex1) {
                                    playingIndex = -1;
                                }
                    }
                }

                // The request is cleared whether or not it played, so it is never retried.
                pendingStart= false;
            }
        }
        catch (Exception ex) { }
    }

    public static int soundIndex= 0;
    static Player[] players;
    static boolean enabled= true,
            pendingStart= false, stopRequested= false;
    // pendingTrack is the track pause stopped, to be queued again on resume; -1 means none.
    static int soundMode, playingIndex= -1, pendingTrack= -1;
    static ByteArrayInputStream[] streams;

    static
    {
        // Supported MIME types; loadMusic plays "/n" tracks 0 to 10 as entry 2 and 11 as entry 1.
        GameCanvas.mimeTypes= new String[] { "audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/amr" };
    }
}
