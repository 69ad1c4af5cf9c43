/*
 * Drives OpcConnector directly against an OpcCtrl server that each test starts in startServer and
 * closes in stop. Every connector a test makes goes into the connectors list, so stop can
 * disconnect it even after a failed assertion. Groups report through a Recorder, whose next waits
 * a bounded time for the following CallbackEvent. The connector helper builds a connector with one
 * group whose items take the given Variant types. The tests cover a shared group, reconnecting on
 * Startup, value decoding per type, refused requests and packets fed straight to dataChanged.
 */
package com.solrinix.opc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import opcctrl.OpcCtrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What the connector does that the program's commands do not reach, against the stand-in server.
 */
public class OpcConnectorTest
{
    private OpcCtrl server;
    private List connectors = new ArrayList();

    /** Keeps the events a group fires, for a bounded wait on the next one. */
    static class Recorder implements CallbackListener
    {
        private List events = new ArrayList();

        /**
         * Both methods lock the recorder, so an event added while next is waiting wakes it through
         * notifyAll.
         */
        public synchronized void dataChanged(CallbackEvent e)
        {
            events.add(e);
            notifyAll();
        }

        synchronized CallbackEvent next() throws InterruptedException
        {
            // Waits at most five seconds in all; each wait is for the time left. The loop test
            // keeps that time at one millisecond or more, since wait(0) would have no limit. Null
            // means nothing came.
            long end = System.currentTimeMillis() + 5000;
            while ( events.isEmpty() && System.currentTimeMillis() < end )
                wait(end - System.currentTimeMillis());
            return events.isEmpty() ? null : (CallbackEvent)events.remove(0);
        }
    }

    @Before
    public void startServer() throws IOException
    {
        server = new OpcCtrl(0);
    }

    @After
    public void stop()
    {
        // The connectors disconnect while the server is still open; the server is closed last.
        for ( int i = 0 ; i < connectors.size() ; i++ )
            ((OpcConnector)connectors.get(i)).disconnect();
        server.close();
    }

    /** A connector to the server with one group named groupName, an item "I<n>" of each type. */
    private OpcConnector connector(int udpPort, String groupName, short[] types, Recorder recorder) throws Exception
    {
        // udpPort is 0 except in the Startup test, which needs a port it knows so that it can send
        // to it.
        OpcConnector opc = new OpcConnector(udpPort);
        connectors.add(opc);
        opc.setPortRequest(server.getPort());
        opc.setTopic("T");
        opc.setProtocol("P");
        ItemGroup ig = new ItemGroup(groupName);
        for ( int i = 0 ; i < types.length ; i++ )
            ig.addItem(new Item("I" + i, new Variant(types[i])));
        // The listener is on the group before the group reaches the connector, so it is in place
        // from connect on.
        ig.addCallbackListener(recorder);
        opc.addGroup(ig);
        return opc;
    }

    @Test
    public void secondConnectorFindsTheHeldGroup() throws Exception
    {
        Recorder first = new Recorder();
        OpcConnector opc = connector(0, "shared", new short[]{Variant.VT_I1}, first);
        opc.connect();
        OpcConnector second = connector(0, "shared", new short[]{Variant.VT_I1}, new Recorder());
        // The second connector uses the same group name while the first still holds it.
        second.connect();
        assertTrue(second.isConnected());
        // Equal indices: the second connector was given the index the server already held for
        // "shared".
        assertEquals(opc.getGroup(0).index, second.getGroup(0).index);
        // The refresh's packet still goes where the group was added from: it was not added again.
        assertNotNull(first.next());
    }

    @Test
    public void startupAddsGroupsAgainAndExitDisconnects() throws Exception
    {
        // Opening and closing a socket yields a free local UDP port to hand to the connector and
        // later send to.
        DatagramSocket sender = new DatagramSocket();
        int port = sender.getLocalPort();
        sender.close();
        OpcConnector opc = connector(port, "g", new short[]{Variant.VT_I2}, new Recorder());
        opc.connect();
        // Closing the server sends Exit to each client it knows, which should drop the connection;
        // the loop waits up to 100 times 50 ms.
        server.close();
        for ( int i = 0 ; i < 100 && opc.isConnected() ; i++ )
            Thread.sleep(50);
        assertFalse(opc.isConnected());

        server = new OpcCtrl(0);
        // The port is changed only while disconnected, since setters throw while connected.
        opc.setPortRequest(server.getPort());
        sender = new DatagramSocket();
        // The 7-byte "Startup" datagram to the connector's port makes it add its groups to the new
        // server; the loop waits until the group shows up active.
        sender.send(new DatagramPacket("Startup".getBytes(), 7, InetAddress.getLoopbackAddress(), port));
        sender.close();
        for ( int i = 0 ; i < 100 && (server.group("g") == null || !server.group("g").active) ; i++ )
            Thread.sleep(50);
        assertTrue(server.group("g").active);
        assertEquals("P:[T]I0", server.group("g").ids[0]);
    }

