/**
 * File names of the bundled sprite sheet images.
 */
public interface ResourceNames {
    // Where the sprite sheets come from
    public static String[] spriteFileNames = { "spr-snake-legs.png",
                                               "spr-snake-torso.png",
                                               "spr-snake-hands.png",
                                               "spr-snake-hit&fire.png",
                                               "spr_environment.png",
                                               "spr_guard_arms.png",
                                               "spr_guard_legs.png",
                                               "spr_guard_torso.png",
                                               "spr_metalgear.png",
                                               "spr_guncypher.png",
                                               "spr-vince-fullmodules.png",
                                               "spr_snake_liquid_fullmodules.png",
                                               "spr_ocelot_fullmodules.png",
                                               "spr-venus-fullmodules.png"
                                            };
    /**
     * Interface fields are implicitly static final. This one runs FileTables.initialize when the
     * interface is initialized, and the first read of spriteFileNames or initialized triggers that
     * because neither is a compile-time constant.
     */
    public static boolean initialized = FileTables.initialize();

    // A MIDP interface holds no method bodies, so initialize sits in a nested class.
    class FileTables {
    // Builds the data and palette file name tables, which nothing reads.
    static boolean initialize() {
        // Fourteen names in the same order as spriteFileNames, each being the image name with .png
        // replaced by _data.bin, so a sheet's image and data name share an index.
        String[] dataFileNames = { "spr-snake-legs_data.bin",
                                   "spr-snake-torso_data.bin",
                                   "spr-snake-hands_data.bin",
                                   "spr-snake-hit&fire_data.bin",
                                   "spr_environment_data.bin",
                                   "spr_guard_arms_data.bin",
                                   "spr_guard_legs_data.bin",
                                   "spr_guard_torso_data.bin",
                                   "spr_metalgear_data.bin",
                                   "spr_guncypher_data.bin",
                                   "spr-vince-fullmodules_data.bin",
                                   "spr_snake_liquid_fullmodules_data.bin",
                                   "spr_ocelot_fullmodules_data.bin",
                                   "spr-venus-fullmodules_data.bin"
                                 };

        // Fourteen entries, one per sprite sheet position, every one of them 70.
        int[]    spritePaletteStartIndices = { 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70 };
        // Fifteen names, one more than spriteFileNames: the ninth is an additional guard-arms
        // palette, so from index 8 on each palette sits one position after its image's index.
        String[] paletteFileNames          = { "spr-snake-legs_palette.bin",
                                               "spr-snake-torso_palette.bin",
                                               "spr-snake-hands_palette.bin",
                                               "spr-snake-hit&fire_palette.bin",
                                               "spr_environment_palette.bin",
                                               "spr_guard_arms_palette.bin",
                                               "spr_guard_legs_palette.bin",
                                               "spr_guard_torso_palette.bin",
                                               "spr_guard_arms_palette_paletaprobna.bin",
                                               "spr_metalgear_palette.bin",
                                               "spr_guncypher_palette.bin",
                                               "spr-vince-fullmodules_palette.bin",
                                               "spr_snake_liquid_fullmodules_palette.bin",
                                               "spr_ocelot_fullmodules_palette.bin",
                                               "spr-venus-fullmodules_palette.bin"
                                             };
        // The arrays are locals and are discarded on return; the method always returns true, so
        // initialized is true once the interface has been initialized.
        return true;
    }
    }
}
