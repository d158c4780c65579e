/*
 * Wraps the game server's HTTP endpoints, each reached by a short script name appended to one base
 * address. Every public method builds a form-encoded body and sends it through post, which returns
 * the reply parsed as an XML document. The method then reads named fields from that document.
 * signUp returns the "id" string that other calls pass back as parameter "a". Write-style calls
 * check a "result" field and throw GameException when it is nonzero. getOnlineCount instead
 * swallows failures and returns 0.
 */
package app.stats;

import android.util.Base64;

import com.android.billingclient.api.Purchase;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.game.sprites.Player2;

import app.battle.Bouncer;

import app.util.XmlUtil;

public class GameApi
{
    /**
     * Built once at class load by reversing a literal. Script names are appended directly, so this
     * value, or any override read in post, must end with a slash.
     */
    private static final String baseUrl = new StringBuilder("elpmaxe.anera//:sptth").reverse().toString() + "/match3warriors/";

    private Document post(String url, String data) throws GameException
    {
        try
        {
            // The override property is read on every call, so setting it at runtime redirects
            // later requests without touching this class.
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("match3warriors.server", baseUrl) + url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // A redirect reply is not followed, so its own body is what gets read and parsed
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            // The length counts bytes in the default charset, while writeBytes sends one byte per
            // char, so the two match only for ASCII bodies.
            connection.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
            connection.setUseCaches(false);
            DataOutputStream output = new DataOutputStream(connection.getOutputStream());
            output.writeBytes(data);
            output.flush();
            output.close();
            BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder reply = new StringBuilder();
            // readLine strips line terminators, so a multi-line reply is joined into one string
            // with the line breaks removed.
            String line = input.readLine();
            while (line != null)
            {
                reply.append(line);
                line = input.readLine();
            }
            input.close();
            return XmlUtil.parse(reply.toString());
        }
        catch (Exception e)
        {
            // Only the message survives, and it may be null; the cause and its stack trace are
            // dropped.
            throw new GameException(e.getMessage());
        }
    }

    public String signUp(String userId, String playerName, String extra) throws GameException
    {
        // URL_SAFE encodes the player name with '-' and '_' in place of '+' and '/'.
        String data = "a=" + userId + "&b=" + Base64.encodeToString(playerName.getBytes(), Base64.URL_SAFE) + "&c=" + extra;
        // The body sends the user id and extra value unencoded, but the name Base64-encoded, so
        // any characters in the name are safe in the form body.
        Element root = post("c.php", data).getDocumentElement();
        int result = XmlUtil.getInt("result", root);
        // The token is read before the result is checked, but it is only returned when the result
        // is 0.
        String token = XmlUtil.getString("id", root);
        if (result != 0)
            throw new GameException("Sign up failed");
        return token;
    }

    public int getBattlePoints(String token) throws GameException
    {
        Document document = post("m.php", "a=" + token);
        return XmlUtil.getInt("battle_points", document.getDocumentElement());
    }

    public int[] getPositions(String token) throws GameException
    {
        Document document = post("g.php", "a=" + token);
        Element root = document.getDocumentElement();
        return new int[]{XmlUtil.getInt("fixed_position", root), XmlUtil.getInt("custom_position", root)};
    }

    public Bouncer[][] getHighscores() throws GameException
    {
        Document document = post("f.php", "");
        Element root = document.getDocumentElement();
        // The reply is spread over three fixed tables of 50 slots each, and slots with no entry
        // stay null.
        Bouncer[][] players = new Bouncer[][]{new Bouncer[50], new Bouncer[50], new Bouncer[50]};
        int[] types = new int[3];
        List<Element> elements = XmlUtil.getChildren("highscore", XmlUtil.getChild("highscores", root));
        for (Element element : elements)
        {
            int type = XmlUtil.getInt("type", element);
            // The type picks the table, and types[type] is the next free slot in it. For example,
            // with 60 entries of type 1, only the first 50 are kept; an entry of type 3 is skipped
            // entirely.
            if (type >= 0 && type < 3 && types[type] < 50)
            {
                String name = XmlUtil.getString("name", element);
                String score = XmlUtil.getString("score", element);
                players[type][types[type]] = new Bouncer(name, score);
                ++types[type];
            }
        }
        return players;
    }

    public Element getItems(String token) throws GameException
    {
        Document document = post("j.php", "a=" + token);
        return XmlUtil.getChild("items", document.getDocumentElement());
    }

