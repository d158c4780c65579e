/*
 * Holds the player's saved settings and progress: sound and first-run flags, which screens have
 * been viewed, money, the start-up count, best scores for 50 levels, and the player's id and name.
 * toXml writes these as a settings document and load reads the same tags back. After reading, load
 * normalises the id and name, counts one more start-up and picks the current level. The current
 * level, current score and session token live only in memory and are not written out.
 */
package app.battle;

import org.w3c.dom.Element;

import app.util.XmlUtil;

public class Profile {

    private String playerId;
    private int currentScore;
    private String sessionToken;
    private int lastLevelPlayed;
    private boolean viewedMap;
    private boolean viewedShop;
    private boolean viewedInventory;
    private boolean viewedOnlineShop;
    private boolean viewedOnlineInventory;
    private boolean firstRun = true;
    private boolean soundEnabled = true;
    private String playerName = "Player";
    private int currentLevel = 0;
    private int money = 0;
    private int startUps = 1;
    /**
     * Starts below zero so that finishing level 0 still raises it through recordLevelScore.
     */
    private int levelsCompleted = -1;
    /**
     * Best score per level, indexed by level number, so valid levels run 0 to 49.
     */
    private final int[] levelScores = new int[50];
    private int onlineLevel = 1;

    /**
     * Starting a level resets the running score; these setters hold the object's lock while
     * writing the level and score.
     */
    public synchronized void setCurrentLevel(int level) {
        this.currentLevel = level;
        this.currentScore = 0;
    }

    public synchronized void setCurrentLevelAndScore(int level, int score) {
        this.currentLevel = level;
        this.currentScore = score;
    }

    // Keeps free-text values from breaking the saved XML.
    private static String escapeXml(String text) {
        // Ampersands go first so the & inside the produced entities isn't replaced again: A&B<C
        // becomes A&amp;B&lt;C.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public String toXml() {
        StringBuilder xmlBuilder = new StringBuilder("<settings>");
        xmlBuilder.append("<sound_enabled>");
        xmlBuilder.append(this.soundEnabled);
        xmlBuilder.append("</sound_enabled>");
        xmlBuilder.append("<first_run>");
        xmlBuilder.append(this.firstRun);
        xmlBuilder.append("</first_run>");
        xmlBuilder.append("<online_level>");
        xmlBuilder.append(this.onlineLevel);
        xmlBuilder.append("</online_level>");
        xmlBuilder.append("<viewed_map>");
        xmlBuilder.append(this.viewedMap);
        xmlBuilder.append("</viewed_map>");
        xmlBuilder.append("<viewed_shop>");
        xmlBuilder.append(this.viewedShop);
        xmlBuilder.append("</viewed_shop>");
        xmlBuilder.append("<viewed_inventory>");
        xmlBuilder.append(this.viewedInventory);
        xmlBuilder.append("</viewed_inventory>");
        xmlBuilder.append("<viewed_online_shop>");
        xmlBuilder.append(this.viewedOnlineShop);
        xmlBuilder.append("</viewed_online_shop>");
        xmlBuilder.append("<viewed_online_inventory>");
        xmlBuilder.append(this.viewedOnlineInventory);
        xmlBuilder.append("</viewed_online_inventory>");
        xmlBuilder.append("<start_ups>");
        xmlBuilder.append(this.startUps);
        xmlBuilder.append("</start_ups>");
        xmlBuilder.append("<levels_completed>");
        xmlBuilder.append(this.levelsCompleted);
        xmlBuilder.append("</levels_completed>");
        xmlBuilder.append("<last_level_played>");
        xmlBuilder.append(this.lastLevelPlayed);
        xmlBuilder.append("</last_level_played>");
        xmlBuilder.append("<money>");
        xmlBuilder.append(this.money);
        xmlBuilder.append("</money>");
        xmlBuilder.append("<level_scores>");
        // All 50 scores are written, zeros included, so a file from toXml carries a full list.
        for (int score : this.levelScores) {
            xmlBuilder.append("<level_score>");
            xmlBuilder.append(score);
            xmlBuilder.append("</level_score>");
        }
        xmlBuilder.append("</level_scores>");
        if (this.playerId != null) {
            xmlBuilder.append("<player_id>");
            xmlBuilder.append(escapeXml(this.playerId));
            xmlBuilder.append("</player_id>");
        }
        if (this.playerName != null) {
            xmlBuilder.append("<player_name>");
            xmlBuilder.append(escapeXml(this.playerName));
            xmlBuilder.append("</player_name>");
        }
        return xmlBuilder.append("</settings>").toString();
    }

