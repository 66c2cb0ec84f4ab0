/*
 * Checks StickerManager's unlock state, draws, progress figures and image lookups, with the app's
 * start having set up SettingsStore and loaded the defaults. All tests share the singleton manager
 * and the miss counter stored through SettingsStore. Each test changes state through the setters,
 * then checks what draw, drawRandomUnlock, the counters and the pickers return. The helpers unlock
 * every sticker or every character so that only one kind, or nothing, stays locked.
 */
package app.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.HashSet;
import java.util.List;

import org.artsplanet.android.keigokumamemo.MainApplication;
import org.artsplanet.android.keigokumamemo.common.SettingsStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric boots the app from its manifest before each test, so every test starts from the
 * app's own start with empty preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerManagerTest {
    /**
     * The singleton is the same instance the app's start loaded, so tests see its default unlocks.
     */
    private final StickerManager manager = StickerManager.getInstance();

    /**
     * The tests take the sticker count to be 70.
     */
    private void unlockAllStickers() {
        for (int i = 0; i < 70; i++) manager.setStickerUnlocked(i, true);
    }

    /**
     * The tests take the character count to be 33.
     */
    private void unlockAllCharacters() {
        for (int i = 0; i < 33; i++) manager.setCharacterUnlocked(i, true);
    }

    /** True when the item of the result's kind is unlocked and new. */
    private boolean unlockedAndNew(StickerManager.DrawResult r) {
        // Type 1 marks a sticker and any other type a character; a drawn item must be both
        // unlocked and flagged new.
        return r.type == 1 ? manager.isStickerUnlocked(r.id) && manager.isStickerNew(r.id)
                : manager.isCharacterUnlocked(r.id) && manager.isCharacterNew(r.id);
    }

    @Test
    public void startLoadsTheDefaults() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        for (int i = 0; i < 70; i++) {
            // Only ids 0 and 1 of each kind start unlocked, which gives the count of 4 used below.
            assertEquals(i < 2, manager.isStickerUnlocked(i));
            assertFalse(manager.isStickerNew(i));
        }
        for (int i = 0; i < 33; i++) {
            assertEquals(i < 2, manager.isCharacterUnlocked(i));
            assertFalse(manager.isCharacterNew(i));
        }
    }

    @Test
    public void drawCountsMissesAndForcesAnUnlockAtTen() {
        // A counter of 10 forces the draw to unlock one item: the count goes from 4 to 5 and the
        // counter resets to 0.
        SettingsStore.getInstance().setMissCount(10);
        StickerManager.DrawResult r = manager.draw();
        assertTrue(r.found);
        assertTrue(unlockedAndNew(r));
        assertEquals(5, manager.countUnlocked());
        assertEquals(0, SettingsStore.getInstance().getMissCount());

        // With nothing left to unlock every draw misses: below 10 the counter rises, at 10 the
        // forced unlock finds nothing and the counter stays.
        unlockAllStickers();
        unlockAllCharacters();
        // With everything unlocked, a miss raises the counter from 0 to 1.
        assertFalse(manager.draw().found);
        assertEquals(1, SettingsStore.getInstance().getMissCount());
        SettingsStore.getInstance().setMissCount(10);
        assertFalse(manager.draw().found);
        assertEquals(10, SettingsStore.getInstance().getMissCount());
    }

    @Test
    public void drawRandomUnlockUnlocksOneLockedItem() {
        // drawRandomUnlock leaves the miss counter alone, so it is still 3 afterwards.
        SettingsStore.getInstance().setMissCount(3);
        StickerManager.DrawResult r = manager.drawRandomUnlock();
        assertTrue(r.found);
        assertTrue(unlockedAndNew(r));
        assertEquals(5, manager.countUnlocked());
        assertEquals(3, SettingsStore.getInstance().getMissCount());
    }

    @Test
    public void drawRandomUnlockTakesTheKindThatIsLeft() {
        unlockAllStickers();
        // With all stickers unlocked, only a character can be drawn, so the type is 2.
        assertEquals(2, manager.drawRandomUnlock().type);
        unlockAllCharacters();
        // Relocking sticker 5 makes it the only locked item, so the draw must return exactly it.
        manager.setStickerUnlocked(5, false);
        StickerManager.DrawResult r = manager.drawRandomUnlock();
        assertEquals(1, r.type);
        assertEquals(5, r.id);

        // With nothing locked, the result is not found, with type 0 and id -1.
        StickerManager.DrawResult none = manager.drawRandomUnlock();
        assertFalse(none.found);
        assertEquals(0, none.type);
        assertEquals(-1, none.id);
    }

    @Test
    public void progressCountsBothKinds() {
        assertEquals(4, manager.countUnlocked());
        // 4 of 103 items are unlocked, and the rate is a percentage: 4 × 100 / 103 ≈ 3.88.
        assertEquals(400F / 103F, manager.getCompletionRate(), 0.001F);
        assertFalse(manager.allUnlocked());

        unlockAllStickers();
        unlockAllCharacters();
        manager.setCharacterUnlocked(32, false);
        // 70 + 33 − 1 = 102, which is one short of all.
        assertEquals(102, manager.countUnlocked());
        assertFalse(manager.allUnlocked());
        manager.setCharacterUnlocked(32, true);
        assertEquals(100F, manager.getCompletionRate(), 0.001F);
        assertTrue(manager.allUnlocked());
    }

    @Test
    public void randomLockedCharactersNeedFiveLocked() {
        // Unlocking ids 0 to 27 leaves five characters locked, 28 to 32; the picker returns four
        // distinct ids from them.
        for (int i = 0; i < 28; i++) manager.setCharacterUnlocked(i, true);
        List<Integer> picked = manager.getRandomLockedCharacters();
        assertEquals(4, picked.size());
        assertEquals(4, new HashSet<>(picked).size());
        for (int i : picked) assertTrue(i >= 28);

        // With only four characters locked, the picker returns null.
        manager.setCharacterUnlocked(28, true);
        assertNull(manager.getRandomLockedCharacters());
    }

    @Test
    public void unlocksSurviveARestartAndNewFlagsDoNot() {
        manager.setStickerUnlocked(5, true);
        manager.setStickerNew(5, true);
        manager.setCharacterUnlocked(7, true);
        manager.setCharacterNew(7, true);
        // Reloading reads the unlock flags back from storage and clears the new flags.
        manager.load();
        assertTrue(manager.isStickerUnlocked(5));
        assertFalse(manager.isStickerNew(5));
        assertTrue(manager.isCharacterUnlocked(7));
        assertFalse(manager.isCharacterNew(7));
    }

    @Test
    public void imagesAreThumbsAndNotificationImagesOfTheAppsResources() {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 70; i++) {
            // Both getters return entries of the public id arrays, and each id resolves to a
            // drawable in the app's resources.
            assertEquals(StickerManager.stickerThumbs[i], manager.getStickerThumb(i));
            assertNotNull(app.getResources().getDrawable(manager.getStickerThumb(i), null));
        }
        for (int i = 0; i < 33; i++) {
            assertEquals(StickerManager.characterNotificationImages[i], manager.getCharacterImage(i));
            assertNotNull(app.getResources().getDrawable(manager.getCharacterImage(i), null));
        }
    }
}
