/**
 * Holds fixed lookup data as implicitly public static final fields: per-language text file paths
 * and UI labels, resource, sound and font names, and numeric tables of ids, glyph metrics, sprite
 * sizes and timings. There are no methods, so callers read these arrays directly by index. Several
 * arrays are parallel, and each ...Offsets array is the running sum of a matching length, width,
 * spacing or advance array, so an element's start and size are found with the same index. The
 * array references are final, but their elements can still be written, and any such write is seen
 * by every user of the interface.
 */
public interface GameConstants {
    /**
     * Six entries, matching languageNames and the five label arrays below, so a single index
     * selects one language's text file, display name and labels together.
     */
    String[] textFilePaths = { "/PSText_en.bin", "/PSText_fr.bin", "/PSText_it.bin", "/PSText_de.bin", "/PSText_es.bin",
            "/PSText_pt.bin" };
    String[] languageNames = { "English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa?ol", "Portuguese" };
    String[] onLabels = { "ON", "OUI", "SI", "AN", "SI", "SIM" };
    String[] offLabels = { "OFF", "NON", "NO", "AUS", "NO", "N?O" };
    String[] enterLabels = { "ENTER", "ENTRER", "INVIO", "EINGABE", "INTRO", "ENTRAR" };
    String[] exitLabels = { "EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR", "SALIR" };
    String[] backLabels = { "BACK", "RETOUR", "IND.", "ZUR\u00dcCK", "VOLVER", "VOLTAR" };
    /**
     * Row 0 holds the ON labels and row 1 the OFF labels, so an entry is read as
     * onOffLabels[row][language]; for example onOffLabels[1][3] is "AUS".
     */
    String[][] onOffLabels = { onLabels, offLabels };
    /**
     * Entry 0 is null, so the first real name is at index 1; code reading this table must skip or
     * guard index 0 before using a name.
     */
    String[] resourceNames = { null, "tst_floor1", "tst_wall_block1", "tst_wall_div1", "tst_wall_ext1", "tst_wall_int1",
            "tst_floor2", "tst_wall_block2", "tst_wall_div2", "tst_wall_ext2", "tst_wall_int2", "tst_floor3",
            "tst_wall_ext3", "tst_floor4", "tst_wall_ext4", "tst_floor5", "tst_wall_ext5", "tst_wall_int5",
            "spr_camera", "spr_sensor_up", "spr_sensor_down", "spr_sensors_side", "spr_door_front", "spr_door_side",
            "spr_explosion", "spr_grenade", "spr_mine", "spr_missile", "spr_terminal", "spr_states1", "spr_states2",
            "spr_arrow_snake", "spr_pack_mg1", "spr_smoke", "spr_train", "snake_box", "star2", "int_logo_konami",
            "int_logo_playsoft", "men_title_logo", "men_title_bg", "hud_sfk", "men_arrows1", "hud_ico_snake",
            "hud_ico_venus", "hud_symbols", "men_ingame_arrow", "hud_arrow_buttons", "card_ico1_big_action",
            "card_ico2_big_character", "card_ico3_big_item", "card_ico4_big_support", "card_ico5_big_weapon",
            "card_ico6_big_trap", "card_ico7_big_health", "card_ico8_big_box", "card_ico1_small_action",
            "card_ico2_small_character", "card_ico3_small_item", "card_ico4_small_support", "card_ico5_small_weapon",
            "card_ico6_small_trap", "card_ico7_small_health", "card_ico8_small_box", "card_big_black", "card_big_blue",
            "card_big_green", "card_big_orange", "card_big_purple", "card_small_black", "card_small_blue",
            "card_small_green", "card_small_orange", "card_small_purple", "ava_bb", "ava_dalton", "ava_kopelson",
            "ava_lucy", "ava_snake", "ava_takiyama", "ava_venus", "ava_vince", "ava_wiseman", "hud_top_right_corner",
            "hud_camera_arrows", "hud_camera_spin", "hud_buttons", "men_deck_editor_buttons", "men_deck_editor_icons",
            "hud_zero_star", "hud_equip", "object_end_level", "object_barrel", "men_card_shop_buttons", "men_shop_mg1",
            "men_shop_mg2", "men_shop_mg3", "men_shop_mg4" };
    /**
     * playerSlotIdsA and playerSlotIdsB hold the same values but are separate array objects, so
     * writing to one leaves the other unchanged; the same holds for tripleIdsC/tripleIdsD and
     * pairIdsC/pairIdsD.
     */
    int[] playerSlotIdsA = { 42, 41 };
    int[] playerSlotIdsB = { 42, 41 };
    int[] menuIdsA = { 37, 38 };
    int[] menuIdsB = { 41, 42, 39, 40 };
    int[] animationFrameIds = { 82, 24, 25, 26, 27, 31, 29, 30, 35, 36, 43, 44, 45, 46, 48, 49, 50, 51, 52, 53, 54, 55,
            56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 41, 47, 89, 90, 83, 42, 84, 85, 86 };
    int[] creditsIds = { 48, 49, 50, 51, 52, 53, 54, 55, 64, 65, 66, 67, 68, 87, 88, 43, 44, 45 };
    int[] cursorIdsA = { 47, 88 };
    int[] cursorIdsB = { 88 };
    int[] stageFrameIdsB = { 48, 49, 50, 51, 52, 53, 54, 55, 64, 65, 66, 67, 68, 93, 88, 43, 44, 94, 95, 96, 97, 47 };
    /**
     * Twenty paths, each starting with "/" and carrying no file extension.
     */
    String[] soundEffectPaths = { "/main_menu", "/ingame", "/boss_fight", "/mission_start", "/mission_complete",
            "/mission_failed", "/metal_gear_appears", "/alert", "/contact", "/explosion", "/got_hit", "/knock",
            "/menu_confirm", "/menu_item_change", "/pistol", "/punch", "/rifle", "/rocket_luncher", "/select_card",
            "/spotted" };
    int[] sequenceLengths = { 19, 19, 20, 12, 12, 11, 15 };
    /**
     * Each offset is the sum of the lengths before it: entry 3 is 19 + 19 + 20 = 58. Sequence i
     * therefore spans sequenceOffsets[i] up to, but not including, sequenceOffsets[i] +
     * sequenceLengths[i], and the last one ends at 93 + 15 = 108. Changing one length means
     * shifting every later offset.
     */
    int[] sequenceOffsets = { 0, 19, 38, 58, 70, 82, 93 };
    int[] optionIds = { 1, 5, 6, 7, 8, 9 };
    int[] textIds = { 2, 3, 6, 7, 8, 9 };
    int[] buildIndexTable = { 1, 4, 5, 6, 7, 8, 9 };
    int[] groupIdsA = { 15, 16, 17, 18 };
    int[] groupIdsB = { 15 };
    int[] groupIdsC = { 15, 16, 17 };
    int[] pairIdsA = { 19, 20 };
    int[] pairIdsB = { 19 };
    int[] tripleIdsA = { 21, 22, 23 };
    int[] quadIdsA = { 10, 12, 13, 14 };
    int[] quadIdsB = { 25, 26, 27, 28 };
    int[] tripleIdsB = { 11, 12, 13 };
    int[] tripleIdsC = { 0, 1, 2 };
    int[] tripleIdsD = { 0, 1, 2 };
    int[] pairIdsC = { 0, 1 };
    int[] pairIdsD = { 0, 1 };
    int[] sixIdsA = { 0, 1, 2, 3, 4, 5 };
    /**
     * Counts 0 to 17, eighteen entries, the same count as the rows of tableRows and the entries of
     * colorValues and colorCounts.
     */
    int[] eighteenIdsA = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };
    int[] sevenIdsA = { 6, 7, 8, 9, 11, 12, 15 };
    int[] eightIdsA = { 6, 7, 8, 9, 11, 12, 13, 15 };
    /**
     * Eighteen rows of varying length, from 9 entries in the first six rows up to 16 in rows 11
     * and 12. Code must use each row's own length rather than a fixed width. The first six rows
     * hold identical values.
     */
    int[][] tableRows = { { 1, 4, 2, 3, 5, 99, 100, 91, 76 }, { 1, 4, 2, 3, 5, 99, 100, 91, 76 },
            { 1, 4, 2, 3, 5, 99, 100, 91, 76 }, { 1, 4, 2, 3, 5, 99, 100, 91, 76 },
            { 1, 4, 2, 3, 5, 99, 100, 91, 76 }, { 1, 4, 2, 3, 5, 99, 100, 91, 76 },
            { 1, 4, 2, 3, 5, 99, 100, 18, 28, 32, 91, 75, 78 }, { 6, 9, 7, 8, 10, 99, 102, 91, 32, 22, 23, 78 },
            { 1, 4, 2, 3, 5, 99, 101, 100, 19, 20, 91, 32, 75, 78 },
            { 6, 9, 7, 8, 10, 99, 100, 18, 91, 22, 23, 32, 75 }, { 13, 14, 2, 8, 10, 99, 103, 92, 32, 80, 81, 78 },
            { 6, 9, 7, 8, 10, 109, 100, 102, 32, 91, 22, 23, 18, 79, 75, 80 },
            { 15, 16, 2, 3, 17, 109, 100, 18, 34, 91, 32, 79, 75, 80, 78, 76 },
            { 11, 12, 99, 100, 32, 79, 75, 80, 76, 78 }, { 1, 4, 2, 3, 5, 109, 102, 91, 22, 23, 21, 32, 75, 80, 78 },
            { 6, 9, 7, 8, 10, 99, 104, 105, 91, 32, 80, 78 },
            { 13, 14, 2, 8, 10, 109, 103, 104, 105, 92, 32, 80, 81, 78 },
            { 13, 14, 2, 99, 106, 33, 32, 80, 81, 78, 75, 76, 77 } };
    int[] colorValues = { 1327673, 1327673, 1327673, 1327673, 1327673, 1327673, 1327673, 4407573, 1327673, 4407573,
            1644825, 4407573, 922379, 1643268, 1327673, 4407573, 1644825, 1644825 };
    /**
     * Holds 2 at indexes 10, 13, 16 and 17 and 1 everywhere else; like colorValues it has eighteen
     * entries.
     */
    int[] colorCounts = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 2, 1, 1, 2, 2 };
    int[] fiveIdsA = { 1, 2, 3, 4, 5 };
    int[] fourIdsA = { 2, 3, 4, 5 };
    int[] threeIdsA = { 6, 7, 8 };
    String[] fontNames = { "font_menu1_with_non_capitals", "font_menu1_black", "font_menu1_white",
            "font_menu1_gray", "font_menu1_shop_font",
            "font_menu1_shop_font_white", "font_menu1_shop_font_gray", "font_menu1_large_with_border",
            "font_large_numbers", "font_large_numbers_red",
            "font_menu1_red", "font_deck_editor_black", "font_deck_editor_white", "font_large_numbers_white_128",
            "font_large_numbers_red_128" };
    int[] glyphWidthsA = { 3, 5, 7, 7, 7, 8, 3, 4, 4, 7, 7, 4, 6, 3, 7, 7, 4, 7, 7, 7, 7, 7, 6, 7, 7, 3, 4, 5, 7, 5, 6,
            7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 6, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 9, 7, 7, 7, 4, 7, 4, 5, 7, 3, 6, 6, 6,
            6, 6, 4, 6, 6, 3, 4, 6, 4, 9, 6, 6, 6, 6, 5, 6, 5, 6, 6, 9, 6, 6, 6, 5, 3, 5, 7, 7, 7, 7, 7, 11, 7, 7, 7, 7,
            7, 4, 4, 5, 5, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 3, 6, 6, 6, 6, 6, 6, 9, 6, 6, 6, 6, 6, 4, 4, 5, 5, 6, 6,
            6, 6, 6, 6, 6, 6, 6, 6, 6 };
    /**
     * Has a long run of zero entries in its middle, so a lookup here can return 0 for some
     * indexes.
     */
    int[] glyphWidthsB = { 1, 3, 5, 5, 5, 6, 1, 2, 2, 5, 3, 1, 3, 1, 3, 5, 2, 5, 5, 5, 5, 5, 4, 5, 5, 1, 1, 3, 4, 3, 5,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 1, 4, 5, 4, 7, 5, 5, 5, 5, 5, 5, 5, 5, 5, 7, 5, 5, 5, 2, 3, 2, 3, 5, 1, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 5,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 1, 4 };
    int[] glyphHeightsA = { 2, 4, 6, 6, 6, 8, 2, 3, 3, 6, 4, 2, 4, 2, 4, 6, 3, 6, 5, 6, 6, 6, 5, 6, 6, 2, 2, 4, 5, 4, 6,
            6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 5, 6, 5, 8, 6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 6, 3, 4, 3, 4, 6, 2, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 2, 4, 6, 6, 6, 6, 6,
            8, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 2, 6 };
    int[] glyphWidthsC = { 3, 5, 7, 7, 7, 8, 3, 4, 4, 7, 5, 3, 5, 3, 5, 7, 4, 7, 7, 7, 7, 7, 6, 7, 7, 3, 3, 5, 6, 5, 7,
            7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 6, 7, 6, 9, 7, 7, 7, 7, 7, 7, 7, 7, 7, 9, 7, 7, 7, 4, 5, 4, 5, 7, 3, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 7, 7,
            7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 7 };
    /**
     * Zero everywhere except at indexes 15 to 24, the same span that is nonzero in glyphFlagsB.
     */
    int[] glyphFlagsA = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 8, 14, 14, 14, 14, 14, 12, 14, 14, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0 };
    int[] glyphHeightsB = { 2, 2, 5, 5, 5, 6, 1, 2, 2, 5, 5, 2, 4, 1, 5, 5, 2, 5, 5, 5, 5, 5, 4, 5, 5, 1, 2, 3, 5, 3, 4,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 1, 4, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 7, 5, 5, 5, 2, 5, 2, 3, 5, 1, 4, 4, 4,
            4, 4, 2, 4, 4, 1, 2, 4, 2, 7, 4, 4, 4, 4, 3, 4, 3, 4, 4, 7, 4, 4, 4, 3, 1, 3, 5, 5, 5, 5, 5, 9, 5, 5, 5, 5,
            5, 2, 2, 3, 3, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 1, 4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 2, 2, 3, 3, 4, 4,
            4, 4, 4, 4, 4, 4, 4, 4, 4 };
    int[] glyphFlagsB = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 4, 6, 6, 6, 6, 6, 5, 6, 6, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    int[] pairSizes = { 30, 26 };
    int[] spriteWidths = { 6, 6, 12, 12, 6, 6, 12, 12 };
    /**
     * Running sums of spriteWidths: entry 3 is 6 + 6 + 12 = 24, and the last sprite ends at 60 +
     * 12 = 72. A width change requires updating every later offset.
     */
    int[] spriteOffsetsX = { 0, 6, 12, 24, 36, 42, 48, 60 };
    int[] pairDurationsA = { 13, 14 };
    int[] fiveDurationsA = { 13, 15, 9, 10, 10 };
    /**
     * Running sums of fiveDurationsA: entry 2 is 13 + 15 = 28, and the last span ends at 47 + 10 =
     * 57.
     */
    int[] fiveOffsetsA = { 0, 13, 28, 37, 47 };
    int[] fiveSpacingsA = { 11, 12, 5, 4, 5 };
    /**
     * Running sums of fiveSpacingsA: entry 3 is 11 + 12 + 5 = 28, and the last span ends at 32 + 5
     * = 37.
     */
    int[] fiveOffsetsB = { 0, 11, 23, 28, 32 };
    int[] pairSpacingsA = { 11, 13 };
    /**
     * Running sums of pairSpacingsA, so the second entry starts at 11 and ends at 11 + 13 = 24.
     */
    int[] pairOffsetsA = { 0, 11 };
    int[] spriteHeights = { 14, 14, 15, 15, 14, 14, 15, 15 };
    /**
     * Running sums of spriteHeights: entry 3 is 14 + 14 + 15 = 43, and the last sprite ends at 101
     * + 15 = 116. This is the vertical counterpart of spriteOffsetsX, indexed the same way.
     */
    int[] spriteOffsetsY = { 0, 14, 28, 43, 58, 72, 86, 101 };
    int[] timingValues = { 1200, 900, 600, 1500 };
    int[] paletteIndexesA = { 1, 0, 3 };
    int[] paletteIndexesB = { 0, 3 };
    int[] paletteIndexesC = { 1, 3 };
    int[] paletteIndexesD = { 2, 0, 3 };
    /**
     * Twenty-eight advances that sum to 312; glyphOffsets holds their running sums at the same
     * indexes.
     */
    int[] glyphAdvances = { 10, 12, 6, 8, 8, 33, 13, 12, 12, 10, 10, 9, 7, 8, 6, 6, 13, 12, 12, 10, 10, 9, 7, 8, 6, 6,
            9, 40 };
    /**
     * Each offset is the sum of the advances before it: entry 6 is 44 + 33 = 77, and the final
     * entry 272 plus its advance of 40 gives 312. Inserting or resizing an entry means recomputing
     * every later offset.
     */
    int[] glyphOffsets = { 0, 10, 22, 28, 36, 44, 77, 90, 102, 114, 124, 134, 143, 150, 158, 164, 170, 183, 195, 207,
            217, 227, 236, 243, 251, 257, 263, 272 };
}