    /**
     * Overwrites each saved field from the element's children, then fixes up values a save may
     * leave empty.
     */
    public void load(Element parentElement) {
        this.soundEnabled = XmlUtil.getBoolean("sound_enabled", parentElement);
        this.firstRun = XmlUtil.getBoolean("first_run", parentElement);
        this.playerId = XmlUtil.getString("player_id", parentElement);
        this.playerName = XmlUtil.getString("player_name", parentElement);
        this.startUps = XmlUtil.getInt("start_ups", parentElement);
        this.money = XmlUtil.getInt("money", parentElement);
        this.levelsCompleted = XmlUtil.getInt("levels_completed", parentElement);
        this.lastLevelPlayed = XmlUtil.getInt("last_level_played", parentElement);
        this.viewedInventory = XmlUtil.getBoolean("viewed_inventory", parentElement);
        this.viewedShop = XmlUtil.getBoolean("viewed_shop", parentElement);
        this.viewedMap = XmlUtil.getBoolean("viewed_map", parentElement);
        this.viewedOnlineInventory = XmlUtil.getBoolean("viewed_online_inventory", parentElement);
        this.viewedOnlineShop = XmlUtil.getBoolean("viewed_online_shop", parentElement);
        this.onlineLevel = XmlUtil.getInt("online_level", parentElement);
        int index = 0;
        // Scores fill the array from level 0 in file order; more than 50 entries would run past
        // the array and throw.
        for (Integer score : XmlUtil.getIntList("level_score", XmlUtil.getChild("level_scores", parentElement))) {
            this.levelScores[index] = score;
            index++;
        }
        // An empty id is treated as no id.
        if (this.playerId != null && this.playerId.length() == 0) {
            this.playerId = null;
        }
        // A missing or blank name falls back to Player.
        if (this.playerName == null || this.playerName.trim().length() == 0) {
            this.playerName = "Player";
        }
        // Each load counts as one more start-up, so a saved 3 becomes 4.
        this.startUps++;
        // With a player id the current level starts at 1, otherwise at 0; the running score keeps
        // its old value.
        this.currentLevel = this.playerId != null ? 1 : 0;
    }

    /**
     * Raises levelsCompleted to the highest level reported and keeps only the best score. With 500
     * stored, a score of 300 leaves it and 700 replaces it. The level must lie in 0 to 49, or the
     * array access throws.
     */
    public void recordLevelScore(int level, int score) {
        if (level > this.levelsCompleted) {
            this.levelsCompleted = level;
        }
        if (score > this.levelScores[level]) {
            this.levelScores[level] = score;
        }
    }

    public void setPlayerName(String name) {
        this.playerName = name;
    }

    public void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
    }

    public void setViewedInventory(boolean viewed) {
        this.viewedInventory = viewed;
    }

    public void setViewedMap(boolean viewed) {
        this.viewedMap = viewed;
    }

    public void setViewedOnlineInventory(boolean viewed) {
        this.viewedOnlineInventory = viewed;
    }

    public void setViewedOnlineShop(boolean viewed) {
        this.viewedOnlineShop = viewed;
    }

    public void setViewedShop(boolean viewed) {
        this.viewedShop = viewed;
    }

    public void addMoney(int amount) {
        this.money += amount;
    }

    public int getCurrentScore() {
        return this.currentScore;
    }

    public int getLastLevelPlayed() {
        return this.lastLevelPlayed;
    }

    /**
     * The level must lie in 0 to 49.
     */
    public int getLevelScore(int level) {
        return this.levelScores[level];
    }

    public int getLevelsCompleted() {
        return this.levelsCompleted;
    }

    public int getMoney() {
        return this.money;
    }

    public int getOnlineLevel() {
        return this.onlineLevel;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public String getPlayerId() {
        return this.playerId;
    }

    public String getPlayerName() {
        return this.playerName;
    }

    public synchronized int getCurrentLevel() {
        return this.currentLevel;
    }

    public int getStartUps() {
        return this.startUps;
    }

    public boolean isFirstRun() {
        return this.firstRun;
    }

    public boolean isSoundEnabled() {
        return this.soundEnabled;
    }

    public boolean isViewedInventory() {
        return this.viewedInventory;
    }

    public boolean isViewedMap() {
        return this.viewedMap;
    }

    public boolean isViewedOnlineInventory() {
        return this.viewedOnlineInventory;
    }

    public boolean isViewedOnlineShop() {
        return this.viewedOnlineShop;
    }

    public boolean isViewedShop() {
        return this.viewedShop;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public void setLastLevelPlayed(int level) {
        this.lastLevelPlayed = level;
    }

    public void setOnlineLevel(int level) {
        this.onlineLevel = level;
    }

    public void setSessionToken(String token) {
        this.sessionToken = token;
    }

    public void setPlayerId(String id) {
        this.playerId = id;
    }
}
