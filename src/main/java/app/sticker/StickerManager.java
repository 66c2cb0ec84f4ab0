/*
 * Tracks which of 70 stickers and 33 characters are unlocked, stores each unlock flag in
 * SettingsStore under its own key, and runs the random draws that unlock them. load must run
 * first, because it builds one state object per item from the thumbnail or notification drawable
 * id and the stored flag, and until then the state arrays hold nulls. draw picks stickers or
 * characters with even odds and maps a random integer onto an index or a miss. After a run of
 * misses, counted in SettingsStore, draw unlocks a random locked item of the same kind instead,
 * while drawRandomUnlock unlocks one locked item whenever any remain. Unlock changes are written
 * through at once, but the "new" flags live only in memory and come back false after the next
 * load.
 */
package app.sticker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.artsplanet.android.keigokumamemo.R;
import org.artsplanet.android.keigokumamemo.common.SettingsStore;

public class StickerManager {
    /**
     * Drawable ids for the stickers, with the same 70 entries as stickerThumbs, stickerPrefKeys
     * and stickerDefaultUnlocked. Code that uses one sticker index across these arrays depends on
     * their lengths staying equal.
     */
    public static final int[] stickerImages = new int[]{
            R.drawable.img_sticky_01,
            R.drawable.img_sticky_02, R.drawable.img_sticky_03,
            R.drawable.img_sticky_04, R.drawable.img_sticky_05,
            R.drawable.img_sticky_06, R.drawable.img_sticky_07,
            R.drawable.img_sticky_08, R.drawable.img_sticky_09,
            R.drawable.img_sticky_10, R.drawable.img_sticky_11,
            R.drawable.img_sticky_12, R.drawable.img_sticky_13,
            R.drawable.img_sticky_14, R.drawable.img_sticky_15,
            R.drawable.img_sticky_16, R.drawable.img_sticky_17,
            R.drawable.img_sticky_18, R.drawable.img_sticky_19,
            R.drawable.img_sticky_20, R.drawable.img_sticky_21,
            R.drawable.img_sticky_22, R.drawable.img_sticky_23,
            R.drawable.img_sticky_24, R.drawable.img_sticky_25,
            R.drawable.img_sticky_26, R.drawable.img_sticky_27,
            R.drawable.img_sticky_28, R.drawable.img_sticky_29,
            R.drawable.img_sticky_30, R.drawable.img_sticky_31,
            R.drawable.img_sticky_32, R.drawable.img_sticky_33,
            R.drawable.img_sticky_34, R.drawable.img_sticky_35,
            R.drawable.img_sticky_36, R.drawable.img_sticky_37,
            R.drawable.img_sticky_38, R.drawable.img_sticky_39,
            R.drawable.img_sticky_40, R.drawable.img_sticky_41,
            R.drawable.img_sticky_42, R.drawable.img_sticky_43,
            R.drawable.img_sticky_44, R.drawable.img_sticky_45,
            R.drawable.img_sticky_46, R.drawable.img_sticky_47,
            R.drawable.img_sticky_48, R.drawable.img_sticky_49,
            R.drawable.img_sticky_50, R.drawable.img_sticky_51,
            R.drawable.img_sticky_52, R.drawable.img_sticky_53,
            R.drawable.img_sticky_54, R.drawable.img_sticky_55,
            R.drawable.img_sticky_56, R.drawable.img_sticky_57,
            R.drawable.img_sticky_58, R.drawable.img_sticky_59,
            R.drawable.img_sticky_60, R.drawable.img_sticky_61,
            R.drawable.img_sticky_62, R.drawable.img_sticky_63,
            R.drawable.img_sticky_64, R.drawable.img_sticky_65,
            R.drawable.img_sticky_66, R.drawable.img_sticky_67,
            R.drawable.img_sticky_68, R.drawable.img_sticky_69,
            R.drawable.img_sticky_70};

