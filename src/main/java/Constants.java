/**
 * Holds the game's compile-time constants, which other classes read by name or by implementing
 * this interface. The groups cover screen geometry, language and sound resources, image IDs with
 * their resource names, per-screen image lists, layout numbers, state and menu indexes, level
 * tables, key codes, font width tables, HUD and card values, and saved-data flags. Many groups are
 * parallel: an int ID is the index into a String or int array declared nearby, so IDs and arrays
 * must keep the same order and length. Sprite strips pair a width array with an offset array of
 * running sums. There are no methods or mutable fields. Every field is implicitly public static
 * final, and the primitive and String constants are copied into the classes that use them at
 * compile time, so those classes must be recompiled after a change; the arrays are not copied.
 */
public interface Constants 
{
    //screen constants
    public static final int SCREEN_WIDTH                        = 240;
    /**
     * Together with SCREEN_WIDTH this gives a 240 by 320 portrait screen. Several layout values
     * further down are literals that match it rather than references to it. QUIT_BAR_WIDTH,
     * OPTIONS_WIDTH, MESSAGE_BAR_WIDHT, HUD_MESSAGE_BAR_WIDHT and GAMEBOARD_WIDTH are all 240, and
     * GAMEBOARD_HEIGHT 300 plus SOFTKEYS_HEIGHT 20 makes 320. A new screen size therefore means
     * revisiting each of those literals by hand, because none of them follows these two fields.
     */
    public static final int SCREEN_HEIGHT                       = 320;
    /**
     * Left edge coordinate; at 0 it adds nothing to any x position it offsets.
     */
    public static final int X0                                  = 0; 
    /**
     * Top edge counterpart of X0, also 0.
     */
    public static final int Y0                                  = 0; 
    
    //strings
    public static final int LANG_ENGLISH = 0;
    /**
     * LANG_ENGLISH above and the values below are positions shared by LANG_BINS, every
     * STR_SPLASH_* array and OPTIONS_LANGUAGE. The six values must therefore stay 0 to 5, in this
     * order, with no gaps. With LANG_FRENCH = 1, LANG_BINS[1] is "/PSText_fr.bin" and
     * STR_SPLASH_EXIT[1] is "QUITTER". A value outside 0 to 5 used as an index into any of these
     * arrays throws ArrayIndexOutOfBoundsException.
     */
    public static final int LANG_FRENCH = 1;
    /**
     * LANG_ITALIAN = 2 selects "/PSText_it.bin". In the splash tables it gives "SI" from
     * STR_SPLASH_ON and "ESCI" from STR_SPLASH_EXIT.
     */
    public static final int LANG_ITALIAN = 2;
    /**
     * LANG_GERMAN = 3 picks the fourth entry everywhere: "/PSText_de.bin", "ZURÜCK" from
     * STR_SPLASH_BACK, and "AUS" through STR_SPLASH_ON_OFF[1][3].
     */
    public static final int LANG_GERMAN = 3;
    /**
     * LANG_SPANISH = 4 selects "/PSText_es.bin", "SONIDO" from STR_SPLASH_AUDIO and "INTRO" from
     * STR_SPLASH_ENTER.
     */
    public static final int LANG_SPANISH = 4;
    /**
     * LANG_PORTUGUESE = 5 is the highest index, so every language-indexed array needs at least six
     * entries; it maps to "/PSText_pt.bin" and to "ENTRAR" in STR_SPLASH_ENTER. A seventh language
     * would need the value 6 plus a new last entry in LANG_BINS, in each STR_SPLASH_* array and in
     * OPTIONS_LANGUAGE.
     */
    public static final int LANG_PORTUGUESE = 5;

    /**
     * Resource paths of the text bundles, one per LANG_* value and in the same order. Each path
     * starts with a slash, as the MUSIC_FILE_NAME entries do. The STR_SPLASH_* arrays below follow
     * the same index. STR_SPLASH_ON_OFF stacks two of them as rows: row 0 is STR_SPLASH_ON and row
     * 1 is STR_SPLASH_OFF, so STR_SPLASH_ON_OFF[1][LANG_ENGLISH] gives "OFF". The outer array
     * holds those very array objects, so writing an element through either name changes what both
     * show. The final modifier fixes only the references, not the array contents.
     */
    public static final String[] LANG_BINS = {
        "/PSText_en.bin",
        "/PSText_fr.bin",
        "/PSText_it.bin",
        "/PSText_de.bin",
        "/PSText_es.bin",
        "/PSText_pt.bin"
    };

    //The splash screen's texts does not come from the bin files.
    public static final String[] 
        STR_SPLASH_LANGUAGE     = {"English", "Français", "Italiano", "Deutsch","Espa?ol", "Portuguese"},
        STR_SPLASH_AUDIO        = {"SOUND", "AUDIO", "SUONO", "TON", "SONIDO", "SONIDO"},
        STR_SPLASH_ON           = {"ON",  "OUI", "SI", "AN", "SI", "SIM"},
        STR_SPLASH_OFF          = {"OFF",  "NON", "NO", "AUS", "NO", "N?O"},
        STR_SPLASH_ENTER        = {"ENTER", "ENTRER", "INVIO", "EINGABE", "INTRO", "ENTRAR"},
        STR_SPLASH_EXIT         = {"EXIT",  "QUITTER", "ESCI", "BEENDEN", "SALIR", "SALIR"},
        STR_SPLASH_BACK         = {"BACK", "RETOUR", "IND.", "ZURÜCK", "VOLVER", "VOLTAR"},
        STR_SPLASH_ON_OFF[] 			= { STR_SPLASH_ON, STR_SPLASH_OFF };

    /**
     * FRAME_DURATION and ANIMATION_FACTOR are derived with integer division. At MAX_FPS 20 the
     * frame lasts 1000 / 20 = 50, and the factor is 1000 / 50 = 20, back to MAX_FPS. The round
     * trip is exact only when MAX_FPS divides 1000. MAX_FPS 30 gives FRAME_DURATION 33 and
     * ANIMATION_FACTOR 30, while MAX_FPS 300 gives 3 and then 333. A MAX_FPS above 1000 makes
     * FRAME_DURATION 0, and the second division then divides by zero when the interface is
     * initialised.
     */
    public static final int
    MAX_FPS            = 20,
    FRAME_DURATION     = 1000/MAX_FPS,
    ANIMATION_FACTOR   = 1000 / FRAME_DURATION;
    
    /************************** SOUND CONSTANTS ***************************/
    public static final int
    SOUND_FX				    = 0,
    SOUND_MUSIC				= 1,
    SOUND_PLAYERS_NUMBER	= 2;
    
    /**
     * MIME type strings for three audio formats: MIDI, WAV and AMR. Just above, SOUND_FX 0 and
     * SOUND_MUSIC 1 are two indexes and SOUND_PLAYERS_NUMBER 2 is their count, so an array sized
     * by it has exactly one slot for each. The image IDs that follow run without gaps from
     * IMAGE_NULL 0 to IMAGE_TITLE_BG_SPLASH 100. The sprite IDs after TOTAL_IMAGES_NUMBER continue
     * from 102 up to 112. TOTAL_NUMBER_RESSOURCE equals TOTAL_IMAGES_NUMBER, 101.
     */
    public static final String
    SOUND_TYPE_MIDI     = "audio/midi",
    SOUND_TYPE_WAV		= "audio/x-wav",
    SOUND_TYPE_AMR		= "audio/amr";
    	
    //Resources_images
    public static final int 
    IMAGE_NULL                  = 0,
    IMAGE_TST_FLOOR1            = 1,
    IMAGE_TST_WALL_BLOCK1       = 2,
    IMAGE_TST_WALL_DIV1         = 3,
    IMAGE_TST_WALL_EXT1         = 4,
    IMAGE_TST_WALL_INT1         = 5,
    IMAGE_TST_FLOOR2            = 6,
    IMAGE_TST_WALL_BLOCK2       = 7,
    IMAGE_TST_WALL_DIV2         = 8,
    IMAGE_TST_WALL_EXT2         = 9,
    IMAGE_TST_WALL_INT2         = 10,
    IMAGE_TST_FLOOR3            = 11,
    IMAGE_TST_WALL_EXT3         = 12,
    IMAGE_TST_FLOOR4            = 13,
    IMAGE_TST_WALL_EXT4         = 14,
    IMAGE_TST_FLOOR5            = 15,
    IMAGE_TST_WALL_EXT5         = 16,
    IMAGE_TST_WALL_INT5         = 17,
    IMAGE_SPR_CAMERA            = 18,
    IMAGE_SPR_SENSOR_UP         = 19,
    IMAGE_SPR_SENSOR_DOWN       = 20,
    IMAGE_SPR_SENSORS_SIDES     = 21,
    IMAGE_SPR_DOOR_FRONT        = 22,
    IMAGE_SPR_DOOR_SIDE         = 23,
    IMAGE_SPR_EXPLOSION         = 24,
    IMAGE_SPR_GRENADE           = 25,
    IMAGE_SPR_MINE              = 26,
    IMAGE_SPR_MISSILE           = 27,
    IMAGE_SPR_TERMINAL          = 28,
    IMAGE_SPR_STATES1           = 29,
    IMAGE_SPR_STATES2           = 30,
    IMAGE_SPR_ARROW_SNAKE       = 31,
    IMAGE_SPR_PACK_MGA1         = 32,
    IMAGE_SPR_SMOKE             = 33,
    IMAGE_SPR_TRAIN             = 34,
    IMAGE_SNAKE_BOX             = 35,
    IMAGE_STAR                  = 36,
    IMAGE_SPLASH_KONAMI         = 37,
    IMAGE_SPLASH_PLAYSOFT       = 38,
    IMAGE_TITLE_MENU            = 39,
    IMAGE_MAIN_MENU_BG          = 40,
    IMAGE_SOFTKEY_LABEL         = 41,
    IMAGE_MENU_ARROW            = 42,
    IMAGE_HUD_SNAKE_ICON        = 43,
    IMAGE_HUD_VENUS_ICON        = 44,
    IMAGE_HUD_ICONS             = 45,
    IMAGE_HUD_INGAME_MENU_ARROW = 46,
    IMAGE_HUD_ARROW_BUTTONS     = 47,
    IMAGE_CARD_ICO1_BIG_ACTION          = 48,
    IMAGE_CARD_ICO2_BIG_CHARACTER       = 49,
    IMAGE_CARD_ICO3_BIG_ITEM            = 50,
    IMAGE_CARD_ICO4_BIG_SUPPORT         = 51,
    IMAGE_CARD_ICO5_BIG_WEAPON          = 52,
    IMAGE_CARD_ICO6_BIG_TRAP            = 53,
    IMAGE_CARD_ICO7_BIG_HEALTH          = 54,
    IMAGE_CARD_ICO8_BIG_BOX             = 55,
    IMAGE_CARD_ICO1_SMALL_ACTION        = 56,
    IMAGE_CARD_ICO2_SMALL_CHARACTER     = 57,
    IMAGE_CARD_ICO3_SMALL_ITEM          = 58,
    IMAGE_CARD_ICO4_SMALL_SUPPORT       = 59,
    IMAGE_CARD_ICO5_SMALL_WEAPON        = 60,
    IMAGE_CARD_ICO6_SMALL_TRAP          = 61,
    IMAGE_CARD_ICO7_SMALL_HEALTH        = 62,
    IMAGE_CARD_ICO8_SMALL_BOX           = 63,
    IMAGE_CARD_BIG_BLACK                = 64,
    IMAGE_CARD_BIG_BLUE                 = 65,
    IMAGE_CARD_BIG_GREEN                = 66,
    IMAGE_CARD_BIG_ORANGE               = 67,
    IMAGE_CARD_BIG_PURPLE               = 68,
    IMAGE_CARD_SMALL_BLACK              = 69,
    IMAGE_CARD_SMALL_BLUE               = 70,
    IMAGE_CARD_SMALL_GREEN              = 71,
    IMAGE_CARD_SMALL_ORANGE             = 72,
    IMAGE_CARD_SMALL_PURPLE             = 73,
    IMAGE_AVATAR_BB                     = 74,
    IMAGE_AVATAR_DALTON                 = 75,
    IMAGE_AVATAR_KOPELSON               = 76,
    IMAGE_AVATAR_LUCY                   = 77,
    IMAGE_AVATAR_SNAKE                  = 78,
    IMAGE_AVATAR_TAKIYAMA               = 79,
    IMAGE_AVATAR_VENUS                  = 80,
    IMAGE_AVATAR_VINCE                  = 81,
    IMAGE_AVATAR_WISEMAN                = 82,
    IMAGE_ICON_COST_TURN                = 83,
    IMAGE_CAMERA_ARROWS                 = 84,
    IMAGE_CAMERA_SPIN                   = 85,
    IMAGE_HUD_SNAKE_BUTTONS             = 86,
    IMAGE_DECK_EDITOR_BUTTONS           = 87,
    IMAGE_DECK_EDITOR_ICONS             = 88,
    IMAGE_HUD_ZERO_STAR                 = 89,
    IMAGE_HUD_EQUIP_ICONS               = 90,
    IMAGE_OBJECT_END_LEVEL              = 91,
    IMAGE_OBJECT_BARREL                 = 92,
    IMAGE_CARD_SHOP_BUTTONS             = 93,
    IMAGE_CARD_SHOP_CARD_PACK_MGS1      = 94,
    IMAGE_CARD_SHOP_CARD_PACK_MGS2      = 95,
    IMAGE_CARD_SHOP_CARD_PACK_MGS3      = 96,
    IMAGE_CARD_SHOP_CARD_PACK_EXTRA     = 97,
    IMAGE_TITLE_SPLASH                  = 98,
    IMAGE_TITLE_SPLASH_FLASH            = 99,
    IMAGE_TITLE_BG_SPLASH               = 100,

