/*
 * Keeps one TCP connection to a game server and exchanges colon-separated text commands over it.
 * The host and port come from system properties, with fixed defaults. Outgoing commands are
 * written as raw bytes with no terminator. Incoming data is split at '@' into a queue, and a
 * trailing fragment is held in partial until the rest of it arrives. The request methods send a
 * command, then block for the next queued reply and parse it as an integer. Any I/O failure ends
 * in disconnect, which closes the socket and empties the queue.
 */
package app.stats;

import app.battle.RectBounds;

import app.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class GameSocket
{
    private final Logger logger;
    private final byte[] buffer;
    private final List<String> queue;
    private String partial;
    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;

    public GameSocket(Logger logger)
    {
        this.logger = logger;
        // Reads take at most 256 bytes, so a longer reply spans several reads and is rejoined
        // through partial.
        buffer = new byte[256];
        queue = new ArrayList(10);
    }

    private synchronized void disconnect()
    {
        if (socket != null)
            try
            {
                socket.close();
            } catch (IOException e) {e.printStackTrace();}
        socket = null;
        // The same queue lock guards readCommand, so a clear cannot interleave with a parse.
        synchronized (queue)
        {
            queue.clear();
        }
    }

    // Commands arrive terminated by '@'; an unterminated tail is kept until the rest of it is read.
    private String readCommand() throws IOException
    {
        synchronized (queue)
        {
            if (queue.isEmpty())
                while (queue.isEmpty())
                {
                    if (input == null)
                        throw new IOException("Not connected");
                    int read = 0;
                    // A read of 0 bytes is retried; only -1 means the stream ended.
                    while (read == 0)
                        read = input.read(buffer);
                    if (read == -1)
                        throw new IOException("Disconnected");
                    // Trimming removes trailing whitespace, so a reply ending in "@\n" still
                    // counts as complete.
                    String command = new String(buffer, 0, read).trim();
                    boolean incomplete = !command.endsWith("@");
                    if (incomplete)
                        logger.d("Incomplete data detected");

                    // split drops trailing empty strings. For example, "3@4@" yields ["3","4"] and
                    // queues both, while "3@4" queues "3" and holds "4" as partial.
                    String[] commands = command.split("@");
                    int count = commands.length;
                    if (incomplete)
                        --count;
                    for (int i = 0; i < count; ++i)
                        if (partial != null)
                        {
                            logger.d("Adding incomplete data " + partial + "to command " + commands[i]);
                            // The held fragment is prepended only to the first command of this
                            // read. For example, partial "4" plus a read of "2@" queues "42".
                            queue.add(partial + commands[i]);
                            partial = null;
                        }
                        else queue.add(commands[i]);
                    if (incomplete)
                    {
                        // When a read contains no '@' at all, count is 0 and the whole chunk
                        // extends partial.
                        partial = partial == null ? commands[count] : partial + commands[count];
                        logger.d("Incomplete data is " + partial);
                    }
                }
            return queue.remove(0);
        }
    }

    public void connect()
    {
        // A new socket is opened only when there is no usable one, so repeated calls are cheap.
        if (socket == null || !socket.isConnected() || !socket.isBound() || socket.isClosed())
            try
            {
                boolean connected = false;
                // The Socket constructor either connects or throws, so this loop normally runs
                // once, and a failure goes to the catch.
                while (!connected)
                {
                    socket = new Socket(System.getProperty("match3warriors.socket.host", "arena.example"), Integer.getInteger("match3warriors.socket.port", 8094));
                    if (socket.isConnected() && socket.isBound() && !socket.isClosed())
                        connected = true;
                }
                // This clears any fragment left from the previous connection, so it is not glued
                // onto the first reply.
                partial = null;
                input = new DataInputStream(socket.getInputStream());
                output = new DataOutputStream(socket.getOutputStream());
            }
            catch (IOException e)
            {
                e.printStackTrace();
                disconnect();
            }
    }

    public String readReply()
    {
        try
        {
            return readCommand();
        }
        catch (IOException e)
        {
            // Returns null on failure, after the connection has already been dropped.
            disconnect();
            return null;
        }
    }

    public int requestCount(String playerName, String playerId)
    {
        try
        {
            send("2:" + playerName + ":" + playerId);
            // A non-numeric reply also drops the connection, and the method then returns 0.
            return Integer.parseInt(readCommand());
        }
        catch (NumberFormatException e)
        {
            disconnect();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            disconnect();
        }
        return 0;
    }

    public int requestStatus(String playerName, String playerId)
    {
        try
        {
            send("1:" + playerName + ":" + playerId);
            return Integer.parseInt(readCommand());
        }
        catch (NumberFormatException e)
        {
            disconnect();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            disconnect();
        }
        // The same value is returned on any failure, so callers cannot tell it from a real reply
        // of 3.
        return 3;
    }

    public void send(String data)
    {
        try
        {
            logger.d("Sending " + data);
            if (output == null)
                throw new IOException("Not connected");
            // No '@' or other terminator is added; the server must separate commands itself.
            output.write(data.getBytes());
            output.flush();
        }
        catch (IOException e)
        {
            disconnect();
        }
    }

    public void sendBounds(RectBounds bounds)
    {
        send("5:" + bounds.x + ":" + bounds.y + ":" + bounds.width + ":" + bounds.height);
    }

    public void close()
    {
        disconnect();
    }

    public void sendOption(int value)
    {
        send("7:" + value);
    }

    public void sendValue(int value)
    {
        send("6:" + value);
    }

    public void sendReset()
    {
        sendCode(14);
    }

    public boolean isConnected()
    {
        // Matches the checks connect uses to decide whether to reopen.
        return socket != null && socket.isConnected() && socket.isBound() && !socket.isClosed();
    }

    public void sendCode(int code)
    {
        send(String.valueOf(code));
    }
}