    /**
     * load copies entry i into stickerStates[i].imageId, which getStickerThumb returns. If this
     * array were shorter than 70, load would throw ArrayIndexOutOfBoundsException.
     */
    public static final int[] stickerThumbs = new int[]{
            R.drawable.img_sticky_01_thumb,
            R.drawable.img_sticky_02_thumb, R.drawable.img_sticky_03_thumb,
            R.drawable.img_sticky_04_thumb, R.drawable.img_sticky_05_thumb,
            R.drawable.img_sticky_06_thumb, R.drawable.img_sticky_07_thumb,
            R.drawable.img_sticky_08_thumb, R.drawable.img_sticky_09_thumb,
            R.drawable.img_sticky_10_thumb, R.drawable.img_sticky_11_thumb,
            R.drawable.img_sticky_12_thumb, R.drawable.img_sticky_13_thumb,
            R.drawable.img_sticky_14_thumb, R.drawable.img_sticky_15_thumb,
            R.drawable.img_sticky_16_thumb, R.drawable.img_sticky_17_thumb,
            R.drawable.img_sticky_18_thumb, R.drawable.img_sticky_19_thumb,
            R.drawable.img_sticky_20_thumb, R.drawable.img_sticky_21_thumb,
            R.drawable.img_sticky_22_thumb, R.drawable.img_sticky_23_thumb,
            R.drawable.img_sticky_24_thumb, R.drawable.img_sticky_25_thumb,
            R.drawable.img_sticky_26_thumb, R.drawable.img_sticky_27_thumb,
            R.drawable.img_sticky_28_thumb, R.drawable.img_sticky_29_thumb,
            R.drawable.img_sticky_30_thumb, R.drawable.img_sticky_31_thumb,
            R.drawable.img_sticky_32_thumb, R.drawable.img_sticky_33_thumb,
            R.drawable.img_sticky_34_thumb, R.drawable.img_sticky_35_thumb,
            R.drawable.img_sticky_36_thumb, R.drawable.img_sticky_37_thumb,
            R.drawable.img_sticky_38_thumb, R.drawable.img_sticky_39_thumb,
            R.drawable.img_sticky_40_thumb, R.drawable.img_sticky_41_thumb,
            R.drawable.img_sticky_42_thumb, R.drawable.img_sticky_43_thumb,
            R.drawable.img_sticky_44_thumb, R.drawable.img_sticky_45_thumb,
            R.drawable.img_sticky_46_thumb, R.drawable.img_sticky_47_thumb,
            R.drawable.img_sticky_48_thumb, R.drawable.img_sticky_49_thumb,
            R.drawable.img_sticky_50_thumb,
            R.drawable.img_sticky_51_thumb, R.drawable.img_sticky_52_thumb,
            R.drawable.img_sticky_53_thumb, R.drawable.img_sticky_54_thumb,
            R.drawable.img_sticky_55_thumb, R.drawable.img_sticky_56_thumb,
            R.drawable.img_sticky_57_thumb, R.drawable.img_sticky_58_thumb,
            R.drawable.img_sticky_59_thumb, R.drawable.img_sticky_60_thumb,
            R.drawable.img_sticky_61_thumb, R.drawable.img_sticky_62_thumb,
            R.drawable.img_sticky_63_thumb, R.drawable.img_sticky_64_thumb,
            R.drawable.img_sticky_65_thumb, R.drawable.img_sticky_66_thumb,
            R.drawable.img_sticky_67_thumb, R.drawable.img_sticky_68_thumb,
            R.drawable.img_sticky_69_thumb, R.drawable.img_sticky_70_thumb};

    /**
     * Keys under which each sticker's unlocked flag is read by load and written by
     * setStickerUnlocked. Renaming a key loses the stored flag for that index, and load then falls
     * back to the default passed with it.
     */
    private static final String[] stickerPrefKeys = new String[]{
            "pref_sticky_enable01",
            "pref_sticky_enable02",
            "pref_sticky_enable03",
            "pref_sticky_enable04",
            "pref_sticky_enable05",
            "pref_sticky_enable06",
            "pref_sticky_enable07",
            "pref_sticky_enable08",
            "pref_sticky_enable09",
            "pref_sticky_enable10",
            "pref_sticky_enable11",
            "pref_sticky_enable12",
            "pref_sticky_enable13",
            "pref_sticky_enable14",
            "pref_sticky_enable15",
            "pref_sticky_enable16",
            "pref_sticky_enable17",
            "pref_sticky_enable18",
            "pref_sticky_enable19",
            "pref_sticky_enable20",
            "pref_sticky_enable21",
            "pref_sticky_enable22",
            "pref_sticky_enable23",
            "pref_sticky_enable24",
            "pref_sticky_enable25",
            "pref_sticky_enable26",
            "pref_sticky_enable27",
            "pref_sticky_enable28",
            "pref_sticky_enable29",
            "pref_sticky_enable30",
            "pref_sticky_enable31",
            "pref_sticky_enable32",
            "pref_sticky_enable33",
            "pref_sticky_enable34",
            "pref_sticky_enable35",
            "pref_sticky_enable36",
            "pref_sticky_enable37",
            "pref_sticky_enable38",
            "pref_sticky_enable39",
            "pref_sticky_enable40",
            "pref_sticky_enable41",
            "pref_sticky_enable42",
            "pref_sticky_enable43",
            "pref_sticky_enable44",
            "pref_sticky_enable45",
            "pref_sticky_enable46",
            "pref_sticky_enable47",
            "pref_sticky_enable48",
            "pref_sticky_enable49",
            "pref_sticky_enable50",
            "pref_sticky_enable51",
            "pref_sticky_enable52",
            "pref_sticky_enable53",
            "pref_sticky_enable54",
            "pref_sticky_enable55",
            "pref_sticky_enable56",
            "pref_sticky_enable57",
            "pref_sticky_enable58",
            "pref_sticky_enable59",
            "pref_sticky_enable60",
            "pref_sticky_enable61",
            "pref_sticky_enable62",
            "pref_sticky_enable63",
            "pref_sticky_enable64",
            "pref_sticky_enable65",
            "pref_sticky_enable66",
            "pref_sticky_enable67",
            "pref_sticky_enable68",
            "pref_sticky_enable69",
            "pref_sticky_enable70"
    };

