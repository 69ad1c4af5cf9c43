/*
 * Stand-in for the OPC server (OpcCtrl) and the PLC behind it, which are not part of this project.
 * It keeps the groups and their item values in memory, answers the client's TCP requests and
 * sends its UDP packets, so that com.solrinix.opc can be run and tested on one machine.
 *
 * Run: java stubs/opcctrl/OpcCtrl.java [port]    (default 8089; Ctrl-C sends Exit to the clients)
 */
package opcctrl;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OpcCtrl implements Runnable
{
    /** A group as the server holds it; its index is its place in the list of groups. */
    public static class Group
    {
        public String name;
        public boolean active;
        public String[] ids;
        public short[] types;
        public int[] values;
        InetSocketAddress client;
    }

    private ServerSocket serverSocket;
    private DatagramSocket socketSendUDP;
    private List groups = new ArrayList();
    private Set clients = new HashSet();

    public OpcCtrl(int port) throws IOException
    {
        serverSocket = new ServerSocket(port);
        socketSendUDP = new DatagramSocket();
        new Thread(this).start();
    }

    public static void main(String args[]) throws IOException
    {
        final OpcCtrl server = new OpcCtrl(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        Runtime.getRuntime().addShutdownHook(new Thread(){
            public void run(){
                server.close();
            }
        });
        System.out.println("OpcCtrl stand-in listening on port " + server.getPort());
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    /** Stops the server and sends Exit to each client it knows. */
    public synchronized void close()
    {
        for ( Iterator it = clients.iterator() ; it.hasNext() ; )
        {
            send("Exit".getBytes(), (InetSocketAddress)it.next());
        }
        clients.clear();
        try {
            serverSocket.close();
        } catch ( IOException ex ) { }
        socketSendUDP.close();
    }

    /** The group held under this name, or null. */
    public synchronized Group group(String name)
    {
        int index = indexOf(name);
        return index < 0 ? null : (Group)groups.get(index);
    }

    public void run()
    {
        for ( ; ; )
        {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch ( IOException ex ) {
                break;
            }
            try {
                handle(socket);
            } catch ( Exception ex ) {
                System.err.println(ex);
            } finally {
                try {
                    socket.close();
                } catch ( IOException ex ) { }
            }
        }
    }

    private void handle(Socket socket) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        List lines = new ArrayList();
        String line;
        while ( (line = reader.readLine()) != null && line.length() > 0 )
        {
            lines.add(line);
        }
        if( lines.isEmpty() )
            return;
        StringBuffer answer = new StringBuffer();
        List packets = new ArrayList();
        InetAddress from = socket.getInetAddress();
        synchronized ( this )
        {
            try {
                answer.append("0\tOK\r\n");
                execute(lines, from, answer, packets);
            } catch ( IllegalArgumentException ex ) {
                answer.setLength(0);
                answer.append("1\t").append(ex.getMessage()).append("\r\n");
                packets.clear();
            }
        }
        OutputStream out = socket.getOutputStream();
        out.write(answer.toString().getBytes());
        out.flush();
        for ( int i = 0 ; i < packets.size() ; i += 2 )
        {
            send((byte[])packets.get(i), (InetSocketAddress)packets.get(i + 1));
        }
    }

    private void execute(List lines, InetAddress from, StringBuffer answer, List packets) throws IOException
    {
        String[] request = ((String)lines.get(0)).split("\t");
        String command = request[0];
        if( command.equals("Q?") )
        {
            for ( int i = 1 ; i < lines.size() ; i++ )
                answer.append(indexOf((String)lines.get(i))).append("\r\n");
        }
        else if( command.equals("AD") )
        {
            InetSocketAddress client = new InetSocketAddress(from, Integer.parseInt(request[2]));
            clients.add(client);
            int line = 1;
            for ( int n = Integer.parseInt(request[1]) ; n > 0 ; n-- )
            {
                String[] header = ((String)lines.get(line++)).split("\t");
                Group g = new Group();
                g.name = header[0];
                g.client = client;
                int cntItems = Integer.parseInt(header[2]);
                g.ids = new String[cntItems];
                g.types = new short[cntItems];
                g.values = new int[cntItems];
                for ( int i = 0 ; i < cntItems ; i++ )
                {
                    String[] item = ((String)lines.get(line++)).split("\t");
                    g.ids[i] = item[0];
                    g.types[i] = Short.parseShort(item[2]);
                }
                int index = indexOf(g.name);
                if( index < 0 )
                {
                    index = groups.size();
                    groups.add(g);
                }
                else
                    groups.set(index, g);
                answer.append(index).append("\r\n");
            }
        }
        else if( command.equals("AC") )
        {
            if( Integer.parseInt(request[2]) != lines.size() - 1 )
                throw new IllegalArgumentException("AC announces " + request[2] + " groups");
            boolean[] listed = new boolean[groups.size()];
            for ( int i = 1 ; i < lines.size() ; i++ )
            {
                listed[indexAt((String)lines.get(i))] = true;
            }
            for ( int i = 0 ; i < listed.length ; i++ )
            {
                if( groups.get(i) != null )
                    ((Group)groups.get(i)).active = listed[i];
            }
        }
        else if( command.equals("RF") )
        {
            for ( int i = 1 ; i < lines.size() ; i++ )
            {
                int index = indexAt((String)lines.get(i));
                Group g = (Group)groups.get(index);
                int[] all = new int[g.values.length];
                for ( int j = 0 ; j < all.length ; j++ )
                    all[j] = j;
                packet('R', index, g, all, packets);
            }
        }
        else if( command.equals("SW") )
        {
            int index = indexAt(request[1]);
            Group g = (Group)groups.get(index);
            int[] written = new int[lines.size() - 1];
            for ( int i = 0 ; i < written.length ; i++ )
            {
                String[] item = ((String)lines.get(i + 1)).split("\t");
                written[i] = Integer.parseInt(item[0]);
                if( written[i] < 0 || written[i] >= g.values.length )
                    throw new IllegalArgumentException("no item " + written[i]);
                g.values[written[i]] = cut(g.types[written[i]], Integer.parseInt(item[1]));
            }
            packet('W', index, g, written, packets);
            if( g.active )
                packet('C', index, g, written, packets);
        }
        else if( command.equals("RM") )
        {
            for ( int i = 1 ; i < lines.size() ; i++ )
            {
                groups.set(indexAt((String)lines.get(i)), null);
            }
        }
        else
            throw new IllegalArgumentException("unknown command " + command);
    }

    private int indexOf(String name)
    {
        for ( int i = 0 ; i < groups.size() ; i++ )
        {
            if( groups.get(i) != null && ((Group)groups.get(i)).name.equals(name) )
                return i;
        }
        return -1;
    }

    /** The index of a group the server holds, or an error answer. */
    private int indexAt(String index)
    {
        int i = Integer.parseInt(index.trim());
        if( i < 0 || i >= groups.size() || groups.get(i) == null )
            throw new IllegalArgumentException("no group " + index);
        return i;
    }

    /** The value as the PLC stores it in an item of this type. */
    static int cut(short vt, int value)
    {
        switch ( vt )
        {
            case 16: return (byte)value;
            case 17: return value & 0xFF;
            case 2: return (short)value;
            case 18: return value & 0xFFFF;
            default: return value;
        }
    }

    static int width(short vt)
    {
        return (vt == 16 || vt == 17) ? 1 : (vt == 2 || vt == 18) ? 2 : 4;
    }

    /**
     * letter, 4 bytes the client skips, group index (2), item count (2), error flag (4); for C and
     * R a flag byte (0: all good), then per item its index (2), value length (1) and the value; for
     * W per item its index (2).
     */
    private void packet(char letter, int index, Group g, int[] items, List packets) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(letter);
        out.writeInt(0);
        out.writeShort(index);
        out.writeShort(items.length);
        out.writeInt(0);
        if( letter != 'W' )
            out.writeByte(0);
        for ( int i = 0 ; i < items.length ; i++ )
        {
            out.writeShort(items[i]);
            if( letter == 'W' )
                continue;
            int width = width(g.types[items[i]]);
            out.writeByte(width);
            for ( int shift = (width - 1) * 8 ; shift >= 0 ; shift -= 8 )
                out.writeByte(g.values[items[i]] >> shift);
        }
        packets.add(bytes.toByteArray());
        packets.add(g.client);
    }

    private void send(byte[] data, InetSocketAddress to)
    {
        try {
            socketSendUDP.send(new DatagramPacket(data, data.length, to));
        } catch ( IOException ex ) {
            System.err.println(ex);
        }
    }
}
