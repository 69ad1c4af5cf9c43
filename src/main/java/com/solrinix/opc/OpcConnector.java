/*
 * Maintains a client session with a remote OPC control service: requests go out as tab-separated
 * header lines over a fresh TcpConnection per call, while a background thread receives UDP
 * notifications and dispatches them by their first byte. Callers set protocol, topic and groups
 * first, then call connect, which asks the server which named groups already exist, refreshes
 * those, and creates the rest through connectGroups, which ends by activating groups. Each
 * ItemGroup's index field holds its server-side handle, -1 meaning none, and incoming packets are
 * matched to groups by that handle through groupAt. Configuration is refused while connected;
 * disconnect closes the UDP socket, ending the receive loop, and removes the groups on the server.
 */
package com.solrinix.opc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
* Connects to the OPC server.
* This class serves as a center of all actions on the local internal data.
**/
public class OpcConnector implements Runnable,CommandSent
{

    /**
     * Combined in connectGroups into item IDs of the form protocol:[topic]ID; a group's own topic,
     * when set, replaces this one.
     */
    private String protocol;
    private String topic;

    /**
     * Set true only at the end of a successful connect and cleared by an Exit packet or a
     * completed disconnect; while true, checkStatus blocks configuration changes.
     */
    private boolean connected = false;

    /**
     * ItemGroups in insertion order; connect and connectGroups send groups and read their handles
     * back by position in this list.
     */
    private List groups = new ArrayList(6);

    /**
     * Null means getConnection resolves the loopback address on first use.
     */
    private InetAddress hostRequest;
    private int portRequest = 8089;  //出去
    private Thread threadRcv;
    /**
     * Its local port is announced to the server in the AD request built by connectGroups.
     */
    private DatagramSocket socketRcvUDP;

    public OpcConnector() throws SocketException
    {
        this(8087);
    }

    public OpcConnector(int portReceive) throws SocketException
    {        
        // The socket is bound before the thread starts because run sizes its buffer from it; a
        // port that cannot be bound fails construction with SocketException.
        socketRcvUDP = new DatagramSocket(portReceive);
        threadRcv = new Thread(this);
        threadRcv.start();
    }

