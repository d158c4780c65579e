/*
 * Parses a definition such as "50 money" or "1 potion 3" into amount, a numeric type and an
 * optional count that is 0 when absent.
 */
package app.game.sprites;

public class Treasure {

    public int rollStart;
    public int rollEnd;

    public int amount;

    public int count;

    public int type;

    public Treasure(String definition) {
        String[] parts = definition.split(" ");
        amount = Integer.parseInt(parts[0]);
        count = parts.length == 3 ? Integer.parseInt(parts[2]) : 0;
        if (parts[1].equalsIgnoreCase("money")) {
            type = 5;
        } else if (parts[1].equalsIgnoreCase("weapon")) {
            type = 6;
        } else if (parts[1].equalsIgnoreCase("shield")) {
            type = 7;
        } else if (parts[1].equalsIgnoreCase("potion")) {
            type = 8;
        } else {
            // Unknown type words throw here; a one-word definition fails earlier, at parts[1].
            throw new RuntimeException("Treasure type " + parts[1] + " is not valid");
        }
    }

}