    /**
     * Default flags passed with each key to SettingsStore.getBoolean in load. Indexes 0 and 1 are
     * true and the other 68 are false, 70 in total. pickRandomSticker never returns 0 or 1, so
     * only the fallback pickers can reach those two.
     */
    private static final boolean[] stickerDefaultUnlocked = new boolean[]{
            true, true,
            false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false,
            false, false, false, false};

    /**
     * Character drawable ids, 33 entries like the other character arrays.
     */
    public static final int[] characterImages = new int[]{
            R.drawable.img_character_001,
            R.drawable.img_character_002, R.drawable.img_character_003,
            R.drawable.img_character_004, R.drawable.img_character_005,
            R.drawable.img_character_006, R.drawable.img_character_007,
            R.drawable.img_character_008, R.drawable.img_character_009,
            R.drawable.img_character_010, R.drawable.img_character_011,
            R.drawable.img_character_012, R.drawable.img_character_013,
            R.drawable.img_character_014, R.drawable.img_character_015,
            R.drawable.img_character_016, R.drawable.img_character_017,
            R.drawable.img_character_018, R.drawable.img_character_019,
            R.drawable.img_character_020, R.drawable.img_character_021,
            R.drawable.img_character_022, R.drawable.img_character_023,
            R.drawable.img_character_024, R.drawable.img_character_025,
            R.drawable.img_character_026, R.drawable.img_character_027,
            R.drawable.img_character_028, R.drawable.img_character_029,
            R.drawable.img_character_030, R.drawable.img_character_031,
            R.drawable.img_character_032, R.drawable.img_character_033};

    /**
     * Character thumbnail ids, again 33 entries.
     */
    public static final int[] characterThumbs = new int[]{
            R.drawable.img_character_001_thumb,
            R.drawable.img_character_002_thumb, R.drawable.img_character_003_thumb,
            R.drawable.img_character_004_thumb, R.drawable.img_character_005_thumb,
            R.drawable.img_character_006_thumb, R.drawable.img_character_007_thumb,
            R.drawable.img_character_008_thumb, R.drawable.img_character_009_thumb,
            R.drawable.img_character_010_thumb, R.drawable.img_character_011_thumb,
            R.drawable.img_character_012_thumb, R.drawable.img_character_013_thumb,
            R.drawable.img_character_014_thumb, R.drawable.img_character_015_thumb,
            R.drawable.img_character_016_thumb, R.drawable.img_character_017_thumb,
            R.drawable.img_character_018_thumb, R.drawable.img_character_019_thumb,
            R.drawable.img_character_020_thumb, R.drawable.img_character_021_thumb,
            R.drawable.img_character_022_thumb, R.drawable.img_character_023_thumb,
            R.drawable.img_character_024_thumb, R.drawable.img_character_025_thumb,
            R.drawable.img_character_026_thumb, R.drawable.img_character_027_thumb,
            R.drawable.img_character_028_thumb, R.drawable.img_character_029_thumb,
            R.drawable.img_character_030_thumb, R.drawable.img_character_031_thumb,
            R.drawable.img_character_032_thumb, R.drawable.img_character_033_thumb};