    public void run()
    {
        byte[] buffer;
        try {
            // One buffer sized to the socket's receive buffer is reused for every packet; handlers
            // run on this thread before the next receive, so the bytes they get are only valid
            // during the call.
            buffer = new byte[socketRcvUDP.getReceiveBufferSize()];
        } catch ( SocketException ex ) {
            ex.printStackTrace();
            return;
        }
        for ( ; ; )
        {
            try {
                DatagramPacket dp = new DatagramPacket(buffer,buffer.length);
                socketRcvUDP.receive(dp);
                int readed = dp.getLength();
                int offset = dp.getOffset();
                byte[] data = dp.getData();
                // The first byte is the packet tag; offset now points past it, so readed - 1 below
                // is the payload length without the tag.
                byte firstByte = data[offset++];
                if( firstByte == 'C' )
                {
                    dataChanged(data,offset,readed - 1);
                }
                else if( firstByte == 'W' )
                {
                    writeCompleted(data,offset,readed - 1);
                }
                else if( firstByte == 'R' )
                {
                    dataChanged(data,offset,readed - 1);
                }
                else if( firstByte == 'E' && bytesABeginWithB(data,offset,new byte[]{'x','i','t'}) )
                {
                    this.connected = false;
                }
                else if( firstByte == 'S' && bytesABeginWithB(data,offset,new byte[]{'t','a','r','t','u','p'}) )
                {
                    try {
                        // A Startup packet resends every group with refresh true, so each is
                        // recreated whatever handle it had stored.
                        this.connectGroups(groups.size(),true);
                    } catch ( IOException ex ) {
                        ex.printStackTrace();
                    }
                }
                else if( firstByte == 'N' )
                {
                    //ignored
                }
                else
                {
                    System.err.println("Unknown packet");
                }
            }
            catch ( IOException ex )
            {
                // An IOException, including the one raised when disconnect closes the socket, ends
                // the loop and the thread; other exceptions from a malformed packet are printed
                // and receiving continues.
                System.err.println(ex);                
                threadRcv = null;
                break;
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * True when B occurs in A starting at offset; false when fewer than B.length bytes of the
     * array remain after offset.
     */
    static boolean bytesABeginWithB(byte[] A,int offset,byte B[])
    {
        if( A.length - offset < B.length )
            return false;
        for ( int i = 0 ; i < B.length ; i++ )
        {
            if( A[offset + i] != B[i] )
                return false;
        }
        return true;
    }
    

    public void setProtocol(String protocol)
    {
        checkStatus();
        this.protocol = protocol;
    }   


    public void setTopic(String topic)
    {
        checkStatus();
        this.topic = topic;
    }

    public final void addGroup(ItemGroup aGroup)
    {
        checkStatus();
        aGroup.cmdSentHook = this;
        groups.add(aGroup);
    }

    /**
     * Guard for setProtocol, setTopic and addGroup: throws IllegalStateException from a successful
     * connect until an Exit packet or disconnect clears the flag.
     */
    private void checkStatus() throws IllegalStateException
    {
        if( connected )
            throw new IllegalStateException("connected");
    }


    public void connect() throws IOException
    {
        // Topic, protocol and at least one group are required; each check fails before any network
        // traffic.
        if( topic == null )
            throw new IllegalStateException("Not specify topic");
        if( protocol == null )
            throw new IllegalStateException("Not specify protocol");
        int cntGroups = groups.size();
        if( cntGroups == 0 )
            throw new OpcException("none group");
        TcpConnection conn = getConnection();
        // Query phase: Q?\t<count> followed by one name line per group.
        conn.writeHeader("Q?\t" + cntGroups);
        int groupIndex;
        for ( groupIndex = 0 ; groupIndex < cntGroups ; groupIndex++ )
        {
            ItemGroup ig = (ItemGroup)groups.get(groupIndex);            
            conn.writeHeader(ig.getName());
        }
        String hdr = conn.readHeader();
        int index = getResultCode(hdr);
        int cntGroupsNoFounded = 0;

        // Code -1 means the server knows none of the groups; code 0 is followed by one handle per
        // group in list order, a negative handle marking a group to create; any other code closes
        // the connection and throws with that line. Example: three groups answered 4, -1, 7 leave
        // cntGroupsNoFounded at 1, so the known groups are refreshed and one is created.
        if( index == -1 )
            cntGroupsNoFounded = cntGroups;

        else if( index == 0 ) //OK
        {
            for( groupIndex = 0 ; (hdr = conn.readHeader()) != null && groupIndex < cntGroups ; groupIndex++ )
            {
                ItemGroup ig = (ItemGroup)groups.get(groupIndex);
                ig.index = index = Integer.parseInt(hdr);
                if( index < 0 )
                    cntGroupsNoFounded++;
            }
        }
        else
        {
            conn.close();
            throw new OpcException(hdr);
        }
        conn.close();
        
        //refresh groups before connect the new groups
        if( cntGroupsNoFounded != cntGroups )            
            refreshGroups();        
        if( cntGroupsNoFounded > 0 )
            connectGroups(cntGroupsNoFounded,false);
        // Reached only when every request succeeded; an exception above leaves connected false, so
        // configuration can still change.
        this.connected = true;
    }

    /**
     * Opens a new connection on each call; every caller closes it after reading its reply.
     */
    public TcpConnection getConnection() throws IOException
    {
        if( hostRequest == null )
            hostRequest = InetAddress.getByName(null);
        return new TcpConnection(hostRequest,portRequest);
    }

    /**
     * Creates groups on the server: AD\t<count>\t<UDP port>, then for each selected group (all
     * when refresh is true, otherwise those with handle -1) a line
     * name\tD\t<itemCount>\t<updateRate> followed by one line per item. cntGroupsToConnect is sent
     * as given and not checked against how many groups the loop selects. After result 0, one
     * handle per selected group is read back in the same order, then activateGroups runs on a new
     * connection.
     */
    void connectGroups(int cntGroupsToConnect,boolean refresh) throws IOException
    {
        TcpConnection conn = getConnection();
        String header = "AD\t" + cntGroupsToConnect + '\t' + socketRcvUDP.getLocalPort();
        conn.writeHeader(header);
        int cntGroups = groups.size();
        ItemGroup ig = null;
        for ( int groupIndex = 0 ; groupIndex < cntGroups ; groupIndex++ )
        {
            ig = (ItemGroup)groups.get(groupIndex);
            // Example: protocol S7, topic DEMO and item ID DB10,B1,1 give S7:[DEMO]DB10,B1,1.
            String idPrefix = this.protocol + ":[" + (ig.getTopic() != null ? ig.getTopic() : topic) + "]";
            if( refresh || ig.index == -1 )
            {
                int itemCount = ig.itemCount();
                header = ig.getName() + '\t' + 'D' + '\t' + itemCount + '\t' + ig.getUpdateRate();
                conn.writeHeader(header);
                for ( int itemIndex = 0 ; itemIndex < itemCount ; itemIndex++ )
                {
                    Item item = ig.getItem(itemIndex);
                    // Item line fields: full ID, A or D for the item's active flag, and the
                    // variant type code item.value.vt.
                    header = idPrefix.concat(item.ID) + '\t' + (item.active ? 'A' : 'D') + '\t' + item.value.vt;
                    conn.writeHeader(header);
                }
            }
            
        }
        String hdr = conn.readHeader();
        if( getResultCode(hdr) != 0 ) //code == 0 -> OK
        {
            conn.close();
            throw new OpcException(hdr);
        }
        for ( int groupIndex = 0 ; groupIndex < cntGroups ; groupIndex++ )
        {
            ig = (ItemGroup)groups.get(groupIndex);
            if( refresh || ig.index == -1 )
            {
                hdr = conn.readHeader();
                if( hdr != null )
                {
                    // A null line leaves the previous handle in place, which may still be -1.
                    ig.index = Integer.parseInt(hdr);
                }
            }
        }
        conn.close();
        activateGroups();        
    }

    /**
     * Sends AC\tA\t<n> and the handles of groups that have a handle and are active; with none, the
     * request still goes out with n = 0.
     */
    void activateGroups() throws IOException
    {
        int cntGroups = groups.size();
        TcpConnection conn = getConnection();
        List indexes = new ArrayList(cntGroups);
        for ( int groupIndex = 0 ; groupIndex < cntGroups ; groupIndex++ )
        {
            ItemGroup ig = (ItemGroup)groups.get(groupIndex);
            if( ig.index >= 0 && ig.isActive() )
                indexes.add(String.valueOf(ig.index));
        }
        conn.writeHeader("AC\tA\t" + indexes.size());
        for ( int i = 0 ; i < indexes.size() ; i++ )
            conn.writeHeader((String)indexes.get(i));
        String hdr = conn.readHeader();
        if( getResultCode(hdr) != 0 ) //code == 0 -> OK
        {
            conn.close();
            throw new OpcException(hdr);
        }
        conn.close();
    }

    /**
     * Sends RF\t3 and the handle of each group whose handle is not -1; the reply is only checked
     * for code 0.
     */
    public void refreshGroups() throws IOException
    {
        TcpConnection conn = getConnection();
        conn.writeHeader("RF\t" + Integer.toString(3));
        int cntGroups = groups.size();
        for ( int groupIndex = 0 ; groupIndex < cntGroups ; groupIndex++ )
        {
            ItemGroup ig = (ItemGroup)groups.get(groupIndex);
            if( ig.index != -1 )
                conn.writeHeader(Integer.toString(ig.index));
        }
        String hdr = conn.readHeader();
        if( getResultCode(hdr) != 0 ) //code == 0 -> OK
        {
            conn.close();
            throw new OpcException(hdr);
        }
        conn.close();
    }

    public boolean isConnected()
    {
        return connected;
    }

    /**
     * Closes the UDP socket even when not connected, which makes the blocked receive in run fail
     * and stops that thread. When connected, sends RM\t<count> and every handle, last group first,
     * resetting each to -1; connected is cleared only if that request succeeds, and errors are
     * printed, not thrown.
     */
    public void disconnect()
    {
        if( this.socketRcvUDP != null ){
            this.socketRcvUDP.close();
            this.socketRcvUDP = null;
        }
        //disconnect all groups
        
        if( !this.connected )
            return ;
        int cntGroups = groups.size();
        if( connected && cntGroups > 0 ) //destroy groups
        {
            try {
                TcpConnection conn = getConnection();
                conn.writeHeader("RM\t" + cntGroups);
                for ( int groupIndex = cntGroups - 1 ; groupIndex >= 0 ; groupIndex-- )
                {
                    ItemGroup ig = (ItemGroup)groups.get(groupIndex);
                    conn.writeHeader(Integer.toString(ig.index));
                    ig.index = -1;
                }
                conn.close();
                this.connected = false;
            } catch ( IOException ex ) {
                ex.printStackTrace();
            }            
        }
    }

    /**
     * Runs disconnect when the object is finalized by the garbage collector.
     */
    protected void finalize()
    {
        disconnect();
    }

    public final ItemGroup getGroup(int index)
    {
        return (ItemGroup)groups.get(index);
    }

    /**
     * Parses a value-change payload: 4 skipped bytes, 2-byte big-endian group handle, 2-byte item
     * count, 4-byte error flag, 1-byte quality flag, then per item a 2-byte index, a length byte,
     * the value bytes, a quality byte when the quality flag is set and 4 error bytes when the
     * error flag is set. Example: with both flags set, an item with a 2-byte value takes 2+1+2+1+4
     * = 10 bytes.
     */
    void dataChanged(byte[] data,int offset,int length)
    {
        if( length < 16 ) //illegal packet
            return ;
        int end = offset + length;
        offset +=4;//skip the 4 leading bytes
        int index;
        // Bytes 0x00,0x05 give handle 5; the 0xff masks stop sign extension of bytes above 0x7f.
        int hGroup = ( ( ( ( data[offset++] << 8 ) & 0xff00 ) | ( data[offset++] & 0xff ) ));

        ItemGroup ig = groupAt(hGroup);
        if( ig == null )
        {
            System.err.println("Caution: groupIndex " + hGroup + " is illegal.");
            return ;
        }

        int itemCount = ( ( ( ( data[offset++] << 8 ) & 0xff00 ) | ( data[offset++] & 0xff ) ));
        // True when any of the four bytes is nonzero; it only tells that each item carries 4 extra
        // bytes.
        boolean hasError = ( ( data[offset++] << 24 ) | ( data[offset++] << 16 ) | ( data[offset++] << 8 ) | data[offset++] )
                != 0;
        boolean notAllGood = ( ( data[offset++] ) != 0 );
        
        // Called before the cached arrays are read so they can hold itemCount entries.
        ig.ensureCapacity(itemCount);
        int i, cntChanged = 0;
        // Changed items and the values they replaced go to the group's shared cached arrays at
        // positions 0..cntChanged-1, where listeners read them, so the next packet for this group
        // overwrites them.
        Item[] itemsChanged = ig.cachedActiveItems;
        Variant[] oldValues = ig.cachedOldValues;
        // offset + 3 <= end keeps the index and length bytes inside the payload; the loop also
        // stops after itemCount entries.
        for( i = 0 ; offset + 3 <= end && i < itemCount ; i++ )
        {
            index = ( ( data[offset] << 8 ) & 0xff00 ) | ( data[offset + 1] & 0xff );
            Item item;            
            try {
                itemsChanged[cntChanged] = item = ig.getItem(index);
            }catch( Exception ex )
            {
                // An index the group rejects is skipped over its length byte, value and optional
                // quality and error bytes, and is not counted as changed.
                offset += 2;
                offset += 1 + ( data[offset] & 0xff ) + ( notAllGood ? 1 : 0 ) + ( hasError ? 4 : 0 );
                continue;
            }
            offset += 2;
            int cntValueBytes = data[offset++] & 0xff;
            // A truncated value ends parsing; items already stored are still reported.
            if( offset + cntValueBytes > end )
                break;
            // setValue decodes from offset and returns the prior value, kept beside the item at
            // the same position.
            oldValues[cntChanged++] = item.setValue(data,offset);
            offset += cntValueBytes;
            if( notAllGood )
            {
                if( offset >= end )
                    break;
                item.quality = (short)( data[offset++] & 0xff );
            }
            if( hasError )
            {
                offset += 4;
            }
        }
        // The event carries only the count; listeners read the items from the group's cache.
        ig.fireDataChanged(new CallbackEvent(ig, cntChanged));        
    }

    /**
     * Parses a write-completion payload: the same 12-byte header as dataChanged without the
     * quality flag, then per item a 2-byte index plus 4 error bytes when the error flag is set;
     * resolved items fill the group's cached array in order.
     */
    void writeCompleted(byte[] data,int offset,int length)
    {
        if( length < 12 ) //illegal packet
            return ;
        int end = offset + length;
        offset +=4;//skip the 4 leading bytes
        
        ItemGroup ig;
        int hGroup;
        ig = groupAt(
                hGroup = (((data[offset++] << 8) & 0xff00) | (data[offset++] & 0xff)));
        if( ig == null )
        {
            System.err.println("Caution: groupIndex " + hGroup + " is illegal.");
            return ;
        }
        
        int itemCount =  (((data[offset++] << 8) & 0xff00) | (data[offset++] & 0xff));
        boolean hasError = (((
                (data[offset++] << 24) | (data[offset++] << 16) |
                (data[offset++] << 8) | data[offset++]) != 0));
                
        ig.ensureCapacity(itemCount);
        int i;
        Item[] items = ig.cachedActiveItems;
        for( i = 0 ; offset + 2 <= end && i < itemCount ; i++ )
        {
            int index = ((data[offset] << 8) & 0xff00) | (data[offset + 1]& 0xff);
            offset += 2;
            // If getItem throws here, the exception leaves this method and run prints it and keeps
            // receiving.
            items[i] = ig.getItem( index );
            if( hasError )
                offset += 4;
        }
    }


    /**
     * Reads only the group handle of a cancel payload and logs it when no group matches.
     */
    void cancelCompleted(byte[] data,int offset,int length)
    {
        if( length < 6 ) //illegal packet
            return ;
        offset +=4;//skip the 4 leading bytes
        
        ItemGroup ig;
        int hGroup;
        ig = groupAt(
                hGroup = (((data[offset++] << 8) & 0xff00) | (data[offset++] & 0xff)));
        if( ig == null )
        {
            System.err.println("Caution: groupIndex " + hGroup + " is illegal.");
            return ;
        }        
    }

    void debug(String msg)
    {
    }

    /**
     * Finds the group whose server handle equals groupIndex, first from position min(groupIndex,
     * size-1) down to 0, where a handle equal to its position is hit at once, then positions above
     * groupIndex from the end. Example: four groups and handle 2 check positions 2, 1, 0, then 3;
     * null when none match.
     */
    public final ItemGroup groupAt(int groupIndex)
    {
        List groups = this.groups;
        if( groups.size() > 0 )
        {
            for ( int i = Math.min(groupIndex, groups.size() - 1) ; i >= 0 ; i-- )
            {
                ItemGroup ig = (ItemGroup)groups.get(i);
                if( ig.index == groupIndex )
                    return ig;
            }
        }
        for ( int i = groups.size() - 1 ; i > groupIndex ; i-- )
        {
            ItemGroup ig = (ItemGroup)groups.get(i);
            if( ig.index == groupIndex )
                return ig;
        }
        return null;
    }

    /**
     * Returns the last position whose group name equals id, or -1.
     */
    public final int indexOfGroup(String id)
    {
        int index = -1;        
        List groups = this.groups;
        for ( int i = groups.size()-1 ; i >= 0 ; i-- )
        {
            if( ((ItemGroup)groups.get(i)).getName().equals(id) )
            {
                index = i;
                break;
            }
        }
        return index;
    }

    public ItemGroup findGroup(String groupName)
    {
        int index = indexOfGroup(groupName);
        return (index != -1) ? getGroup(index) : null;
    }

    
    /**
     * Sends caller-built header lines as one request and throws OpcException with the response
     * line unless its code is 0; the connection is closed on every path.
     */
    public void request(List headerStrings) throws IOException
    {
        if( !connected )
            throw new OpcException("Has't connected to OpcCtrl");
        TcpConnection conn = getConnection();
        try {
            for ( int i = 0, n = headerStrings.size() ; i < n ; i++ )
            {
                conn.writeHeader((String)headerStrings.get(i));
            }
            String response = conn.readHeader();
            if( getResultCode(response) != 0 ) //code == 0 -> OK
            {            
                throw new OpcException(response);
            }            
        }finally
        {
            conn.close();
        }
    }


    public int getPortRequest()
    {
        return portRequest;
    }

    public void setPortRequest(int portRequest)
    {
        this.portRequest = portRequest;
    }

    public InetAddress getHostRequest()
    {
        return hostRequest;
    }

    public void setHostRequest(InetAddress hostRequest)
    {
        this.hostRequest = hostRequest;
    }
    
    /**
     * Parses the number before the first tab, so 12\tmsg gives 12; a null line or one without a
     * tab gives Integer.MIN_VALUE, which each caller treats as failure, and a non-numeric prefix
     * throws NumberFormatException.
     */
    private int getResultCode(String firstReponseLine)
    {
        int indexDelim = (firstReponseLine != null) ? firstReponseLine.indexOf('\t') : -1;
        return (indexDelim != -1) ? Integer.parseInt(firstReponseLine.substring(0,indexDelim)) : Integer.MIN_VALUE;
    }

}
