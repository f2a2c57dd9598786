/*
 * Tests playlist navigation under each repeat and shuffle mode, the comparison methods, and the
 * manager status kept in shared preferences. Every playlist is built through PlaylistExpander from
 * the four Audio277459 track arrays, which give four tracks, indexes 0 to 3.
 */
package com.mivorio.dev702818.app762183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The repeat and shuffle modes are set on the expander before the tracks are added and the
     * playlist is built.
     */
    private Playlist playlist(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio277459/playlist";
        expander.repeatMode = repeatMode;
        expander.shuffleMode = shuffleMode;
        return expander.addTracks(app, R.array.Audio277459_track_files, R.array.Audio277459_track_titles,
                R.array.Audio277459_track_descriptions, R.array.Audio277459_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Index 3 is the last of the four tracks.
        off.setCurrentIndex(3);
        // With repeat off, finishing the last track returns false and leaves the index unchanged.
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(3, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, off.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // Repeating one track replays index 1 when it completes, but a manual next still moves on
        // to 2.
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(3);
        // Repeating all tracks wraps from 3 to 0 on completion, and previous wraps from 0 back to
        // 3.
        assertTrue(all.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(3, all.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist shuffled = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        shuffled.setCurrentIndex(2);
        // Shuffles after choosing index 2; the loop requires every next to give an unseen index
        // and stops when next returns false with repeat off, so four indexes seen means each track
        // came up exactly once.
        shuffled.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(shuffled.getCurrentIndex());
        while (shuffled.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(seen.add(shuffled.getCurrentIndex()));
        }
        assertEquals(4, seen.size());
        Playlist sequential = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // matches fails until the current indexes agree and then passes despite the different
        // track order.
        assertFalse(sequential.matches(shuffled));
        sequential.setCurrentIndex(shuffled.getCurrentIndex());
        assertTrue(sequential.matches(shuffled));
        assertTrue(shuffled.hasSameOrder(shuffled));
        // isSame holds between the shuffled and sequential copies of the same tracks, and is false
        // for null.
        assertTrue(sequential.isSame(shuffled));
        assertFalse(sequential.isSame(null));
    }

    @Test
    public void managerStatusIsKeptInPreferences() {
        // With nothing stored, the status reads as UNKNOWN; the manager keeps it under key
        // "STATUS" in its preferences file as the status name.
        assertEquals(PlaylistStatus.UNKNOWN, Audio277459_PlaylistManager.readStatus(app));
        app.getSharedPreferences(Audio277459_PlaylistManager.PREFS_NAME, 0).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING satisfies both combined checks, while SAVED satisfies neither.
        assertTrue(Audio277459_PlaylistManager.isExpanding(app));
        assertTrue(Audio277459_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audio277459_PlaylistManager.isSavingOrExpanding(app));
        app.getSharedPreferences(Audio277459_PlaylistManager.PREFS_NAME, 0).edit().putString("STATUS", "SAVED").commit();
        assertFalse(Audio277459_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audio277459_PlaylistManager.isSavingOrExpanding(app));
        assertEquals(PlaylistStatus.SAVED, Audio277459_PlaylistManager.readStatus(app));
    }
}