    /**
     * load copies entry i into characterStates[i].imageId. getCharacterImage therefore returns ids
     * from this array, not from characterImages or characterThumbs.
     */
    public static final int[] characterNotificationImages = new int[]{
            R.drawable.img_character_001_notification,
            R.drawable.img_character_002_notification, R.drawable.img_character_003_notification,
            R.drawable.img_character_004_notification, R.drawable.img_character_005_notification,
            R.drawable.img_character_006_notification, R.drawable.img_character_007_notification,
            R.drawable.img_character_008_notification, R.drawable.img_character_009_notification,
            R.drawable.img_character_010_notification, R.drawable.img_character_011_notification,
            R.drawable.img_character_012_notification, R.drawable.img_character_013_notification,
            R.drawable.img_character_014_notification, R.drawable.img_character_015_notification,
            R.drawable.img_character_016_notification, R.drawable.img_character_017_notification,
            R.drawable.img_character_018_notification, R.drawable.img_character_019_notification,
            R.drawable.img_character_020_notification, R.drawable.img_character_021_notification,
            R.drawable.img_character_022_notification, R.drawable.img_character_023_notification,
            R.drawable.img_character_024_notification, R.drawable.img_character_025_notification,
            R.drawable.img_character_026_notification, R.drawable.img_character_027_notification,
            R.drawable.img_character_028_notification, R.drawable.img_character_029_notification,
            R.drawable.img_character_030_notification, R.drawable.img_character_031_notification,
            R.drawable.img_character_032_notification, R.drawable.img_character_033_notification};

    /**
     * Keys for each character's unlocked flag, read by load and written by setCharacterUnlocked.
     * Their prefix differs from the sticker keys, so the two sets cannot share a stored value.
     */
    private static final String[] characterPrefKeys = new String[]{
            "pref_character_enable001", "pref_character_enable002",
            "pref_character_enable003", "pref_character_enable004",
            "pref_character_enable005", "pref_character_enable006",
            "pref_character_enable007", "pref_character_enable008",
            "pref_character_enable009", "pref_character_enable010",
            "pref_character_enable011", "pref_character_enable012",
            "pref_character_enable013", "pref_character_enable014",
            "pref_character_enable015", "pref_character_enable016",
            "pref_character_enable017", "pref_character_enable018",
            "pref_character_enable019", "pref_character_enable020",
            "pref_character_enable021", "pref_character_enable022",
            "pref_character_enable023", "pref_character_enable024",
            "pref_character_enable025", "pref_character_enable026",
            "pref_character_enable027", "pref_character_enable028",
            "pref_character_enable029", "pref_character_enable030",
            "pref_character_enable031", "pref_character_enable032",
            "pref_character_enable033"
    };

    /**
     * Same scheme as stickerDefaultUnlocked: indexes 0 and 1 are true and the other 31 are false,
     * 33 in total.
     */
    private static final boolean[] characterDefaultUnlocked = new boolean[]{
            true, true,
            false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false,
            false, false, false, false
    };

    /**
     * Created eagerly when the class initialises, so getInstance never returns null. Its state
     * arrays still hold nulls until load runs.
     */
    private static StickerManager instance = new StickerManager();

    /**
     * Length must equal the 70 entries of the sticker arrays.
     */
    private StickerState[] stickerStates = new StickerState[70];
    /**
     * Length must equal the 33 entries of the character arrays.
     */
    private CharacterState[] characterStates = new CharacterState[33];

    /**
     * Protected, not private, so a subclass can still create extra instances, and each one has its
     * own state arrays separate from the shared one.
     */
    protected StickerManager() {}

    /**
     * Every caller gets this same object, so a load or unlock through one reference is seen by all
     * of them.
     */
    public static synchronized StickerManager getInstance() {
        return instance;
    }

    /**
     * Returns the notification drawable id that load stored for the character. index must be 0 to
     * 32, and load must have run, or the state entry is null and this throws NullPointerException.
     */
    public int getCharacterImage(int index) {
        return characterStates[index].imageId;
    }

    /**
     * Set to true only through setCharacterNew, which both draw methods call on an unlock. The
     * flag is never persisted, so it is false for every character right after load.
     */
    public boolean isCharacterNew(int index) {
        return characterStates[index].isNew;
    }

    /**
     * Float percentage of all items unlocked. The divisor 103 is 70 stickers plus 33 characters
     * and must change if either array length changes. With only the four defaults unlocked it
     * gives 4 * 100 / 103 ≈ 3.88, and with everything unlocked exactly 100.
     */
    public float getCompletionRate() {
        return countUnlocked() * 100F / 103F;
    }