    TOTAL_IMAGES_NUMBER                 = 101,

    IMAGE_SPR_SNAKE                     = TOTAL_IMAGES_NUMBER + 1,
    IMAGE_SPR_GUARD                     = TOTAL_IMAGES_NUMBER + 2,
    IMAGE_SPR_SUKIYAKI_BOX              = TOTAL_IMAGES_NUMBER + 3,
    IMAGE_SPR_RISHIKI_BR2               = TOTAL_IMAGES_NUMBER + 4,
    IMAGE_SPR_VINCE                     = TOTAL_IMAGES_NUMBER + 5,
    IMAGE_SPR_GUARD_FT                  = TOTAL_IMAGES_NUMBER + 6,
    IMAGE_SPR_GUNCYPHER                 = TOTAL_IMAGES_NUMBER + 7,
    IMAGE_SPR_MGEAR                     = TOTAL_IMAGES_NUMBER + 8,
    IMAGE_SPR_OCELOT                    = TOTAL_IMAGES_NUMBER + 9,
    IMAGE_SPR_LIQUID_SNAKE              = TOTAL_IMAGES_NUMBER + 10,
    IMAGE_SPR_VENUS                     = TOTAL_IMAGES_NUMBER + 11,

    TOTAL_NUMBER_RESSOURCE              = TOTAL_IMAGES_NUMBER;

    /**
     * Resource names indexed by the IMAGE_* IDs, so position n holds the name for ID n.
     * IMAGE_HUD_ICONS 45 gives "hud_symbols" and IMAGE_ICON_COST_TURN 83 gives
     * "hud_top_right_corner", so a name need not echo its constant. Entry 0 is null to match
     * IMAGE_NULL. The array has 101 entries, equal to TOTAL_IMAGES_NUMBER, covering IDs 0 to 100;
     * sprite IDs 102 to 112 lie past its end. Inserting an image means adding the ID and the name
     * at the same position and renumbering every later ID; otherwise every following lookup shifts
     * by one. Names carry no slash or extension.
     */
    public static final String[] IMAGE_RESSOURCE_NAME = {null,
        "tst_floor1", "tst_wall_block1", "tst_wall_div1", "tst_wall_ext1",
        "tst_wall_int1","tst_floor2","tst_wall_block2","tst_wall_div2", "tst_wall_ext2",
        "tst_wall_int2","tst_floor3", "tst_wall_ext3","tst_floor4","tst_wall_ext4",
        "tst_floor5","tst_wall_ext5", "tst_wall_int5","spr_camera", "spr_sensor_up",
        "spr_sensor_down","spr_sensors_side", "spr_door_front", "spr_door_side",
        "spr_explosion", "spr_grenade", "spr_mine","spr_missile", "spr_terminal",
        "spr_states1", "spr_states2", "spr_arrow_snake", "spr_pack_mg1","spr_smoke",
        "spr_train", "snake_box", "star","int_logo_konami", "int_logo_playsoft",
        "men_title_logo","men_title_bg", "hud_sfk", "men_arrows1","hud_ico_snake",
        "hud_ico_venus","hud_symbols", "men_ingame_arrow","hud_arrow_buttons", "card_ico1_big_action",
        "card_ico2_big_character", "card_ico3_big_item","card_ico4_big_support", "card_ico5_big_weapon",
        "card_ico6_big_trap", "card_ico7_big_health", "card_ico8_big_box", "card_ico1_small_action",
        "card_ico2_small_character", "card_ico3_small_item","card_ico4_small_support", "card_ico5_small_weapon",
        "card_ico6_small_trap", "card_ico7_small_health", "card_ico8_small_box", "card_big_black",
        "card_big_blue", "card_big_green","card_big_orange", "card_big_purple",
        "card_small_black", "card_small_blue", "card_small_green","card_small_orange", "card_small_purple",
        "ava_bb", "ava_dalton", "ava_kopelson","ava_lucy", "ava_snake",
        "ava_takiyama", "ava_venus", "ava_vince","ava_wiseman", "hud_top_right_corner",
        "hud_camera_arrows", "hud_camera_spin", "hud_buttons","men_deck_editor_buttons", "men_deck_editor_icons",
        "hud_zero_star", "hud_equip", "object_end_level", "object_barrel",
        "men_card_shop_buttons", "men_shop_mg1","men_shop_mg2", "men_shop_mg3", "men_shop_mg4",
        "men_title_splash", "men_title_splash_flash","men_title_bg_withsplash"
    };
    
    /**
     * Lists of image IDs named after the STATE_* screens. The lists overlap freely:
     * IMAGE_SOFTKEY_LABEL appears in five of them, and LOAD_STATE_LANG and LOAD_STATE_SOUND hold
     * the same two IDs. A list therefore names everything tied to its screen, not just what
     * differs from the previous one. Every ID in these lists lies between 1 and 100, so each has a
     * name in IMAGE_RESSOURCE_NAME. The sprite IDs above 100 appear only in LEVELS_IMAGES further
     * down. LOAD_STATE_IN_GAME is by far the longest list, holding every big and small card icon
     * and frame color.
     */
    public static final int[]
    LOAD_STATE_LANG		                    = {IMAGE_MENU_ARROW, IMAGE_SOFTKEY_LABEL},
    LOAD_STATE_SOUND		            = {IMAGE_MENU_ARROW, IMAGE_SOFTKEY_LABEL},
    LOAD_STATE_SPLASH		            = {IMAGE_SPLASH_KONAMI, IMAGE_SPLASH_PLAYSOFT},
    LOAD_STATE_SPLASH_INTRO		        = {IMAGE_TITLE_MENU, IMAGE_MAIN_MENU_BG, IMAGE_SOFTKEY_LABEL,
        IMAGE_TITLE_SPLASH, IMAGE_TITLE_SPLASH_FLASH, IMAGE_TITLE_BG_SPLASH},
    LOAD_STATE_MAIN_MENU		        = {IMAGE_TITLE_BG_SPLASH, IMAGE_SOFTKEY_LABEL, IMAGE_MENU_ARROW,
        IMAGE_TITLE_MENU, IMAGE_MAIN_MENU_BG},
    LOAD_STATE_IN_GAME                  = {IMAGE_AVATAR_WISEMAN, IMAGE_SPR_EXPLOSION, IMAGE_SPR_GRENADE, IMAGE_SPR_MINE,
        IMAGE_SPR_MISSILE, IMAGE_SPR_ARROW_SNAKE,IMAGE_SPR_STATES1, IMAGE_SPR_STATES2, IMAGE_SNAKE_BOX,
        IMAGE_STAR, IMAGE_HUD_SNAKE_ICON, IMAGE_HUD_VENUS_ICON, IMAGE_HUD_ICONS, IMAGE_HUD_INGAME_MENU_ARROW,
        IMAGE_CARD_ICO1_BIG_ACTION, IMAGE_CARD_ICO2_BIG_CHARACTER, IMAGE_CARD_ICO3_BIG_ITEM, IMAGE_CARD_ICO4_BIG_SUPPORT,
        IMAGE_CARD_ICO5_BIG_WEAPON, IMAGE_CARD_ICO6_BIG_TRAP, IMAGE_CARD_ICO7_BIG_HEALTH, IMAGE_CARD_ICO8_BIG_BOX,
        IMAGE_CARD_ICO1_SMALL_ACTION, IMAGE_CARD_ICO2_SMALL_CHARACTER, IMAGE_CARD_ICO3_SMALL_ITEM, IMAGE_CARD_ICO4_SMALL_SUPPORT,
        IMAGE_CARD_ICO5_SMALL_WEAPON, IMAGE_CARD_ICO6_SMALL_TRAP, IMAGE_CARD_ICO7_SMALL_HEALTH, IMAGE_CARD_ICO8_SMALL_BOX,
        IMAGE_CARD_BIG_BLACK, IMAGE_CARD_BIG_BLUE, IMAGE_CARD_BIG_GREEN, IMAGE_CARD_BIG_ORANGE, IMAGE_CARD_BIG_PURPLE,
        IMAGE_CARD_SMALL_BLACK, IMAGE_CARD_SMALL_BLUE, IMAGE_CARD_SMALL_GREEN, IMAGE_CARD_SMALL_ORANGE, IMAGE_CARD_SMALL_PURPLE,
        IMAGE_SOFTKEY_LABEL, IMAGE_HUD_ARROW_BUTTONS, IMAGE_HUD_ZERO_STAR, IMAGE_HUD_EQUIP_ICONS, IMAGE_ICON_COST_TURN,
        IMAGE_MENU_ARROW, IMAGE_CAMERA_ARROWS, IMAGE_CAMERA_SPIN, IMAGE_HUD_SNAKE_BUTTONS},

    LOAD_STATE_DECK_EDITOR				= {  IMAGE_CARD_ICO1_BIG_ACTION, IMAGE_CARD_ICO2_BIG_CHARACTER, IMAGE_CARD_ICO3_BIG_ITEM,
        IMAGE_CARD_ICO4_BIG_SUPPORT, IMAGE_CARD_ICO5_BIG_WEAPON, IMAGE_CARD_ICO6_BIG_TRAP, IMAGE_CARD_ICO7_BIG_HEALTH,
        IMAGE_CARD_ICO8_BIG_BOX, IMAGE_CARD_BIG_BLACK, IMAGE_CARD_BIG_BLUE, IMAGE_CARD_BIG_GREEN, IMAGE_CARD_BIG_ORANGE,
        IMAGE_CARD_BIG_PURPLE, IMAGE_DECK_EDITOR_BUTTONS, IMAGE_DECK_EDITOR_ICONS, IMAGE_HUD_SNAKE_ICON,
        IMAGE_HUD_VENUS_ICON, IMAGE_HUD_ICONS},