    @Test
    public void writtenValuesComeBackDecodedPerType() throws Exception
    {
        Recorder recorder = new Recorder();
        short[] types = {Variant.VT_I1, Variant.VT_UI1, Variant.VT_I2, Variant.VT_UI2, Variant.VT_I4};
        OpcConnector opc = connector(0, "values", types, recorder);
        opc.connect();
        // Worked per type: -1 stays -1 as I1 and becomes 255 as UI1; -200 stays as I2 and becomes
        // 65536 - 200 = 65336 as UI2; 70000 fits the four bytes of I4.
        int[] written = {-1, -1, -200, -200, 70000};
        Variant[] values = new Variant[written.length];
        for ( int i = 0 ; i < written.length ; i++ )
        {
            values[i] = new Variant(types[i]);
            values[i].iValue = written[i];
        }
        // Writes all five items by index, with count 5 and one Variant each.
        opc.getGroup(0).syncWrite(new int[]{0, 1, 2, 3, 4}, 5, values);
        // The first event after the write carries all five items, with their values as the server
        // stored them.
        CallbackEvent e = recorder.next();
        assertEquals(5, e.getCntItems());
        int[] expected = {-1, 255, -200, 65336, 70000};
        for ( int i = 0 ; i < expected.length ; i++ )
            assertEquals(expected[i], e.getTarget().getItem(i).getIntValue());
    }

    @Test
    public void errorPaths() throws Exception
    {
        // connect checks in this order: topic, then protocol (both IllegalStateException), then
        // that a group exists (OpcException).
        OpcConnector opc = new OpcConnector(0);
        connectors.add(opc);
        opc.setPortRequest(server.getPort());
        try {
            opc.connect();
            fail("connected without topic");
        } catch ( IllegalStateException ex ) { }
        opc.setTopic("T");
        try {
            opc.connect();
            fail("connected without protocol");
        } catch ( IllegalStateException ex ) { }
        opc.setProtocol("P");
        try {
            opc.connect();
            fail("connected without group");
        } catch ( OpcException ex ) { }

        ItemGroup ig = new ItemGroup("errors");
        ig.addItem(new Item("I0"));
        Variant[] one = {new Variant()};
        try {
            // A group not yet added to a connector can't send, so the write fails before any
            // request.
            ig.syncWrite(new int[]{0}, 1, one);
            fail("unbound group wrote");
        } catch ( OpcException ex ) { }
        opc.addGroup(ig);
        opc.connect();
        try {
            // Settings are fixed while connected.
            opc.setTopic("U");
            fail("setting changed while connected");
        } catch ( IllegalStateException ex ) { }
        try {
            // The group holds one item, so index 7 is refused; the exception message begins with
            // the server's "1" and a tab.
            ig.syncWrite(new int[]{7}, 1, one);
            fail("server's refusal not raised");
        } catch ( OpcException ex ) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("1\t"));
        }

        // Packets, as read after their letter: a group index beyond the connector's own count of
        // groups (other clients hold the rest) still finds its group.
        Recorder recorder = new Recorder();
        OpcConnector local = connector(0, "local", new short[]{Variant.VT_I1}, recorder);
        // Index 2 while this connector holds a single group, as if other clients held groups 0 and
        // 1.
        local.getGroup(0).index = 2;
        // Layout: four skipped bytes, group index 2, item count 1, error flag 0 and flag byte 1.
        // Then come item 0, length 1, value 5 and, because of the flag, a quality byte.
        byte[] packet = {0, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0, 0, 1, 0, 0, 1, 5, Item.OPC_QUALITY_UNCERTAIN};
        // Fifteen bytes end right after the item's index, before its length, value and quality.
        local.dataChanged(packet, 0, 15);
        byte[] unknownGroup = (byte[])packet.clone();
        // Byte 5 is the low byte of the group index, so this packet names group 9.
        unknownGroup[5] = 9;
        local.dataChanged(unknownGroup, 0, unknownGroup.length);
        // Neither the cut packet nor the one for group 9 led to an event.
        assertTrue(recorder.events.isEmpty());
        local.dataChanged(packet, 0, packet.length);
        CallbackEvent e = recorder.next();
        assertEquals(5, e.getTarget().getItem(0).getIntValue());
        assertEquals(Item.OPC_QUALITY_UNCERTAIN, e.getTarget().getItem(0).getQuality());

        // An item index the group does not hold is skipped with its value and quality, and only
        // the items read are passed on.
        byte[] skipped = {0, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0, 0, 1, 0, 9, 1, 99, 0, 0, 0, 1, 7, 0};
        // Two items: index 9, which the group lacks, with length 1, value 99 and quality 0, then
        // index 0 with value 7 and quality 0.
        local.dataChanged(skipped, 0, skipped.length);
        e = recorder.next();
        // Only item 0 is counted, and its value 7 is the first cached active item.
        assertEquals(1, e.getCntItems());
        assertEquals(7, e.getTarget().getCachedActiveItems()[0].getIntValue());
    }
}
