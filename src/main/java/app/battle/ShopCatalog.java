/*
 * Builds lookup tables from shop data files that map item ids to display labels, then answers
 * label, price and id questions about items. Each table comes from one file whose non-empty lines
 * hold an id and a label key separated by a comma. The key is upper-cased and passed through
 * audio.resolve before it is stored. describe and priceOf work from an entity's kind code and
 * value, while the random pickers and the potionId and ringId switches produce item ids.
 */
package app.battle;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.assets.AssetLoader;
import app.crash.CrashReportException;
import app.game.sprites.Entity;
import app.util.Audio;
import app.util.RandomUtil;

public class ShopCatalog {

    private final Map<String, String> weaponLabels;
    private final Map<String, String> shieldLabels;
    private final Map<String, String> potionLabels;
    private final Map<String, String> ringLabels;
    private final Map<String, String> goldLabels;
    private final Map<String, String> blueprintLabels;
    private final Map<String, String> onlinePotionLabels;

    public ShopCatalog(AssetLoader assetLoader, Audio audio) throws CrashReportException {
        this.weaponLabels = new HashMap();
        this.shieldLabels = new HashMap();
        this.potionLabels = new HashMap();
        this.ringLabels = new HashMap();
        this.goldLabels = new HashMap();
        this.blueprintLabels = new HashMap();
        this.onlinePotionLabels = new HashMap();
        // Lines are split on newline only. Each non-empty line needs at least one comma, or
        // fields[1] throws ArrayIndexOutOfBoundsException; fields after the second are ignored.
        for (String record : assetLoader.readText("data/shop/weapons.dat").split("\n")) {
            if (!record.isEmpty()) {
                String[] fields = record.split(",");
                this.weaponLabels.put(fields[0], audio.resolve(fields[1].toUpperCase()));
            }
        }
        for (String record : assetLoader.readText("data/shop/shields.dat").split("\n")) {
            if (!record.isEmpty()) {
                String[] fields = record.split(",");
                this.shieldLabels.put(fields[0], audio.resolve(fields[1].toUpperCase()));
            }
        }
        for (String record : assetLoader.readText("data/shop/potions.dat").split("\n")) {
            if (!record.isEmpty()) {
                String[] fields = record.split(",");
                this.potionLabels.put(fields[0], audio.resolve(fields[1].toUpperCase()));
            }
        }
        for (String record : assetLoader.readText("data/shop/rings.dat").split("\n")) {
            if (!record.isEmpty()) {
                String[] fields = record.split(",");
                this.ringLabels.put(fields[0], audio.resolve(fields[1].toUpperCase()));
            }
        }
        for (String record : assetLoader.readText("data/shop/golds.dat").split("\n")) {
            if (!record.isEmpty()) {
                String[] fields = record.split(",");
                this.goldLabels.put(fields[0], audio.resolve(fields[1].toUpperCase()));
            }
        }
        for (String record : assetLoader.readText("data/shop/bps.dat").split("\n")) {
            if (!record.isEmpty()) {
                String[] fields = record.split(",");
                this.blueprintLabels.put(fields[0], audio.resolve(fields[1].toUpperCase()));
            }
        }
        for (String record : assetLoader.readText("data/shop/online_potions.dat").split("\n")) {
            if (!record.isEmpty()) {
                String[] fields = record.split(",");
                this.onlinePotionLabels.put(fields[0], audio.resolve(fields[1].toUpperCase()));
            }
        }
        // Regular potion labels are merged in last, so they win over an online entry with the same
        // id, and this one map then covers both potion sets.
        this.onlinePotionLabels.putAll(this.potionLabels);
    }

    /**
     * Walks the set to a randomly chosen position, so the result follows the map's hash iteration
     * order; null comes back only if that position is never reached.
     */
    private String pickRandomKey(Set<String> keys) {
        int selectedIndex = RandomUtil.nextInt(keys.size());
        int counter = 0;
        for (String key : keys) {
            if (counter == selectedIndex) {
                return key;
            }
            counter++;
        }
        return null;
    }

    /**
     * Weapons and shields show their label followed by a plus and their value, such as +3; money
     * shows its amount followed by MONEY. A null entity gives an empty string and an unknown kind
     * gives null.
     */
    public String describe(Entity entity) {
        if (entity == null) {
            return "";
        }
        int kind = entity.kind;
        if (kind == 6) {
            return this.weaponLabels.get(entity.name) + " +" + entity.value;
        } else if (kind == 7) {
            return this.shieldLabels.get(entity.name) + " +" + entity.value;
        } else if (kind == 8) {
            // Uses the merged table so online-only potions get labels too.
            return this.onlinePotionLabels.get(entity.name);
        } else if (kind == 10) {
            return this.ringLabels.get(entity.name);
        } else if (kind == 5) {
            return entity.value + " MONEY";
        } else if (kind == 11) {
            return this.blueprintLabels.get(entity.name);
        }
        return null;
    }

    /**
     * Weapons cost 40 times two to the power of their value and shields 30 times, so a value-3
     * weapon costs 320 and a value-2 shield 120. Every other kind is priced from a fixed table by
     * value alone, and a value outside 0 to 9 costs 0.
     */
    public int priceOf(Entity entity) {
        int result = 0;
        int kind = entity.kind;
        if (kind == 6) {
            return (1 << entity.value) * 40;
        } else if (kind == 7) {
            return (1 << entity.value) * 30;
        } else {
            int value = entity.value;
            if (value == 0) {
                return 25;
            } else if (value == 1) {
                return 50;
            } else if (value == 2) {
                return 100;
            } else if (value == 3) {
                return 50;
            } else if (value == 4) {
                return 100;
            } else if (value == 5) {
                return 250;
            } else if (value == 6) {
                return 500;
            } else if (value == 7) {
                return 125;
            } else if (value == 8) {
                return 100;
            } else if (value == 9) {
                return 125;
            } else {
                return result;
            }
        }
    }

    /**
     * Code 0, code 5 and any unlisted code fall back to health_10.
     */
    public String potionId(int potionType) {
        switch (potionType) {
            case 1:
                return "health_25";
            case 2:
                return "health_50";
            case 3:
                return "armour_10";
            case 4:
                return "armour_25";
            case 6:
                return "extra_turn";
            case 7:
                return "extra_damage";
            case 8:
                return "extra_block";
            case 9:
                return "destroy_tiles";
            case 10:
                return "poison";
            case 11:
                return "slime";
            case 12:
                return "slow";
            case 13:
                return "nullify";
            default:
                return "health_10";
        }
    }

    /**
     * The random pickers draw only from the regular tables, never from online-only potions.
     */
    public String randomPotion() {
        return pickRandomKey(this.potionLabels.keySet());
    }

    public String randomShield() {
        return pickRandomKey(this.shieldLabels.keySet());
    }

    public String randomWeapon() {
        return pickRandomKey(this.weaponLabels.keySet());
    }

    /**
     * Code 0 and any code outside 1 to 12 give health_5_ring.
     */
    public String ringId(int ringType) {
        switch (ringType) {
            case 1:
                return "health_10_ring";
            case 2:
                return "health_15_ring";
            case 3:
                return "health_20_ring";
            case 4:
                return "health_25_ring";
            case 5:
                return "resist_poison_ring";
            case 6:
                return "resist_slime_ring";
            case 7:
                return "resist_slow_ring";
            case 8:
                return "resist_nullify_ring";
            case 9:
                return "armour_5_ring";
            case 10:
                return "armour_10_ring";
            case 11:
                return "armour_25_ring";
            case 12:
                return "extra_turn_ring";
            default:
                return "health_5_ring";
        }
    }
}