    LOAD_STATE_OPTIONS                  = {IMAGE_HUD_ARROW_BUTTONS, IMAGE_DECK_EDITOR_ICONS},
    LOAD_STATE_HELP                     = {IMAGE_DECK_EDITOR_ICONS},
    LOAD_STATE_CARD_SHOP                = {IMAGE_CARD_ICO1_BIG_ACTION, IMAGE_CARD_ICO2_BIG_CHARACTER, IMAGE_CARD_ICO3_BIG_ITEM,
        IMAGE_CARD_ICO4_BIG_SUPPORT, IMAGE_CARD_ICO5_BIG_WEAPON, IMAGE_CARD_ICO6_BIG_TRAP, IMAGE_CARD_ICO7_BIG_HEALTH, IMAGE_CARD_ICO8_BIG_BOX,
        IMAGE_CARD_BIG_BLACK, IMAGE_CARD_BIG_BLUE, IMAGE_CARD_BIG_GREEN, IMAGE_CARD_BIG_ORANGE, IMAGE_CARD_BIG_PURPLE,
        IMAGE_CARD_SHOP_BUTTONS, IMAGE_DECK_EDITOR_ICONS, IMAGE_HUD_SNAKE_ICON, IMAGE_HUD_VENUS_ICON, IMAGE_CARD_SHOP_CARD_PACK_MGS1,
        IMAGE_CARD_SHOP_CARD_PACK_MGS2, IMAGE_CARD_SHOP_CARD_PACK_MGS3, IMAGE_CARD_SHOP_CARD_PACK_EXTRA, IMAGE_HUD_ARROW_BUTTONS};

    //Resources_sound
    public static final int
    MUSIC_MAIN_MENU                     = 0,
    MUSIC_IN_GAME                       = 1,
    MUSIC_BOSS                          = 2,
    MUSIC_MISSION_START                 = 3,
    MUSIC_MISSION_COMPLETE              = 4,
    MUSIC_MISSION_FAILED                = 5,
    MUSIC_METAL_GEAR_APPEARS            = 6,
    SOUND_ALERT                         = 7,
    SOUND_CONTACT                       = 8,
    SOUND_EXPLOSION                     = 9,
    SOUND_GOT_HIT                       = 10,
    SOUND_KNOCK                         = 11,
    SOUND_MENU_CONFIRM                  = 12,
    SOUND_MENU_ITEM_CHANGE              = 13,
    SOUND_PISTOL                        = 14,
    SOUND_PUNCH                         = 15,
    SOUND_RIFLE                         = 16,
    SOUND_ROCKET_LUNCHER                = 17,
    SOUND_SELECT_CARD                   = 18,
    SOUND_SPOTTED                       = 19,
    SOUND_LOOP              			= -1,
    PLAY_ONCE              				= 0 ;

    /**
     * File names for the sounds, with 20 entries that line up one to one with the MUSIC_* and
     * SOUND_* IDs 0 to 19. SOUND_PISTOL 14 yields "/pistol" and MUSIC_BOSS 2 yields "/boss_fight".
     * SOUND_LOOP -1 and PLAY_ONCE 0 are not IDs, even though PLAY_ONCE shares 0 with
     * MUSIC_MAIN_MENU; using SOUND_LOOP as an index here would throw. The names carry no
     * extension. In the block after this, STATE_* runs from 0 to 22 and TOTAL_STATES_NUMBER 23
     * counts them. The loading bar at x 90 with width 60 is centred on the 240-wide screen, since
     * 90 + 60 / 2 = 120.
     */
    public static final String[] MUSIC_FILE_NAME = {"/main_menu", "/ingame", "/boss_fight",
        "/mission_start","/mission_complete", "/mission_failed",
        "/metal_gear_appears", "/alert", "/contact","/explosion",
        "/got_hit", "/knock","/menu_confirm", "/menu_item_change",
        "/pistol", "/punch", "/rifle","/rocket_luncher", "/select_card", "/spotted"};

    //static variables
    public static final int
    	LOADING_INTERVAL_TIME               = 100,

    //State indexes
    STATE_NONE                          = 0,
    STATE_LANG                          = 1,
    STATE_SOUND                         = 2,
    STATE_SPLASH                        = 3,
    STATE_SPLASH_INTRO                  = 4,
    STATE_MAIN_MENU                     = 5,
    STATE_UNLOCKED                      = 6,
    STATE_CHOOSE_LEVEL                  = 7,
    STATE_OPTIONS                       = 8,
    STATE_HELP                          = 9,
    STATE_ABOUT                         = 10,
    STATE_GET_MORE_GAMES                = 11,
    STATE_GET_THE_GAME                  = 12,
    STATE_DEMO                          = 13,
    STATE_CARD_SHOP                     = 14,
    STATE_DECK_EDITOR                   = 15,
    STATE_PASSWORD                      = 16,
    STATE_QUIT                          = 17,
    STATE_IN_GAME                       = 18,
    STATE_INTERMISSION                  = 19,
    STATE_PAUSE                         = 20,
    STATE_GAME_OVER                     = 21,
    STATE_TRIAL_OVER                    = 22,

    TOTAL_STATES_NUMBER                 = 23,

    //Loading bar
    LOADING_BAR_WIDTH                   = 60,
    LOADING_BAR_HEIGHT                  = 13,
    LOADING_BAR_TEXT_OFFSET_Y           = 7,
    LOADING_BAR_X                       = 90,
    LOADING_BAR_Y                       = 154;

    //Splash values
    public static final long
    SPLASH_DURATION                     = 4000,
    SPLASH_LOGO_DURATION                = 2000,
    SPLASH_INTRO_DURATION               = 900,
    ANIMATION_INTRO_DURATION            = 500;

    /**
     * SOFTKEYS_IMAGE_OFFSETS holds running sums of SOFTKEYS_IMAGE_WIDTHS, and both are indexed by
     * SOFTKEYS_TRIANGLE_RIGHT 0 to SOFTKEYS_CHECK 6. SOFTKEYS_CROSS 3 starts at 19 + 19 + 20 = 58
     * and is 12 wide, and the strip ends at 93 + 15 = 108; changing one width shifts every later
     * offset. The title at x 19, width 202, leaves 19 on each side of 240. LEVELS, LEVELS_IMAGES,
     * LEVELS_SHADOW_COLOR and LEVELS_MUSIC each have 18 entries, indexed by TUTORIAL_* 0 to 5 and
     * then LEVEL_* 6 to 17. LEVEL_05 = 10 gets MUSIC_BOSS and shadow 0x191919. LEVEL_ARENA_*
     * restarts at 0.
     */
    public static final int
    //Softkeys
    SOFTKEYS_TRIANGLE_RIGHT             = 0,
    SOFTKEYS_TRIANGLE_LEFT              = 1,
    SOFTKEYS_SQUARE                     = 2,
    SOFTKEYS_CROSS                      = 3,
    SOFTKEYS_CIRCLE                     = 4,
    SOFTKEYS_ENTER                      = 5,
    SOFTKEYS_CHECK                      = 6,
    SOFTKEYS_WIDTH                      = 72,

    SOFTKEYS_IMAGE_WIDTHS[]	        	= new int[]{ 19, 19, 20, 12, 12, 11, 15 },
    SOFTKEYS_IMAGE_OFFSETS[]            = new int[]{ 0, 19, 38, 58, 70, 82, 93 },
    SOFTKEYS_HEIGHT                     = 20,
    SOFTKEYS_LABEL_ICON_DISTANCE        = 4,

    //Main menu header
    MAIN_MENU_TITLE_HEIGHT              = 62,
    MAIN_MENU_TITLE_WIDTH               = 202,
    MAIN_MENU_TITLE_X                   = 19,
    MAIN_MENU_TITLE_Y                   = 0,

    //Main menu indexes
    MAIN_MENU_MAIN                      = 0,
    MAIN_MENU_QUICK_PLAY                = 1,
    MAIN_MENU_GET_THE_GAME              = 2,
    MAIN_MENU_DEMO                      = 3,
    MAIN_MENU_GET_MORE_GAMES            = 4,
    MAIN_MENU_STORY_MODE                = 5,
    MAIN_MENU_DECK                      = 6,
    MAIN_MENU_GUIDE                     = 7,
    MAIN_MENU_OPTIONS                   = 8,
    MAIN_MENU_ABOUT                     = 9,
    MAIN_MENU_ACTION_SPEED              = 10,
    MAIN_MENU_MUSIC                     = 11,
    MAIN_MENU_SOUND                     = 12,
    MAIN_MENU_VIBRATIONS                = 13,
    MAIN_MENU_LANGUAGE                  = 14,
    MAIN_MENU_MISSIONS                  = 15,
    MAIN_MENU_SNEAK                     = 16,
    MAIN_MENU_KILL_ALL                  = 17,
    MAIN_MENU_ARENA                     = 18,
    MAIN_MENU_NEW_GAME                  = 19,
    MAIN_MENU_CONTINUE                  = 20,
    MAIN_MENU_MODIFIER                  = 21,
    MAIN_MENU_CARD_SHOP                 = 22,
    MAIN_MENU_PASSWORD                  = 23,
    MAIN_MENU_PAUSE_MAIN                = 24,
    MAIN_MENU_PAUSE_HELP                = 25,
    MAIN_MENU_PAUSE_OPTIONS             = 26,
    MAIN_MENU_PAUSE_GAME_SPEED          = 27,
    MAIN_MENU_PAUSE_MAIN_MENU           = 28,

    MAIN_MENU_TOTAL_NUMBER_OPTIONS      = 29,

    //List of options based on game state
    MAIN_MENU_OPTIONS_MAIN[]            = new int[]{MAIN_MENU_QUICK_PLAY, MAIN_MENU_STORY_MODE,
        MAIN_MENU_DECK, MAIN_MENU_GUIDE, MAIN_MENU_OPTIONS,
        MAIN_MENU_ABOUT},

    MAIN_MENU_OPTIONS_MAIN_DEMO[]       = new int[]{MAIN_MENU_GET_THE_GAME, MAIN_MENU_DEMO,
        MAIN_MENU_DECK, MAIN_MENU_GUIDE, MAIN_MENU_OPTIONS,
        MAIN_MENU_ABOUT},

    MAIN_MENU_OPTIONS_MAIN_DEMO_NO_GET[]=new int[]{MAIN_MENU_DEMO,
        MAIN_MENU_DECK, MAIN_MENU_GUIDE, MAIN_MENU_OPTIONS,
        MAIN_MENU_ABOUT},

    MAIN_MENU_OPTIONS_MAIN_GET_MORE[]  = new int[]{MAIN_MENU_QUICK_PLAY, MAIN_MENU_GET_MORE_GAMES,
        MAIN_MENU_STORY_MODE, MAIN_MENU_DECK, MAIN_MENU_GUIDE,
        MAIN_MENU_OPTIONS, MAIN_MENU_ABOUT},

    MAIN_MENU_OPTIONS_QUICK_PLAY[]      = new int[]{MAIN_MENU_MISSIONS, MAIN_MENU_SNEAK,
        MAIN_MENU_KILL_ALL, MAIN_MENU_ARENA},