    public int[] getLevelScores() throws GameException
    {
        Document document = post("r.php", "");
        Element root = document.getDocumentElement();
        root = XmlUtil.getChild("levels", root);
        // The array is indexed by level id. Ids with no entry stay 0, a repeated id keeps its last
        // score, and ids outside 0..49 are ignored.
        int[] scores = new int[50];
        // Every child element counts, whatever its tag name.
        List<Element> elements = XmlUtil.getChildElements(root);
        for (Element element : elements)
        {
            int id = XmlUtil.getInt("id", element);
            int score = XmlUtil.getInt("score", element);
            if (id >= 0 && id < 50)
                scores[id] = score;
        }
        return scores;
    }

    public Element getProfile(String token) throws GameException
    {
        return post("i.php", "a=" + token).getDocumentElement();
    }

    public Element getInventory(String token) throws GameException
    {
        return XmlUtil.getChild("items", post("l.php", "a=" + token).getDocumentElement());
    }

    public int getOnlineCount(String token)
    {
        try
        {
            return XmlUtil.getInt("online", post("z.php", "a=" + token).getDocumentElement());
        }
        catch (GameException e) {}
        // A failed request looks the same to the caller as zero players online.
        return 0;
    }

    public void purchaseItem(String token, String item) throws GameException
    {
        int result = XmlUtil.getInt("result", post("n.php", "a=" + token + "&b=" + item).getDocumentElement());
        if (result != 0)
            throw new GameException("Failed to purchase item");
    }

    public void sellItem(String token, String item) throws GameException
    {
        int result = XmlUtil.getInt("result", post("v.php", "a=" + token + "&b=" + item).getDocumentElement());
        if (result != 0)
            throw new GameException("Failed to sell item");
    }

    public void updateLoadout(String token, Player2 player) throws GameException
    {
        // Weapon and shield are dereferenced directly, so both must be set. Empty rings and
        // potions are sent as empty values.
        String data = "a=" + token + "&b=" + player.weapon.uuid + "&c=" + player.shield.uuid + "&d=";
        data += player.ring1 == null ? "" : player.ring1.uuid;
        data += "&e=";
        data += player.ring2 == null ? "" : player.ring2.uuid;
        data += "&f=";
        data += player.potion1 == null ? "" : player.potion1.uuid;
        data += "&g=";
        data += player.potion2 == null ? "" : player.potion2.uuid;
        data += "&h=";
        data += player.potion3 == null ? "" : player.potion3.uuid;
        int result = XmlUtil.getInt("result", post("k.php", data).getDocumentElement());
        if (result != 0)
            throw new GameException("Failed to update loadout");
    }

    public void saveBattle(String token, int playerCurrentLife, int livesLost, long battleDuration, int coinsGained, int gemsGained, List<Integer> matchQuantities) throws GameException
    {
        StringBuilder builder = new StringBuilder();
        builder.append("a=");
        builder.append(token);
        builder.append("&b=");
        builder.append(playerCurrentLife);
        builder.append("&c=");
        builder.append(livesLost);
        builder.append("&d=");
        builder.append(battleDuration);
        builder.append("&e=");
        builder.append(coinsGained);
        builder.append("&f=");
        builder.append(gemsGained);
        // Each quantity becomes its own g[] parameter, in list order; an empty list sends none.
        for (Integer quantity : matchQuantities)
        {
            builder.append("&g[]=");
            builder.append(quantity);
        }
        // The reply is parsed but not inspected, so only transport or parse failures throw here.
        post("q.php", builder.toString());
    }

    public void verifyPurchase(String token, Purchase purchase) throws GameException
    {
        StringBuilder builder = new StringBuilder();
        builder.append("a=");
        builder.append(token);
        builder.append("&b=");
        builder.append(purchase.b());
        builder.append("&c=");
        builder.append(purchase.e());
        builder.append("&d=");
        builder.append(purchase.d());
        // Each string returned by f() is sent as a separate e[] entry.
        for (String string : purchase.f())
        {
            builder.append("&e[]=");
            builder.append(string);
        }
        builder.append("&f=");
        builder.append(purchase.a());
        int n = XmlUtil.getInt("result", post("s.php", builder.toString()).getDocumentElement());
        // The exception carries an empty message, unlike the other result checks.
        if (n != 0)
            throw new GameException("");
    }
}