    /**
     * 未解放のキャラクターが5体以上あれば、そのうち4体をランダムに返す。
     * 5体未満ならnullを返す。
     */
    public List<Integer> getRandomLockedCharacters() {
        // Collects every locked character index in ascending order before shuffling.
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < characterStates.length; i++) {
            if (!isCharacterUnlocked(i)) {
                candidates.add(i);
            }
        }
        // With exactly four locked characters the result is null even though four exist, so
        // callers must handle null whenever fewer than five remain.
        if (candidates.size() >= 5) {
            // Shuffling the whole list and taking the first four gives four distinct indexes, each
            // locked at the time of the scan.
            Collections.shuffle(candidates);
            List<Integer> picked = new ArrayList<>();
            picked.add(candidates.get(0));
            picked.add(candidates.get(1));
            picked.add(candidates.get(2));
            picked.add(candidates.get(3));
            return picked;
        }
        return null;
    }

    /**
     * Returns the thumbnail id that load copied from stickerThumbs. Valid indexes are 0 to 69, and
     * load must have run first.
     */
    public int getStickerThumb (int index) {
        return stickerStates[index].imageId;
    }

    /**
     * Reflects setStickerNew calls since the last load only, because load replaces every state
     * object with a fresh one.
     */
    public boolean isStickerNew(int index) {
        return stickerStates[index].isNew;
    }

    /**
     * Rebuilds every state object from scratch: unlock flags come back from SettingsStore, and any
     * isNew flags set earlier are dropped. Call this before any getter, counter or draw.
     */
    public void load() {
        SettingsStore settings = SettingsStore.getInstance();

        // The bound is stickerStates.length, 70, so each sticker array read inside must have at
        // least 70 entries.
        for (int i = 0; i < stickerStates.length; i++) {
            StickerState state = new StickerState();
            state.imageId = stickerThumbs[i];
            state.unlocked = settings.getBoolean(stickerPrefKeys[i], stickerDefaultUnlocked[i]);
            stickerStates[i] = state;
        }
        // Same pattern over the 33 characters, except the image comes from
        // characterNotificationImages.
        for (int i = 0; i < characterStates.length; i++) {
            CharacterState state = new CharacterState();
            state.imageId = characterNotificationImages[i];
            state.unlocked = settings.getBoolean(characterPrefKeys[i], characterDefaultUnlocked[i]);
            characterStates[i] = state;
        }
    }

    /**
     * Reads the in-memory flag, which matches SettingsStore as of the last load plus any
     * setCharacterUnlocked calls since.
     */
    public boolean isCharacterUnlocked(int index) {
        return characterStates[index].unlocked;
    }

    /**
     * True only when all 70 stickers and all 33 characters are unlocked, the same result as
     * allStickersUnlocked and allCharactersUnlocked both holding. It returns false at the first
     * locked item it meets.
     */
    public boolean allUnlocked() {
        for (int i = 0; i < stickerStates.length; i++) {
            if (!stickerStates[i].unlocked) return false;
        }
        for (int i = 0; i < characterStates.length; i++) {
            if (!characterStates[i].unlocked) return false;
        }
        return true; // コンプリート！
    }

    /**
     * Result ranges from 0 to 103. On a fresh install with only the defaults it is 4, and
     * getCompletionRate scales it to a percentage.
     */
    public int countUnlocked() {
        int cnt = 0;
        for (int i = 0; i < stickerStates.length; i++) {
            if (isStickerUnlocked(i)) cnt++;
        }
        for (int i = 0; i < characterStates.length; i++) {
            if (isCharacterUnlocked(i)) cnt++;
        }
        return cnt;
    }

    /**
     * Same precondition as the other accessors: index 0 to 69, after load.
     */
    public boolean isStickerUnlocked(int index) {
        return stickerStates[index].unlocked;
    }

    /**
     * ステッカーまたはキャラクターを抽選し、当たれば解放する。
     * ハズレが続いた場合は、未解放のものからランダムに解放する。
     * @return 抽選結果
     */
    public DrawResult draw() {
        // Starts as found false, type 0 and id -1. Every path below sets type to 1 or 2, so even a
        // miss tells the caller which kind was drawn.
        DrawResult r = new DrawResult();
        // Math.random() is in [0, 1), so twice it is in [0, 2) and resultType is 1 or 2 with even
        // odds. For example, 0.73 gives 1 + 1 = 2.
        int resultType = (int) (Math.random() * 2) + 1;
        // Sticker branch, taken for about half of all draws.
        if (resultType == 1) {
            r.type = resultType;
            // Yields an index from 2 to 69, or -1 for a miss.
            int  drawnNo = pickRandomSticker();
            // The >= 2 test rules out -1. Drawing an index that is already unlocked also counts as
            // no find and falls through to the miss handling below.
            if(drawnNo >= 2 && !isStickerUnlocked(drawnNo)) {
                r.found =true;
                r.id = drawnNo;
                // setStickerUnlocked writes to SettingsStore at once, while setStickerNew changes
                // memory only.
                setStickerUnlocked(drawnNo, true);
                setStickerNew(drawnNo, true);
            }
        }else if (resultType == 2){
            r.type = resultType;
            // Yields an index from 2 to 32, or -1 for a miss.
            int  drawnNo = pickRandomCharacter();
            if(drawnNo >= 2 && !isCharacterUnlocked(drawnNo)) {
                r.found = true;
                r.id = drawnNo;
                setCharacterUnlocked(drawnNo, true);
                setCharacterNew(drawnNo, true);
            }
        }

        // Reached on a picker miss or when the drawn item was already unlocked, and both extend
        // the streak kept in SettingsStore.
        if(!r.found) {
            int cnt = SettingsStore.getInstance().getMissCount();
            // Ten plain misses are allowed: stored counts 0 to 9 become 1 to 10 and return an
            // empty result. When the stored count is already 10, the eleventh miss in a row takes
            // the fallback below instead.
            if(cnt < 10) {
                SettingsStore.getInstance().setMissCount(cnt + 1);
                return r;
            }else {
                // The fallback keeps the kind chosen by resultType. If every sticker is unlocked,
                // a sticker draw still returns not found here even when characters remain locked.
                if (resultType == 1) {
                    // Unlike pickRandomSticker, this can return 0 or 1 if those are stored as
                    // locked.
                    int id = pickRandomLockedSticker();
                    // Returning here skips the reset at the end, so the count stays at 10 or more
                    // and the next miss goes straight to the fallback again.
                    if (id == -1) return r; // 解放可能が残っていない→何もしない
                    r.type = resultType;
                    r.found = true;
                    r.id = id;
                    setStickerUnlocked(id, true);
                    setStickerNew(id, true);
                } else if (resultType == 2){
                    // Picks uniformly among all locked characters, including 0 and 1 if they are
                    // stored as locked.
                    int id = pickRandomLockedCharacter();
                    if (id == -1) return r; // 解放可能が残っていない→何もしない
                    r.type = resultType;
                    r.found = true;
                    r.id = id;
                    setCharacterUnlocked(id, true);
                    setCharacterNew(id, true);
                }else{
                    return r;
                }
            }
        }

        // Any find, direct or from the fallback, clears the streak. The early returns above never
        // reach this line.
        SettingsStore.getInstance().setMissCount(0);
        return r;
    }
    /**
     * 未解放のステッカーまたはキャラクターを必ず1つ解放する。
     */
    public DrawResult drawRandomUnlock() {
        // Unlike draw, this reads and writes no miss count. When nothing can be unlocked, r keeps
        // type 0, found false and id -1.
        DrawResult r = new DrawResult();

        // 両方とも全解放済みなら何もしない
        boolean stickerFull = allStickersUnlocked();
        boolean characterFull = allCharactersUnlocked();
        // Returns with type 0, whereas an empty result from draw carries type 1 or 2.
        if (stickerFull && characterFull) return r;

        // 片方だけ全解放済みなら、もう片方を優先的に引く
        int resultType;
        // Forcing the kind that still has locked items means the picker below always has at least
        // one candidate.
        if (stickerFull) {
            resultType = 2; // キャラクター確定
        } else if (characterFull) {
            resultType = 1; // ステッカー確定
        } else {
            // 両方とも未解放あり → 通常通りランダム
            resultType = (int)(Math.random() * 2) + 1;
        }

        if (resultType == 1) {
            // Chooses uniformly among all locked stickers, with no miss band.
            int id = pickRandomLockedSticker();
            if (id == -1) return r;
            r.type = 1;
            r.found = true;
            r.id = id;
            setStickerUnlocked(id, true);
            setStickerNew(id, true);
        } else if (resultType == 2) {
            int id = pickRandomLockedCharacter();
            if (id == -1) return r;
            r.type = 2;
            r.found = true;
            r.id = id;
            setCharacterUnlocked(id, true);
            setCharacterNew(id, true);
        }

        return r;
    }

    /**
     * Stops at the first locked sticker, otherwise returns true.
     */
    private boolean allStickersUnlocked() {
        for (int i = 0; i < stickerStates.length; i++) {
            if (!stickerStates[i].unlocked) return false;
        }
        return true;
    }
    /**
     * Same scan over the 33 characters.
     */
    private boolean allCharactersUnlocked() {
        for (int i = 0; i < characterStates.length; i++) {
            if (!characterStates[i].unlocked) return false;
        }
        return true;
    }

    /**
     * Maps a uniform integer from 0 to 559 onto character indexes in bands of imageProb. Values 0
     * to 10 give 2 (eleven values), 11 to 20 give 3, and so on, up to 301 to 310 giving 32, the
     * last index. Values 311 to 559, 249 of 560 or about 44%, return -1. For example, rand 125
     * fails the bounds 10 to 120 and first meets 130, so it returns 14.
     */
    private int pickRandomCharacter() {
        int imageProb = 10;
        // The cast truncates Math.random() * 560 to the range 0 to 559. Raising 560 only widens
        // the miss band, because the hit bands end at 310.
        int rand = (int) (Math.random() * 560);

        // Each test runs only after the one before it failed, so the bands cannot overlap and the
        // first bound met decides the index.
        if (rand <= imageProb) return 2;
        else if (rand <= imageProb * 2) return 3;
        else if (rand <= imageProb * 3) return 4;
        else if (rand <= imageProb * 4) return 5;
        else if (rand <= imageProb * 5) return 6;
        else if (rand <= imageProb * 6) return 7;
        else if (rand <= imageProb * 7) return 8;
        else if (rand <= imageProb * 8) return 9;
        else if (rand <= imageProb * 9) return 10;
        else if (rand <= imageProb * 10) return 11;
        else if (rand <= imageProb * 11) return 12;
        else if (rand <= imageProb * 12) return 13;
        else if (rand <= imageProb * 13) return 14;
        else if (rand <= imageProb * 14) return 15;
        else if (rand <= imageProb * 15) return 16;
        else if (rand <= imageProb * 16) return 17;
        else if (rand <= imageProb * 17) return 18;
        else if (rand <= imageProb * 18) return 19;
        else if (rand <= imageProb * 19) return 20;
        else if (rand <= imageProb * 20) return 21;
        else if (rand <= imageProb * 21) return 22;
        else if (rand <= imageProb * 22) return 23;
        else if (rand <= imageProb * 23) return 24;
        else if (rand <= imageProb * 24) return 25;
        else if (rand <= imageProb * 25) return 26;
        else if (rand <= imageProb * 26) return 27;
        else if (rand <= imageProb * 27) return 28;
        else if (rand <= imageProb * 28) return 29;
        else if (rand <= imageProb * 29) return 30;
        else if (rand <= imageProb * 30) return 31;
        else if (rand <= imageProb * 31) return 32;

        // ハズレ
        else return -1;
    }

    /**
     * Returns a locked character index chosen uniformly, or -1 when none is locked. It has no miss
     * band and can return 0 or 1.
     */
    private int pickRandomLockedCharacter() {
        // 未解放のキャラクターからランダムに1つ選ぶ
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < characterStates.length; i++) {
            if (!characterStates[i].unlocked) {
                candidates.add(i);
            }
        }
        int size = candidates.size();
        if (size == 0) return -1;
        // The cast gives 0 to size - 1. With three candidates, a random 0.7 gives 2.1, truncated
        // to 2, the last candidate.
        int randomIndex = (int) (Math.random() * size);
        return candidates.get(randomIndex);
    }

    /**
     * Uses the same banding as pickRandomCharacter over 0 to 1079: 0 to 10 gives 2, then each band
     * of ten gives the next index, ending with 671 to 680 giving 69. Values 681 to 1079, 399 of
     * 1080 or about 37%, return -1. For example, rand 680 first meets the bound 680 and returns
     * 69, while 681 passes every bound and returns -1.
     */
    private int pickRandomSticker() {
        int imageProb = 10;
        // The range 1080 sets the miss share, since the last hit band ends at 680.
        int rand = (int) (Math.random() * 1080);

        if (rand <= imageProb) return 2;
        else if (rand <= imageProb * 2) return 3;
        else if (rand <= imageProb * 3) return 4;
        else if (rand <= imageProb * 4) return 5;
        else if (rand <= imageProb * 5) return 6;
        else if (rand <= imageProb * 6) return 7;
        else if (rand <= imageProb * 7) return 8;
        else if (rand <= imageProb * 8) return 9;
        else if (rand <= imageProb * 9) return 10;
        else if (rand <= imageProb * 10) return 11;
        else if (rand <= imageProb * 11) return 12;
        else if (rand <= imageProb * 12) return 13;
        else if (rand <= imageProb * 13) return 14;
        else if (rand <= imageProb * 14) return 15;
        else if (rand <= imageProb * 15) return 16;
        else if (rand <= imageProb * 16) return 17;
        else if (rand <= imageProb * 17) return 18;
        else if (rand <= imageProb * 18) return 19;
        else if (rand <= imageProb * 19) return 20;
        else if (rand <= imageProb * 20) return 21;
        else if (rand <= imageProb * 21) return 22;
        else if (rand <= imageProb * 22) return 23;
        else if (rand <= imageProb * 23) return 24;
        else if (rand <= imageProb * 24) return 25;
        else if (rand <= imageProb * 25) return 26;
        else if (rand <= imageProb * 26) return 27;
        else if (rand <= imageProb * 27) return 28;
        else if (rand <= imageProb * 28) return 29;
        else if (rand <= imageProb * 29) return 30;
        else if (rand <= imageProb * 30) return 31;
        else if (rand <= imageProb * 31) return 32;
        else if (rand <= imageProb * 32) return 33;
        else if (rand <= imageProb * 33) return 34;
        else if (rand <= imageProb * 34) return 35;
        else if (rand <= imageProb * 35) return 36;
        else if (rand <= imageProb * 36) return 37;
        else if (rand <= imageProb * 37) return 38;
        else if (rand <= imageProb * 38) return 39;
        else if (rand <= imageProb * 39) return 40;
        else if (rand <= imageProb * 40) return 41;
        else if (rand <= imageProb * 41) return 42;
        else if (rand <= imageProb * 42) return 43;
        else if (rand <= imageProb * 43) return 44;
        else if (rand <= imageProb * 44) return 45;
        else if (rand <= imageProb * 45) return 46;
        else if (rand <= imageProb * 46) return 47;
        else if (rand <= imageProb * 47) return 48;
        else if (rand <= imageProb * 48) return 49;
        else if (rand <= imageProb * 49) return 50;
        else if (rand <= imageProb * 50) return 51;
        else if (rand <= imageProb * 51) return 52;
        else if (rand <= imageProb * 52) return 53;
        else if (rand <= imageProb * 53) return 54;
        else if (rand <= imageProb * 54) return 55;
        else if (rand <= imageProb * 55) return 56;
        else if (rand <= imageProb * 56) return 57;
        else if (rand <= imageProb * 57) return 58;
        else if (rand <= imageProb * 58) return 59;
        else if (rand <= imageProb * 59) return 60;
        else if (rand <= imageProb * 60) return 61;
        else if (rand <= imageProb * 61) return 62;
        else if (rand <= imageProb * 62) return 63;
        else if (rand <= imageProb * 63) return 64;
        else if (rand <= imageProb * 64) return 65;
        else if (rand <= imageProb * 65) return 66;
        else if (rand <= imageProb * 66) return 67;
        else if (rand <= imageProb * 67) return 68;
        else if (rand <= imageProb * 68) return 69;

        // ハズレ
        else return -1;
    }

    /**
     * Same uniform choice as pickRandomLockedCharacter, over the 70 stickers.
     */
    private int pickRandomLockedSticker() {
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < stickerStates.length; i++) {
            if (!stickerStates[i].unlocked) {
                candidates.add(i);
            }
        }
        int size = candidates.size();
        // An empty list gives -1, which both draw methods check before using the index.
        if (size == 0) return -1;
        int randomIndex = (int) (Math.random() * size);
        return candidates.get(randomIndex);
    }

    /**
     * Updates memory first, then stores the flag under the character's key so it survives the next
     * load. Passing false relocks the character and is stored as well.
     */
    public void setCharacterUnlocked(int index, boolean flag) {
            characterStates[index].unlocked = flag;
            SettingsStore.getInstance().setBoolean(characterPrefKeys[index], flag);
    }

    /**
     * Memory only: nothing reaches SettingsStore, so the flag is lost when load rebuilds the
     * states.
     */
    public void setCharacterNew(int index, boolean flag) {
        characterStates[index].isNew = flag;
    }

    /**
     * 抽選結果。
     */
    public static class DrawResult {
        // 当たりがあったかどうか
        public boolean found = false;
        // 1：ステッカー、2：キャラクター
        public int type = 0;
        // 当たったステッカーまたはキャラクターの番号
        public int id = -1;
    }

    /**
     * Mirrors setCharacterUnlocked for stickers, with index 0 to 69.
     */
    public void setStickerUnlocked(int index, boolean flag) {
        stickerStates[index].unlocked = flag;
        SettingsStore.getInstance().setBoolean(stickerPrefKeys[index], flag);
    }

    /**
     * Not persisted, like setCharacterNew.
     */
    public void setStickerNew(int index, boolean flag) {
        stickerStates[index].isNew = flag;
    }

    /**
     * One record per character, created by load. imageId holds a notification drawable id,
     * unlocked mirrors the stored flag, and isNew marks an unlock until the next load.
     */
    private static class CharacterState {
        public int imageId = 0;
        public boolean unlocked = false;
        public boolean isNew = false;
    }

    /**
     * One record per sticker, created by load. imageId holds a thumbnail id from stickerThumbs.
     */
    private static class StickerState {
        public int imageId = 0;
        public boolean unlocked = false;
        public boolean isNew = false;
    }
}