    MAIN_MENU_OPTIONS_QUICK_PLAY_SNEAK_KILL_LOCKED[] = new int[]{MAIN_MENU_MISSIONS},
    MAIN_MENU_OPTIONS_QUICK_PLAY_LOCKED[] = new int[]{MAIN_MENU_MISSIONS, MAIN_MENU_SNEAK, MAIN_MENU_KILL_ALL},
    MAIN_MENU_OPTIONS_STORY_MODE[]        = new int[]{MAIN_MENU_NEW_GAME, MAIN_MENU_CONTINUE},
    MAIN_MENU_OPTIONS_STORY_MODE_FIRST[]  = new int[]{MAIN_MENU_NEW_GAME},
    MAIN_MENU_OPTIONS_DECK[]              = new int[]{MAIN_MENU_MODIFIER, MAIN_MENU_CARD_SHOP, MAIN_MENU_PASSWORD},
    MAIN_MENU_OPTIONS_OPTIONS[]           = new int[]{MAIN_MENU_ACTION_SPEED, MAIN_MENU_SOUND, MAIN_MENU_VIBRATIONS, MAIN_MENU_LANGUAGE},
    MAIN_MENU_PAUSE_MENU[]                = new int[]{MAIN_MENU_PAUSE_HELP, MAIN_MENU_PAUSE_OPTIONS, MAIN_MENU_PAUSE_GAME_SPEED, MAIN_MENU_PAUSE_MAIN_MENU},
    MAIN_MENU_PAUSE_MENU_OPTIONS[]        = new int[]{MAIN_MENU_MUSIC, MAIN_MENU_SOUND, MAIN_MENU_VIBRATIONS},

    OPTIONS_ACTION_SPEED[]                = new int[]{ 0, 1, 2 },
    OPTIONS_SOUND[]                       = new int[]{ 0, 1, 2 },
    OPTIONS_MUSIC[]                       = new int[]{ 0, 1 },
    OPTIONS_VIBRATIONS[]                  = new int[]{ 0, 1 },
    OPTIONS_LANGUAGE[]                    = new int[]{ LANG_ENGLISH, LANG_FRENCH, LANG_ITALIAN, LANG_GERMAN, LANG_SPANISH, LANG_PORTUGUESE },

    //Main menu info
    MAIN_MENU_OPTIONS_HEIGHT              = 26,
    MAIN_MENU_OPTIONS_BORDER_HEIGHT       = 1,
    MAIN_MENU_OPTIONS_TEXT_MARGIN         = 2,
    MAIN_MENU_SPACE_BETWEEN_OPTIONS       = 0,
    MAIN_MENU_OPTIONS_WIDTH               = 160,
    MAIN_MENU_OPTIONS_POS_X               = 24,
    MAIN_MENU_OPTIONS_START_POS_Y         = 80,
    MAIN_MENU_CHOOSE_LEVEL_LABEL_START_POS_Y = 80,
    MAIN_MENU_CHOOSE_LEVEL_START_POS_X    = 120,
    MAIN_MENU_CHOOSE_LEVEL_START_POS_Y    = 112,
    MAIN_MENU_OPTIONS_ELEMENTS_NUMBER     = 8,
    MAIN_MENU_OPTIONS_SUB_ELEMENTS_NUMBER =  8,
    MAIN_MENU_OPTIONS_ARROW_HEIGHT        = 8,

    //Language options info
    LANG_OPTIONS_BORDER_HEIGHT            = 1,
    LANG_OPTIONS_TEXT_MARGIN              = 8,
    LANG_SPACE_BETWEEN_OPTIONS            = 0,
    LANG_OPTIONS_WIDTH                    = 107,
    LANG_OPTIONS_POS_X                    = 53,
    LANG_OPTIONS_START_POS_Y              = 106,

    //Sound options info
    SOUND_OPTIONS_BORDER_HEIGHT           = 1,
    SOUND_OPTIONS_TEXT_MARGIN             = 8,
    SOUND_SPACE_BETWEEN_OPTIONS           = 0,
    SOUND_OPTIONS_WIDTH                   = 107,
    SOUND_OPTIONS_POS_X                   = 53,
    SOUND_OPTIONS_START_POS_Y             = 125,

    //Quit window info
    QUIT_BAR_HEIGHT                       = 80,
    QUIT_BAR_WIDTH                        = 240,
    QUIT_BAR_X                            = 0,
    QUIT_BAR_Y                            = 120,

    TUTORIAL_01                           = 0,
    TUTORIAL_02                           = 1,
    TUTORIAL_03                           = 2,
    TUTORIAL_04                           = 3,
    TUTORIAL_05                           = 4,
    TUTORIAL_06                           = 5,

    TOTAL_TUTORIAL_NUMBER                 = 6,

    LEVEL_01                              = 6,
    LEVEL_02                              = 7,
    LEVEL_03                              = 8,
    LEVEL_04                              = 9,
    LEVEL_05                              = 10,
    LEVEL_06                              = 11,
    LEVEL_07                              = 12,
    LEVEL_08                              = 13,
    LEVEL_09                              = 14,
    LEVEL_10                              = 15,
    LEVEL_11                              = 16,
    LEVEL_12                              = 17,
    TOTAL_LEVEL_NUMBER                    = 18,

    LEVEL_ARENA_01_OCELOT                 = 0,
    LEVEL_ARENA_02_VINCE                  = 1,
    LEVEL_ARENA_03_LIQUID                 = 2,
    LEVEL_ARENA_04_VENUS                  = 3,
    LEVEL_ARENA_05_METAL_GEAR             = 4,
    TOTAL_ARENA_LEVELS                    = 5,

    LEVELS[]                              = new int[]{TUTORIAL_01, TUTORIAL_02, TUTORIAL_03, TUTORIAL_04,
        TUTORIAL_05, TUTORIAL_06, LEVEL_01, LEVEL_02, LEVEL_03, LEVEL_04,
        LEVEL_05, LEVEL_06, LEVEL_07, LEVEL_08, LEVEL_09, LEVEL_10, LEVEL_11, LEVEL_12},

    LEVELS_SNEAK[]                        = new int[]{LEVEL_01, LEVEL_02, LEVEL_03, LEVEL_04,
        LEVEL_06, LEVEL_07, LEVEL_10},

    LEVELS_KILL[]                         = new int[]{LEVEL_01, LEVEL_02, LEVEL_03, LEVEL_04,
        LEVEL_06, LEVEL_07, LEVEL_08, LEVEL_10},

    LEVELS_IMAGES[][] = {
        {
            IMAGE_TST_FLOOR1, IMAGE_TST_WALL_EXT1, IMAGE_TST_WALL_BLOCK1,
            IMAGE_TST_WALL_DIV1, IMAGE_TST_WALL_INT1, IMAGE_SPR_SNAKE, IMAGE_SPR_GUARD,
            IMAGE_OBJECT_END_LEVEL, IMAGE_AVATAR_KOPELSON
        },
        {
            IMAGE_TST_FLOOR1, IMAGE_TST_WALL_EXT1, IMAGE_TST_WALL_BLOCK1,
            IMAGE_TST_WALL_DIV1, IMAGE_TST_WALL_INT1, IMAGE_SPR_SNAKE, IMAGE_SPR_GUARD,
            IMAGE_OBJECT_END_LEVEL, IMAGE_AVATAR_KOPELSON
        },
        {
            IMAGE_TST_FLOOR1, IMAGE_TST_WALL_EXT1, IMAGE_TST_WALL_BLOCK1,
            IMAGE_TST_WALL_DIV1, IMAGE_TST_WALL_INT1, IMAGE_SPR_SNAKE, IMAGE_SPR_GUARD,
            IMAGE_OBJECT_END_LEVEL, IMAGE_AVATAR_KOPELSON
        },
        {
            IMAGE_TST_FLOOR1, IMAGE_TST_WALL_EXT1, IMAGE_TST_WALL_BLOCK1,
            IMAGE_TST_WALL_DIV1, IMAGE_TST_WALL_INT1, IMAGE_SPR_SNAKE, IMAGE_SPR_GUARD,
            IMAGE_OBJECT_END_LEVEL, IMAGE_AVATAR_KOPELSON
        },
        {
            IMAGE_TST_FLOOR1, IMAGE_TST_WALL_EXT1, IMAGE_TST_WALL_BLOCK1,
            IMAGE_TST_WALL_DIV1, IMAGE_TST_WALL_INT1, IMAGE_SPR_SNAKE, IMAGE_SPR_GUARD,
            IMAGE_OBJECT_END_LEVEL, IMAGE_AVATAR_KOPELSON
        },
        {
            IMAGE_TST_FLOOR1, IMAGE_TST_WALL_EXT1, IMAGE_TST_WALL_BLOCK1,
            IMAGE_TST_WALL_DIV1, IMAGE_TST_WALL_INT1, IMAGE_SPR_SNAKE, IMAGE_SPR_GUARD,
            IMAGE_OBJECT_END_LEVEL, IMAGE_AVATAR_KOPELSON
        },
        {
            IMAGE_TST_FLOOR1, IMAGE_TST_WALL_EXT1, IMAGE_TST_WALL_BLOCK1,
            IMAGE_TST_WALL_DIV1, IMAGE_TST_WALL_INT1, IMAGE_SPR_SNAKE, IMAGE_SPR_GUARD,
            IMAGE_SPR_CAMERA, IMAGE_SPR_TERMINAL, IMAGE_SPR_PACK_MGA1, IMAGE_OBJECT_END_LEVEL,
            IMAGE_AVATAR_DALTON, IMAGE_AVATAR_SNAKE
        },
        {
            IMAGE_TST_FLOOR2, IMAGE_TST_WALL_EXT2, IMAGE_TST_WALL_BLOCK2,
            IMAGE_TST_WALL_DIV2, IMAGE_TST_WALL_INT2, IMAGE_SPR_SNAKE,
            IMAGE_SPR_RISHIKI_BR2, IMAGE_OBJECT_END_LEVEL, IMAGE_SPR_PACK_MGA1,
            IMAGE_SPR_DOOR_FRONT, IMAGE_SPR_DOOR_SIDE, IMAGE_AVATAR_SNAKE
        },
        {
            IMAGE_TST_FLOOR1, IMAGE_TST_WALL_EXT1, IMAGE_TST_WALL_BLOCK1,
            IMAGE_TST_WALL_DIV1, IMAGE_TST_WALL_INT1, IMAGE_SPR_SNAKE, IMAGE_SPR_SUKIYAKI_BOX,
            IMAGE_SPR_GUARD, IMAGE_SPR_SENSOR_UP,IMAGE_SPR_SENSOR_DOWN,IMAGE_OBJECT_END_LEVEL,
            IMAGE_SPR_PACK_MGA1, IMAGE_AVATAR_DALTON, IMAGE_AVATAR_SNAKE
        },
        {
            IMAGE_TST_FLOOR2, IMAGE_TST_WALL_EXT2, IMAGE_TST_WALL_BLOCK2,
            IMAGE_TST_WALL_DIV2, IMAGE_TST_WALL_INT2, IMAGE_SPR_SNAKE, IMAGE_SPR_GUARD,
            IMAGE_SPR_CAMERA, IMAGE_OBJECT_END_LEVEL, IMAGE_SPR_DOOR_FRONT, IMAGE_SPR_DOOR_SIDE,
            IMAGE_SPR_PACK_MGA1, IMAGE_AVATAR_DALTON
        },
        {
            IMAGE_TST_FLOOR4, IMAGE_TST_WALL_EXT4, IMAGE_TST_WALL_BLOCK1,
            IMAGE_TST_WALL_DIV2, IMAGE_TST_WALL_INT2, IMAGE_SPR_SNAKE,
            IMAGE_SPR_VINCE, IMAGE_OBJECT_BARREL, IMAGE_SPR_PACK_MGA1,
            IMAGE_AVATAR_VENUS, IMAGE_AVATAR_VINCE, IMAGE_AVATAR_SNAKE
        },
        {
            IMAGE_TST_FLOOR2, IMAGE_TST_WALL_EXT2, IMAGE_TST_WALL_BLOCK2,
            IMAGE_TST_WALL_DIV2, IMAGE_TST_WALL_INT2, IMAGE_SPR_VENUS, IMAGE_SPR_GUARD,
            IMAGE_SPR_RISHIKI_BR2, IMAGE_SPR_PACK_MGA1, IMAGE_OBJECT_END_LEVEL, IMAGE_SPR_DOOR_FRONT,
            IMAGE_SPR_DOOR_SIDE, IMAGE_SPR_CAMERA, IMAGE_AVATAR_TAKIYAMA, IMAGE_AVATAR_DALTON,
            IMAGE_AVATAR_VENUS
        },
        {
            IMAGE_TST_FLOOR5, IMAGE_TST_WALL_EXT5, IMAGE_TST_WALL_BLOCK1,
            IMAGE_TST_WALL_DIV1, IMAGE_TST_WALL_INT5, IMAGE_SPR_VENUS, IMAGE_SPR_GUARD,
            IMAGE_SPR_CAMERA, IMAGE_SPR_TRAIN, IMAGE_OBJECT_END_LEVEL, IMAGE_SPR_PACK_MGA1,
            IMAGE_AVATAR_TAKIYAMA, IMAGE_AVATAR_DALTON, IMAGE_AVATAR_VENUS, IMAGE_AVATAR_SNAKE,
            IMAGE_AVATAR_KOPELSON
        },
        {
            IMAGE_TST_FLOOR3, IMAGE_TST_WALL_EXT3, IMAGE_SPR_SNAKE, IMAGE_SPR_GUARD,
            IMAGE_SPR_PACK_MGA1, IMAGE_AVATAR_TAKIYAMA, IMAGE_AVATAR_DALTON, IMAGE_AVATAR_VENUS,
            IMAGE_AVATAR_KOPELSON, IMAGE_AVATAR_SNAKE
        },
        {
            IMAGE_TST_FLOOR1, IMAGE_TST_WALL_EXT1, IMAGE_TST_WALL_BLOCK1,
            IMAGE_TST_WALL_DIV1, IMAGE_TST_WALL_INT1, IMAGE_SPR_VENUS, IMAGE_SPR_RISHIKI_BR2,
            IMAGE_OBJECT_END_LEVEL, IMAGE_SPR_DOOR_FRONT, IMAGE_SPR_DOOR_SIDE, IMAGE_SPR_SENSORS_SIDES,
            IMAGE_SPR_PACK_MGA1, IMAGE_AVATAR_DALTON, IMAGE_AVATAR_VENUS, IMAGE_AVATAR_SNAKE
        },
        {
            IMAGE_TST_FLOOR2, IMAGE_TST_WALL_EXT2, IMAGE_TST_WALL_BLOCK2,
            IMAGE_TST_WALL_DIV2, IMAGE_TST_WALL_INT2, IMAGE_SPR_SNAKE, IMAGE_SPR_GUARD_FT,
            IMAGE_SPR_GUNCYPHER, IMAGE_OBJECT_END_LEVEL, IMAGE_SPR_PACK_MGA1,
            IMAGE_AVATAR_VENUS, IMAGE_AVATAR_SNAKE
        },
        {
            IMAGE_TST_FLOOR4, IMAGE_TST_WALL_EXT4, IMAGE_TST_WALL_BLOCK1,
            IMAGE_TST_WALL_DIV2, IMAGE_TST_WALL_INT2, IMAGE_SPR_VENUS, IMAGE_SPR_VINCE,
            IMAGE_SPR_GUARD_FT, IMAGE_SPR_GUNCYPHER, IMAGE_OBJECT_BARREL, IMAGE_SPR_PACK_MGA1,
            IMAGE_AVATAR_VENUS, IMAGE_AVATAR_VINCE, IMAGE_AVATAR_SNAKE
        },
        {
            IMAGE_TST_FLOOR4, IMAGE_TST_WALL_EXT4, IMAGE_TST_WALL_BLOCK1,
            IMAGE_SPR_SNAKE, IMAGE_SPR_MGEAR, IMAGE_SPR_SMOKE, IMAGE_SPR_PACK_MGA1,
            IMAGE_AVATAR_VENUS, IMAGE_AVATAR_VINCE, IMAGE_AVATAR_SNAKE, IMAGE_AVATAR_DALTON,
            IMAGE_AVATAR_KOPELSON, IMAGE_AVATAR_LUCY
        }
    },

