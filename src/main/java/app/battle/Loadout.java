/*
 * Reads the ids of the chosen weapon, shield, two rings and three potions from named child values
 * of one XML element, once, in the constructor; the fields are public and can be changed
 * afterwards.
 */
package app.battle;

import org.w3c.dom.Element;

import app.util.XmlUtil;

public class Loadout {

    public String weaponId;
    public String shieldId;
    public String ring1Id;
    public String ring2Id;
    public String potion1Id;
    public String potion2Id;
    public String potion3Id;

    public Loadout(Element parentElement) {
        this.weaponId = XmlUtil.getString("weapon", parentElement);
        this.shieldId = XmlUtil.getString("shield", parentElement);
        this.ring1Id = XmlUtil.getString("ring_1", parentElement);
        this.ring2Id = XmlUtil.getString("ring_2", parentElement);
        this.potion1Id = XmlUtil.getString("potion_1", parentElement);
        this.potion2Id = XmlUtil.getString("potion_2", parentElement);
        this.potion3Id = XmlUtil.getString("potion_3", parentElement);
    }
}