    LEVELS_SHADOW_COLOR[] = new int[] {
        0x144239, 0x144239, 0x144239,
        0x144239, 0x144239, 0x144239,
        0x144239, 0x434115, 0x144239,
        0x434115, 0x191919, 0x434115,
        0x0e130b, 0x191304, 0x144239,
        0x434115, 0x191919, 0x191919
    },

    LEVELS_MUSIC[] = new int[] {
        MUSIC_IN_GAME, MUSIC_IN_GAME, MUSIC_IN_GAME, MUSIC_IN_GAME, MUSIC_IN_GAME,
        MUSIC_IN_GAME, MUSIC_IN_GAME, MUSIC_IN_GAME, MUSIC_IN_GAME, MUSIC_IN_GAME,
        MUSIC_BOSS,   MUSIC_IN_GAME, MUSIC_IN_GAME, MUSIC_BOSS, MUSIC_IN_GAME,
        MUSIC_IN_GAME, MUSIC_BOSS, MUSIC_BOSS
    },

    GLOBAL_MISSION_NORMAL                 = 0,
    GLOBAL_MISSION_SNEAK                  = 1,
    GLOBAL_MISSION_KILL_ALL               = 2,
    GLOBAL_MISSION_ARENA                  = 3,
    GLOBAL_MISSION_QUICK_PLAY             = 4,

    //Gameboard values
    GAMEBOARD_WIDTH                       = 240,
    GAMEBOARD_HEIGHT                      = 300,

    //Game States
    GSTATE_NONE                           = 0,
    GSTATE_PLAYER_DIALOG                  = 1,
    GSTATE_MISSION_START                  = 2,
    GSTATE_MISSION_END                    = 3,
    GSTATE_MISSION_FAILED                 = 4,
    GSTATE_PLAYER_TURN_START              = 5,
    GSTATE_PLAYER_DRAW_CARDS              = 6,
    GSTATE_PLAYER_CHOOSE_CARD             = 7,
    GSTATE_PLAYER_USE_CARD                = 8,
    GSTATE_PLAYER_EQUIP_CARD              = 9,
    GSTATE_PLAYER_DISCARD                 = 10,
    GSTATE_PLAYER_ATTACK                  = 11,
    GSTATE_LAUNCH_GRENADE                 = 12,
    GSTATE_PLAYER_MOVE                    = 13,
    GSTATE_PLAYER_CHOOSE_DIRECTION        = 14,
    GSTATE_PLAYER_END_MENU                = 15,
    GSTATE_PLAYER_PAUSE_MENU              = 16,
    GSTATE_HELP                           = 17,
    GSTATE_PLAYER_RESULT                  = 18,
    GSTATE_PLAYER_CHECK_EQUIP             = 19,
    GSTATE_AI_MOVE                        = 20,
    GSTATE_CHECK_GRENADES                 = 21,
    GSTATE_FREE_MOVE_CAM                  = 22,
    GSTATE_DETERMINE_NEXT_TURN            = 23,
    GSTATE_DISPLAY_MESSAGE                = 24,
    GSTATE_QUIT_MESSAGE                   = 25,
    GSTATE_MESSAGE_BAR                    = 26,
    GSTATE_INTERMISSION                   = 27,
    GSTATE_TRAIN                          = 28,
    GSTATE_DEMO                           = 29,

    //Gameboard menu values
    GAMEBOARD_START_X                     = 0,
    GAMEBOARD_START_Y                     = 0;

    /**
     * Declared short, unlike the int blocks around them. In any arithmetic they promote to int, so
     * a result stored back into a short needs a cast. GAMEBOARD_WIDTH 240 and GAMEBOARD_HEIGHT 300
     * above are exact multiples of TILE_SIZE: 12 tiles across and 15 down.
     */
    public static final short
    TILE_SIZE                             = 20,
    THIN_WALL_SIZE                        = 4;

    /**
     * The in-game menu starts at x 12 and is 138 wide, so it ends at x 150. GAMEBOARD_MENU_*
     * indexes 0 to 8 are counted by TOTAL_GAMEBOARD_MENU_OPTIONS 9. GAMEBOARD_MENU_MAIN is
     * GAMEBOARD_MENU_PAUSE with END_TURN in front. Each nonzero KEY_FLAG_* is a distinct power of
     * two, so several keys fit in one int. For example, KEY_FLAG_UP | KEY_FLAG_ACTION1 is 0x11,
     * and (flags & KEY_FLAG_LEFT) != 0 tests a single key. KEY_0 to KEY_STAR_CODE are character
     * codes, and the softkey and direction codes differ from all of them, so no two KEY_* values
     * collide as switch labels.
     */
    public static final int
    GAMEBOARD_MENU_START_POS_X            = 12,
    GAMEBOARD_MENU_START_POS_Y            = 40,
    GAMEBOARD_MENU_BORDER_SIZE            = 2,
    GAMEBOARD_MENU_COLOR_BAR_WIDTH        = 5,
    GAMEBOARD_MENU_COLOR_BAR_MARGIN       = 1,
    GAMEBOARD_MENU_WIDTH                  = 138,
    GAMEBOARD_MENU_CARD_WIDTH             = 94,
    GAMEBOARD_MENU_OPTIONS_TEXT_MARGIN    = 3,
    CARD_MENU_COLOR_BAR_WIDTH             = 2,

    //Message bar values
    MESSAGE_BAR_WIDHT                     = 240,
    MESSAGE_BAR_HEIGHT                    = 30,
    MESSAGE_BAR_POS_X                     = 0,
    MESSAGE_BAR_POS_Y                     = 145,
    MESSAGE_BAR_WAIT_TIMER                = 80,

    //Gameboard menu indexes
    GAMEBOARD_MENU                        = 0,
    GAMEBOARD_MENU_END_TURN               = 1,
    GAMEBOARD_MENU_HELP                   = 2,
    GAMEBOARD_MENU_OPTIONS                = 3,
    GAMEBOARD_MENU_GAME_SPEED             = 4,
    GAMEBOARD_MENU_MAIN_MENU              = 5,
    GAMEBOARD_MENU_MUSIC                  = 6,
    GAMEBOARD_MENU_SOUND                  = 7,
    GAMEBOARD_MENU_VIBRATIONS             = 8,

    TOTAL_GAMEBOARD_MENU_OPTIONS          = 9,

    //List of options based on game state
    GAMEBOARD_MENU_MAIN[]                 = new int[]{GAMEBOARD_MENU_END_TURN,
        GAMEBOARD_MENU_HELP, GAMEBOARD_MENU_OPTIONS,
        GAMEBOARD_MENU_GAME_SPEED, GAMEBOARD_MENU_MAIN_MENU},

    GAMEBOARD_MENU_PAUSE[]                = new int[]{GAMEBOARD_MENU_HELP,
        GAMEBOARD_MENU_OPTIONS, GAMEBOARD_MENU_GAME_SPEED, GAMEBOARD_MENU_MAIN_MENU},

    GAMEBOARD_MENU_OPTIONS_MENU[]         = new int[]{GAMEBOARD_MENU_MUSIC,
        GAMEBOARD_MENU_SOUND,GAMEBOARD_MENU_VIBRATIONS},

    KEY_FLAG_NONE                         = 0x0,
    KEY_FLAG_UP                           = 0x1,
    KEY_FLAG_LEFT                         = 0x2,
    KEY_FLAG_DOWN                         = 0x4,
    KEY_FLAG_RIGHT                        = 0x8,
    KEY_FLAG_ACTION1                      = 0x10,

    KEY_FLAG_ACTION2                      = 0x20,
    KEY_FLAG_POUND                        = 0x40,
    KEY_FLAG_STAR                         = 0x80,
    KEY_FLAG_SOFT_LEFT                    = 0x100,
    KEY_FLAG_SOFT_RIGHT                   = 0x200,
    KEY_FLAG_NUM1                         = 0x400,
    KEY_FLAG_NUM3                         = 0x800,
    KEY_FLAG_NUM7                         = 0x1000,
    KEY_FLAG_NUM9                         = 0x2000,

    /////////////////////////////////////////////////////////////////////////
    ///////////////////////// KEY actual CONSTANT //////////////////////////
    ////////////////////////////////////////////////////////////////////////
    //INT Values
    KEY_0                                 = '0',//48
    KEY_1                                 = '1',
    KEY_2                                 = '2',
    KEY_3                                 = '3',
    KEY_4                                 = '4',
    KEY_5                                 = '5',
    KEY_6                                 = '6',
    KEY_7                                 = '7',
    KEY_8                                 = '8',
    KEY_9                                 = '9',//57
    KEY_POUND_CODE                        = '#',//35
    KEY_STAR_CODE                         = '*',//42
    KEY_SOFT_RIGHT                        = -7,
    KEY_SOFT_LEFT                         = -6,
    KEY_UP                                = 1,
    KEY_DOWN                              = 6,
    KEY_LEFT                              = 2,
    KEY_RIGHT                             = 5,
    KEY_FIRE                              = 8;

    /**
     * Font resource names indexed by the FONT_* values below. There are 15 entries, for
     * FONT_MENU_WITH_NON_CAPITALS 0 to FONT_DIGITS_SMALL_RED 14, matching TOTAL_FONT_NUMBER.
     * FONT_DIGITS 8 gives "font_large_numbers" and FONT_DIGITS_SMALL 13 gives
     * "font_large_numbers_white_128", so the constant name and the resource name differ here too.
     * As in IMAGE_RESSOURCE_NAME, the names have no slash or extension. Adding a font means
     * appending its name here and giving it the next FONT_* value, with TOTAL_FONT_NUMBER raised
     * to match.
     */
    public static final String[] IMAGE_RESOURCES_FONT_NAME = {"font_menu1_with_non_capitals", "font_menu1_black", "font_menu1_white",
        "font_menu1_gray", "font_menu1_shop_font","font_menu1_shop_font_white",
        "font_menu1_shop_font_gray", "font_menu1_large_with_border", "font_large_numbers",
        "font_large_numbers_red", "font_menu1_red", "font_deck_editor_black",
        "font_deck_editor_white", "font_large_numbers_white_128", "font_large_numbers_red_128"};

    /**
     * The width arrays after these indexes hold one width per position, each beside a *_HEIGHT
     * value. FONT_MENU1_WITH_NON_CAPITALS and FONT_DECK_EDITOR_BLACK_WIDTHS have 148 entries.
     * FONT_MENU1_BLACK, FONT_MENU1_WHITE_SHOP_FONT and FONT_MENU1_WHITE_LARGE_BORDER have 122,
     * with a run of zeros starting at position 64. In both digit tables only positions 15 to 24
     * are nonzero, for example 14, 8, 14, 14, 14, 14, 14, 12, 14, 14 in FONT_DIGITS_WIDTHS.
     * Reading past a table's end throws. HUD_MESSAGE_OFFSET_X 12 plus HUD_MESSAGE_BOX_WIDTH 216
     * leaves 12 free on the right of 240, and HUD_MESSAGE_BOX_CARD_WIDTH 108 is half the box.
     */
    public static final int
    FONT_MENU_WITH_NON_CAPITALS                   = 0,
    FONT_MENU_BLACK                               = 1,
    FONT_MENU_WHITE                               = 2,
    FONT_MENU_GRAY                                = 3,
    FONT_MENU_WHITE_SHOP_FONT                     = 4,
    FONT_MENU_WHITE_SHOP_FONT_WHITE               = 5,
    FONT_MENU_WHITE_SHOP_FONT_GREY                = 6,
    FONT_MENU_WHITE_LARGE_BORDER                  = 7,
    FONT_DIGITS                                   = 8,
    FONT_DIGITS_RED                               = 9,
    FONT_MENU_RED                                 = 10,
    FONT_DECK_EDITOR_BLACK                        = 11,
    FONT_DECK_EDITOR_WHITE                        = 12,
    FONT_DIGITS_SMALL                             = 13,
    FONT_DIGITS_SMALL_RED                         = 14,

    TOTAL_FONT_NUMBER                             = 15,

    FONT_MENU1_WITH_NON_CAPITALS[]      		  = new int[]{3, 5, 7, 7, 7, 8, 3, 4, 4, 7, 7, 4,
        6, 3, 7, 7, 4, 7, 7, 7, 7, 7, 6, 7,
        7, 3, 4, 5, 7, 5, 6, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 3, 6, 7, 6, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 7, 9, 7, 7, 7, 4, 7,
        4, 5, 7, 3, 6, 6, 6, 6, 6, 4, 6, 6,
        3, 4, 6, 4, 9, 6, 6, 6, 6, 5, 6, 5,
        6, 6, 9, 6, 6, 6, 5, 3, 5, 7, 7, 7,
        7, 7, 11, 7, 7, 7, 7, 7, 4, 4, 5, 5,
        8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6,
        3, 6, 6, 6, 6, 6, 6, 9, 6, 6, 6, 6,
        6, 4, 4, 5, 5, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6
    },

    FONT_MENU1_WITH_NON_CAPITALS_HEIGHT         = 12,

    FONT_MENU1_BLACK[]                           = new int[]{1, 3, 5, 5, 5, 6, 1, 2, 2, 5, 3, 1,
        3, 1, 3, 5, 2, 5, 5, 5, 5, 5, 4, 5,
        5, 1, 1, 3, 4, 3, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 1, 4, 5, 4, 7, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 7, 5, 5, 5, 2, 3,
        2, 3, 5, 1, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        1,  4
    },

    FONT_MENU1_BLACK_HEIGHT                     = 8,

    FONT_MENU1_WHITE_SHOP_FONT[]         		 = new int[]{2, 4, 6, 6, 6, 8, 2, 3, 3, 6, 4, 2,
        4, 2, 4, 6, 3, 6, 5, 6, 6, 6, 5, 6,
        6, 2, 2, 4, 5, 4, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 4, 5, 6, 5, 8, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 8, 6, 6, 6, 3, 4,
        3, 4, 6, 2, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 4, 2, 4, 6, 6, 6,
        6, 6, 8, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        2, 6
    },

    FONT_MENU1_WHITE_SHOP_FONT_HEIGHT           = 10,
    FONT_MENU1_WHITE_LARGE_BORDER[]             = new int[]{3, 5, 7, 7, 7, 8, 3, 4, 4, 7, 5, 3,
        5, 3, 5, 7, 4, 7, 7, 7, 7, 7, 6, 7,
        7, 3, 3, 5, 6, 5, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 3, 6, 7, 6, 9, 7, 7, 7,
        7, 7, 7, 7, 7, 7, 9, 7, 7, 7, 4, 5,
        4, 5, 7, 3, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 7, 7,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
        3, 7
    },

    FONT_MENU1_WHITE_LARGE_BORDER_HEIGHT        = 11,

    FONT_DIGITS_WIDTHS[]                         = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 8,
        14, 14, 14, 14, 14, 12, 14, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0},

    FONT_DIGITS_HEIGHT                          = 14,

    FONT_DECK_EDITOR_BLACK_WIDTHS[]             = new int[]{2, 2, 5, 5, 5, 6, 1, 2, 2, 5, 5, 2,
        4, 1, 5, 5, 2, 5, 5, 5, 5, 5, 4, 5,
        5, 1, 2, 3, 5, 3, 4, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 1, 4, 5, 4, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 7, 5, 5, 5, 2, 5,
        2, 3, 5, 1, 4, 4, 4, 4, 4, 2, 4, 4,
        1, 2, 4, 2, 7, 4, 4, 4, 4, 3, 4, 3,
        4, 4, 7, 4, 4, 4, 3, 1, 3, 5, 5, 5,
        5, 5, 9, 5, 5, 5, 5, 5, 2, 2, 3, 3,
        6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4,
        1, 4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4,
        4, 2, 2, 3, 3, 4, 4, 4, 4, 4, 4, 4,
        4, 4, 4, 4
    },

    FONT_DECK_EDITOR_BLACK_HEIGHT               = 10,

    FONT_DIGITS_SMALL_WIDTHS[]                  = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 4,
        6, 6, 6, 6, 6, 5, 6, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0},

    FONT_DIGITS_SMALL_HEIGHT                    = 7,

    HUD_MESSAGE_BAR_WIDHT                       = 240,
    HUD_MESSAGE_BAR_HEIGHT                      = 32,
    HUD_MESSAGE_BAR_POS_X                       = 0,
    HUD_MESSAGE_BAR_POS_Y                       = 144,
    ANIMATION_BLINK_DURATION                    = 8,
    DAMAGE_PRINT_DURATION                       = 40,
    PICKUP_PRINT_DURATION                       = 40,
    VIBRATION_DURATION                          = 200,
    HUD_SELECT_TARGET_OFFSET_Y                  = 20,
    HUD_PLAYER_STATUS_POSX                      = 4,
    HUD_PLAYER_STATUS_POSY                      = 5,
    HUD_PLAYER_STATUS_LIFEBAR_WIDTH             = 48,
    HUD_PLAYER_STATUS_LIFEBAR_HEIGHT            = 13,
    HUD_PLAYER_STATUS_SPACING                   = 1,
    HUD_COST_TURN_START_POSX                    = 190,
    HUD_COST_TURN_START_POSY                    = 7,
    HUD_COST_TURN_SPACING                       = 2,
    HUD_CONTEXT_STATUS_LIFEBAR_WIDTH            = 20,
    HUD_CONTEXT_STATUS_LIFEBAR_HEIGHT           = 5,
    HUD_CONTEXT_STATUS_LINE_HEIGHT              = 8,
    HUD_CONTEXT_STATUS_MARGIN                   = 5,
    HUD_CONTEXT_STATUS_PARAM_MARGIN             = 1,
    HUD_MOVES_STATUS_OFFSET                     = 48,
    HUD_BIG_CARD_OFFSET_Y                       = 15,
    HUD_MESSAGE_OFFSET_X                        = 12,
    HUD_MESSAGE_BOX_WIDTH                       = 216,
    HUD_MESSAGE_BOX_CARD_WIDTH                  = 108,
    HUD_MESSAGE_BOX_BORDER_SPACE                = 4,
    HUD_FREECAM_OFFSET_X                        = 2,
    HUD_CARD_DESCRIPTION_MARGIN                 = 5,
    HUD_CARD_DESCRIPTION_LINES_NUMBER           = 5;

    /**
     * Kept as long, as the SPLASH_* durations are. An expression mixing it with int values is
     * computed in long, so the result needs a cast to be stored back in an int.
     */
    public static final long
    HUD_CARD_DESCRIPTION_START_TIME             = 2000;

    /**
     * The sprite tables below pair a width array with an offset array of running sums.
     * HUD_CAMERA_ARROWS widths 6, 6, 12, 12, 6, 6, 12, 12 give offsets 0, 6, 12, 24, 36, 42, 48,
     * 60. HUD_ARROW_BUTTONS_YELLOW_RIGHT 7 starts at 86 + 15 = 101. DECK_EDITOR_ICONS ends at 272
     * + 40 = 312. HUD_STATUS_INDEX_* are slots 0 to 15 in an array of HUD_STATUS_ARRAY_SIZE 16.
     * CARD_PACK_POINT_PRICE is indexed by CARD_PACK_*, so CARD_PACK_MGS3 2 costs 600.
     * CARD_SUB_TYPE_EVADE and CARD_SUB_TYPE_NOSOUND share 15, so a value of 15 matches both.
     * TOTAL_CARD_EFFECT_NUMBER 5 counts effects 0 to 4 only; ADDCOST to ANTIARMOR take 6 to 9.
     */
    public static final int
    HUD_CARD_NAME_LENGTH                        = 11,
    HUD_CARD_DESCRIPTION_LENGTH                 = 43,
    HUD_ALERT_BAR_WIDTH                         = 80,
    HUD_ALERT_BAR_HEIGHT                        = 12,
    HUD_ALERT_BAR_POS_X                         = 100,
    HUD_ALERT_BAR_POS_Y                         = 5,
    HUD_CAMERA_SPIN_ICON                        = 0,
    HUD_CAMERA_SPIN_ICON_NO_BORDER              = 1,
    HUD_CAMERA_SPIN_ICON_HEIGHT                 = 30,

    HUD_CAMERA_SPIN_ICON_WIDTH[]                = new int[] {30, 26},

    HUD_CAMERA_ARROWS_LEFT                      = 0,
    HUD_CAMERA_ARROWS_RIGHT                     = 1,
    HUD_CAMERA_ARROWS_UP                        = 2,
    HUD_CAMERA_ARROWS_DOWN                      = 3,
    HUD_CAMERA_ARROWS_LEFT_BLACK                = 4,
    HUD_CAMERA_ARROWS_RIGHT_BLACK               = 5,
    HUD_CAMERA_ARROWS_UP_BLACK                  = 6,
    HUD_CAMERA_ARROWS_DOWN_BLACK                = 7,

    HUD_CAMERA_ARROWS_WIDTHS[]                  = new int[]{6, 6, 12, 12, 6, 6, 12, 12},
    HUD_CAMERA_ARROWS_OFFSETS[]                 = new int[]{0, 6, 12, 24, 36, 42, 48, 60},
    HUD_CAMERA_ARROWS_LR_HEIGHT                 = 12,
    HUD_CAMERA_ARROWS_UD_HEIGHT                 = 6,

    HUD_ZERO_ICON                              = 0,
    HUD_STAR_ICON                              = 1,
    HUD_ZERO_STAR_ICON_HEIGHT                  = 14,
    HUD_ZERO_STAR_ICON_WIDTH[]                 = new int[] {13, 14},
    HUD_EQUIP_ICON_HEIGHT                      = 12,
    HUD_EQUIP_ICON_WIDTH[]                     = new int[] {13, 15, 9, 10, 10},
    HUD_EQUIP_ICON_OFFSET[]                    = new int[] {0, 13, 28, 37, 47},
    HUD_EQUIP_SLOT_WIDTH                       = 32,
    HUD_EQUIP_SLOT_HEIGHT                      = 14,
    HUD_EQUIP_ICON_SUPPORT                     = 0,
    HUD_EQUIP_ICON_WEAPON                      = 1,
    HUD_EQUIP_ICON_ITEM                        = 2,
    HUD_EQUIP_ICON_CHARACTER                   = 3,
    HUD_EQUIP_ICON_ACTION                      = 4,
    HUD_PLAYERS_NUMBER                         = 1,

    //Player Status indexes
    HUD_PLAYER_STATUS_INDEX_SNAKE              = 0,
    HUD_STATUS_INDEX_LIFE                      = 0,
    HUD_STATUS_INDEX_CARDS_IN_DECK             = 1,
    HUD_STATUS_INDEX_ACTIONS                   = 2,
    HUD_STATUS_INDEX_MAX_ACTIONS               = 3,
    HUD_STATUS_INDEX_COST                      = 4,
    HUD_STATUS_INDEX_INITIATIVE                = 5,
    HUD_STATUS_INDEX_HAND_CARDS                = 6,
    HUD_STATUS_INDEX_CHARACTER_POS_X           = 7,
    HUD_STATUS_INDEX_CHARACTER_POS_Y           = 8,
    HUD_STATUS_INDEX_CHARACTER_W               = 9,
    HUD_STATUS_INDEX_CHARACTER_H               = 10,
    HUD_STATUS_INDEX_MAX_LIFE                  = 11,
    HUD_STATUS_INDEX_ID                        = 12,
    HUD_STATUS_INDEX_DIRECTION                 = 13,
    HUD_STATUS_INDEX_STATUS_CHANGED            = 14,
    HUD_STATUS_INDEX_AI_TYPE                   = 15,

    HUD_STATUS_ARRAY_SIZE                      = 16,

    //Icons
    HUD_ICON_DECK_CARDS                        = 0,
    HUD_ICON_ACTION                            = 1,
    HUD_ICON_HAND_CARDS                        = 2,
    HUD_ICON_COST                              = 3,
    HUD_ICON_FLAG                              = 4,
    HUD_TOTAL_ICONS                            = 5,
    HUD_ICONS_HEIGHT                           = 8,
    HUD_ICONS_WIDTHS[]                         = new int[] {11, 12, 5, 4, 5},
    HUD_ICONS_OFFSETS[]                        = new int[] {0, 11, 23, 28, 32},
    HUD_ICON_BIG_COST                          = 0,
    HUD_ICON_BIG_TURN                          = 1,
    HUD_ICON_COST_TURN_HEIGHT                  = 15,
    HUD_ICON_COST_TURN_WIDTHS[]                = new int[] {11, 13},
    HUD_ICON_COST_TURN_OFFSETS[]               = new int[] {0, 11},
    HUD_BIG_CARD_SHADOW_SIZE                   = 2,
    HUD_SMALL_CARD_SHADOW_SIZE                 = 2,
    HUD_CARD_ELEMENTS_MARGIN                   = 4,
    HUD_ARROW_BUTTONS_BLACK_UP                 = 0,
    HUD_ARROW_BUTTONS_BLACK_DOWN               = 1,
    HUD_ARROW_BUTTONS_BLACK_LEFT               = 2,
    HUD_ARROW_BUTTONS_BLACK_RIGHT              = 3,
    HUD_ARROW_BUTTONS_YELLOW_UP                = 4,
    HUD_ARROW_BUTTONS_YELLOW_DOWN              = 5,
    HUD_ARROW_BUTTONS_YELLOW_LEFT              = 6,
    HUD_ARROW_BUTTONS_YELLOW_RIGHT             = 7,
    TOTAL_HUD_ARROW_BUTTONS_NUMBER             = 8,
    HUD_ARROW_BUTTONS_HEIGHT                   = 14,
    HUD_ARROW_BUTTONS_WIDTHS[]                 = new int[] {14, 14, 15, 15, 14, 14, 15, 15},
    HUD_ARROW_BUTTONS_OFFSETS[]                = new int[] {0, 14, 28, 43, 58, 72, 86, 101},
    HUD_BUFFER_INDEX_SNAKE_BOX                 = 0,
    HUD_BUFFER_INDEX_CARDS_IN_HAND             = 1,
    HUD_BUFFER_INDEX_SELECTED_CARD             = 2,
    HUD_BUFFER_INDEX_DIALOG                    = 3,
    HUD_BUFFER_INDEX_NUMBER                    = 4,
    CARD_MINI_ICON_START_POS_X                 = 3,
    CARD_MINI_ICON_START_POS_Y                 = 3,
    CARD_PACK_MGS1                             = 0,
    CARD_PACK_MGS2                             = 1,
    CARD_PACK_MGS3                             = 2,
    CARD_PACK_EXTRA                            = 3,
    TOTAL_CARD_PACK_NUMBER                     = 4,

    CARD_PACK_POINT_PRICE[]                    = new int[] {1200, 900, 600, 1500},
    CARD_PACK_START_AMOUNT                     = 10,
    CARD_TYPE_WEAPON                           = 0,
    CARD_TYPE_ACTION                           = 1,
    CARD_TYPE_SUPPORT                          = 2,
    CARD_TYPE_ITEM                             = 3,
    CARD_TYPE_CHARACTER                        = 4,
    TOTAL_CARD_TYPE_NUMBER                     = 5,
    CARD_USAGE_TYPE_MOVE                       = 0,
    CARD_USAGE_TYPE_USE                        = 1,
    CARD_USAGE_TYPE_EQUIP                      = 2,
    CARD_USAGE_TYPE_DISCARD                    = 3,
    TOTAL_CARD_USAGE_TYPE_NUMBER               = 4,
    CARD_SUB_TYPE_MOVE                         = 0,
    CARD_SUB_TYPE_USE                          = 1,
    CARD_SUB_TYPE_EQUIP                        = 2,
    CARD_SUB_TYPE_ATTACH                       = 3,
    CARD_SUB_TYPE_TRAP                         = 4,
    CARD_SUB_TYPE_REDUCE_COST                  = 5,
    CARD_SUB_TYPE_REDUCE_DAMAGE                = 6,
    CARD_SUB_TYPE_ADD_ACTION                   = 7,
    CARD_SUB_TYPE_DISCARD_ALL                  = 8,
    CARD_SUB_TYPE_ADD_KDWN                     = 9,
    CARD_SUB_TYPE_ADD_TURN                     = 10,
    CARD_SUB_TYPE_HIDE                         = 11,
    CARD_SUB_TYPE_GAIN_LIFE                    = 12,
    CARD_SUB_TYPE_LOWER_ALERT                  = 13,
    CARD_SUB_TYPE_LONG_VISION                  = 14,
    CARD_SUB_TYPE_EVADE                        = 15,
    CARD_SUB_TYPE_NOSOUND                      = 15,
    CARD_SUB_TYPE_SPECIAL                      = 16,
    CARD_SUB_TYPE_HITALL                       = 17,
    CARD_SUB_TYPE_CQC                          = 18,
    CARD_SUB_TYPE_PISTOL                       = 19,
    CARD_SUB_TYPE_SHOTGUN                      = 20,
    CARD_SUB_TYPE_SMG                          = 21,
    CARD_SUB_TYPE_MACHINE_GUN                  = 22,
    CARD_SUB_TYPE_RIFLE                        = 23,
    CARD_SUB_TYPE_SNIPER                       = 24,
    CARD_SUB_TYPE_EXPLOSIVE                    = 25,
    CARD_SUB_TYPE_GRENADE                      = 26,
    CARD_SUB_TYPE_MISSILE                      = 27,
    CARD_SUB_TYPE_NEXT_COST0                   = 28,

    TOTAL_CARD_SUB_TYPE_NUMBER                 = 29,
    CARD_EFFECT_NONE                           = -1,
    CARD_EFFECT_SLEEP                          = 0,
    CARD_EFFECT_BLEED                          = 1,
    CARD_EFFECT_FIRE                           = 2,
    CARD_EFFECT_BLIND                          = 3,
    CARD_EFFECT_STUN                           = 4,
    TOTAL_CARD_EFFECT_NUMBER                   = 5,
    CARD_EFFECT_ADDCOST                        = 6,
    CARD_EFFECT_KDWN                           = 7,
    CARD_EFFECT_SILENCE                        = 8,
    CARD_EFFECT_ANTIARMOR                      = 9,
    CARD_USE_MOVE[]                            = new int[] {CARD_USAGE_TYPE_USE, CARD_USAGE_TYPE_MOVE, CARD_USAGE_TYPE_DISCARD},
    CARD_MOVE[]                                = new int[] {CARD_USAGE_TYPE_MOVE, CARD_USAGE_TYPE_DISCARD},
    CARD_USE[]                                 = new int[] {CARD_USAGE_TYPE_USE, CARD_USAGE_TYPE_DISCARD},
    CARD_EQUIP_MOVE[]                          = new int[] {CARD_USAGE_TYPE_EQUIP, CARD_USAGE_TYPE_MOVE, CARD_USAGE_TYPE_DISCARD},
    INITIAL_MAX_SNAKE_DECKS_CARDS_NUMBER       = 30,
    INITIAL_MAX_SNAKE_EQUIPMENT_CARDS          = 2,
    CARD_DISCARD_COST                          = 3,

    BORDER_LINE_SIZE                           = 1,
    DECK_EDITOR_MINIMAL_CARDS_AMOUNT           = 10,
    DECK_EDITOR_KEY_BLOCK                      = 2,
    DECK_EDITOR_ELEMENTS_NUMBER                = 10,
    DECK_EDITOR_OPTIONS_COUNT                  = 3,
    DECK_EDITOR_BUTTONS_OFFSET_X               = 6,
    DECK_EDITOR_BUTTONS_OFFSET_Y               = 6,
    DECK_EDITOR_MARGIN                         = 2,
    DECK_EDITOR_ICONS_HEIGHT                   = 12,

    DECK_EDITOR_ICONS_WIDTH[]                  = new int[] {10, 12, 6, 8, 8, 33, 13, 12, 12, 10, 10, 9, 7, 8, 6, 6, 13, 12, 12, 10, 10, 9, 7, 8, 6, 6, 9, 40},
    DECK_EDITOR_ICONS_OFFSET[]                 = new int[] {0, 10, 22, 28, 36, 44, 77, 90, 102, 114, 124, 134, 143, 150, 158, 164, 170, 183, 195, 207, 217, 227, 236, 243, 251, 257, 263, 272},
    DECK_EDITOR_ARROW_WIDTH                    = 4,
    DECK_EDITOR_ARROW_HEIGHT                   = 5,
    DECK_EDITOR_UPGRADE_MESSAGE_DURATION       = 1000,
    DECK_EDITOR_ICON_CHESSBOARD                = 0,
    DECK_EDITOR_ICON_POINTS                    = 1,
    DECK_EDITOR_ICON_HOURGLASS                 = 2,
    DECK_EDITOR_ICON_COST                      = 3,
    DECK_EDITOR_ICON_CATEGORY                  = 4,
    DECK_EDITOR_ICON_CARDS_AMOUNT              = 5,
    DECK_EDITOR_ICON_WEAPON                    = 6,
    DECK_EDITOR_ICON_ACTION                    = 7,
    DECK_EDITOR_ICON_SUPPORT                   = 8,
    DECK_EDITOR_ICON_ITEM                      = 9,
    DECK_EDITOR_ICON_CHARACTER                 = 10,
    DECK_EDITOR_ICON_WEAPON_SMALL              = 11,
    DECK_EDITOR_ICON_ACTION_SMALL              = 12,
    DECK_EDITOR_ICON_SUPPORT_SMALL             = 13,
    DECK_EDITOR_ICON_ITEM_SMALL                = 14,
    DECK_EDITOR_ICON_CHARACTER_SMALL           = 15,
    DECK_EDITOR_ICON_WEAPON_WHITE              = 16,
    DECK_EDITOR_ICON_ACTION_WHITE              = 17,
    DECK_EDITOR_ICON_SUPPORT_WHITE             = 18,
    DECK_EDITOR_ICON_ITEM_WHITE                = 19,
    DECK_EDITOR_ICON_CHARACTER_WHITE           = 20,
    DECK_EDITOR_ICON_WEAPON_SMALL_WHITE        = 21,
    DECK_EDITOR_ICON_ACTION_SMALL_WHITE        = 22,
    DECK_EDITOR_ICON_SUPPORT_SMALL_WHITE       = 23,
    DECK_EDITOR_ICON_ITEM_SMALL_WHITE          = 24,
    DECK_EDITOR_ICON_CHARACTER_SMALL_WHITE     = 25,
    DECK_EDITOR_ICON_CARD_PACK                 = 26,
    DECK_EDITOR_ICON_CARDS_SELL_AMOUNT         = 27,
    DECK_EDITOR_STATE_MAIN                     = 0,
    DECK_EDITOR_STATE_EDIT                     = 1,
    DECK_EDITOR_STATE_AUTO                     = 2,
    DECK_EDITOR_STATE_UPGRADE                  = 3,
    DECK_EDITOR_STATE_MESSAGE                  = 4,
    DECK_EDITOR_STATE_HELP                     = 5,

    HUD_DIALOG_BOX_MARGIN                      = 6,
    HUD_DIALOG_BOX_WIDTH                       = 228,
    HUD_DIALOG_BOX_TEXT_MARGIN                 = 12,
    HUD_DIALOG_BOX_NAME_TEXT_MARGIN            = 6,
    HUD_DIALOG_BOX_OFFSET_Y                    = 12,
    HUD_DIALOG_BOX_HEIGHT                      = 64,
    HUD_DIALOG_BOX_BORDER_SIZE                 = 2,
    HUD_DIALOG_BOX_TEXT_WIDTH                  = 200,
    HUD_DIALOG_BOX_TEXT_LINE_NUMBER            = 3,
    DIALOG_ASKING                              = 0,
    DIALOG_ANSWERING                           = 1;

    /**
     * String name of the stored game data. As a compile-time constant it is copied into each class
     * that uses it.
     */
    public static final String
    RMS_DATABASE_NAME                          = "MGA2_DATA";

    /**
     * The DATA_MODE_* values are bit flags: SETTINGS 0x1, LEVEL_AND_POINTS 0x2, ITEMS 0x4 and
     * CARDS 0x8. The combined values are their ORs written in decimal: 3 = 0x1 | 0x2, 7 adds 0x4,
     * and 15 covers all four. For mode 7, (mode & DATA_MODE_ITEMS) is 4, which is non-zero, while
     * (mode & DATA_MODE_CARDS) is 0. A fifth kind of data would take the next free bit, 0x10, and
     * DATA_MODE_ALL_DATA would need to become 31 to cover it. Eight option rows of 26 starting at
     * y 80 end at 80 + 8 × 26 = 288. Six password letters spaced 10 apart span 60.
     */
    public static final int
    DATA_MODE_SETTINGS                         = 0x1,
    DATA_MODE_LEVEL_AND_POINTS                 = 0x2,
    DATA_MODE_ITEMS                            = 0x4,
    DATA_MODE_CARDS                            = 0x8,
    DATA_MODE_SETTINGS_LEVEL_POINTS            = 3,
    DATA_MODE_SETTINGS_LEVEL_POINTS_ITEMS      = 7,
    DATA_MODE_ALL_DATA                         = 15,
    OPTIONS_HEIGHT                             = 26,
    OPTIONS_BORDER_HEIGHT                      = 1,
    OPTIONS_TEXT_MARGIN                        = 3,
    OPTIONS_SPACE_BETWEEN_OPTIONS              = 0,
    OPTIONS_WIDTH                              = 240,
    OPTIONS_TEXT_MARGIN_DESCRIPTION            = 20,
    OPTIONS_POS_X                              = 0,
    OPTIONS_START_POS_Y                        = 80,
    OPTIONS_VALUE_POS_X                        = 120,
    OPTIONS_ELEMENTS_NUMBER                    = 8,
    OPTIONS_ARROW_HEIGHT                       = 8,
    CARD_SHOP_STATE_MAIN                       = 0,
    CARD_SHOP_STATE_BUY                        = 1,
    CARD_SHOP_STATE_SELL                       = 2,
    CARD_SHOP_STATE_BUY_PACK                   = 3,
    CARD_SHOP_STATE_BUY_SINGLE                 = 4,
    CARD_SHOP_STATE_MESSAGE                    = 5,
    CARD_SHOP_STATE_HELP                       = 6,
    CARD_SHOP_ELEMENTS_NUMBER                  = 10,
    CARD_SHOP_OPTIONS_COUNT                    = 2,
    CARD_SHOP_BUY_OPTIONS_COUNT                = 2,
    CARD_SHOP_DESC_MARGIN                      = 6,
    CARD_SHOP_CARD_NAME_LENGTH                 = 12,
    CARD_SHOP_MARGIN                           = 2,
    CARD_SHOP_BUTTONS_OFFSET_X                 = 6,
    CARD_SHOP_BUTTONS_OFFSET_Y                 = 6,
    CARD_SHOP_ARROW_WIDTH                      = 4,
    CARD_SHOP_ARROW_HEIGHT                     = 5,
    CARD_SHOP_MESSAGE_DURATION                 = 4000,
    RESULT_MARGIN                              = 20,
    RESULT_BAR_HEIGHT                          = 40,
    RESULT_CARDS_NUMBER                        = 9,
    RESULT_ARROW_WIDTH                         = 4,
    RESULT_ARROW_HEIGHT                        = 5,
    HELP_TITLE_HEIGHT                          = 3,
    HELP_TEXT_WIDTH                            = 160,
    HELP_TITLE_WIDTH                           = 160,
    HELP_TEXT_HEIGHT                           = 17,
    ABOUT_TEXT_HEIGHT                          = 21,
    HELP_OFFSET_Y                              = 15,
    HELP_TEXT_MARGIN                           = 5,
    HELP_CATEGORY_NUMBER                       = 2,
    HELP_ARROW_HEIGHT                          = 8,
    PASSWORD_ELEMENTS_NUMBER                   = 1,
    PASSWORD_DESC_MARGIN                       = 6,
    PASSWORD_OFFSET_X                          = 6,
    PASSWORD_MARGIN                            = 2,
    PASSWORD_OFFSET_Y                          = 6,
    PASSWORD_ARROW_WIDTH                       = 4,
    PASSWORD_ARROW_HEIGHT                      = 5,
    PASSWORD_STATE_MAIN                        = 0,
    PASSWORD_STATE_MESSAGE                     = 1,
    PASSWORD_STATE_HELP                        = 2,
    PASSWORD_LENGTH                            = 6,
    PASSWORD_LETTER_SPACE                      = 10,
    UNLOCKED_TEXT_HEIGHT                       = 2,
    UNLOCKED_TEXT_MARGIN                       = 10,
    UNLOCKED_BG_HEIGHT                         = 106,
    UNLOCKED_ARROW_HEIGHT                      = 8,
    GET_MORE_GAMES_OFFSET_Y                    = 12,
    GET_MORE_GAMES_TEXT_MARGIN                 = 12,
    DEMO_TEXT_MARGIN                           = 12,
    I_TIMER_DELAY                              = 2000,
    constSoundVolume                           = 60;
}
