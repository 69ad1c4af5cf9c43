/*
 * Runs OpcTest's command methods against an OpcCtrl server on a free port. Setup builds the
 * OpcTest on a new connector, adds its groups and connects, and only then swaps System.out for a
 * buffer. The buffer therefore holds only what the command under test prints. Teardown restores
 * both streams, disconnects and closes the server, and results that arrive later are awaited by
 * polling the buffer.
 */
package com.solrinix.opc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import opcctrl.OpcCtrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The program's commands, run against the stand-in server: the console's connect, w, r, ar, a,
 * aw and q, which the window's buttons share.
 */
public class OpcTestCommandsTest
{
    private OpcCtrl server;
    private OpcTest ot;
    private PrintStream stdout = System.out;
    private InputStream stdin = System.in;
    private ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void connect() throws IOException
    {
        server = new OpcCtrl(0);
        // Set before the OpcTest is made and connected.
        System.setProperty("opc.host", "127.0.0.1");
        ot = new OpcTest(new OpcConnector(0));
        ot.opc.setPortRequest(server.getPort());
        ot.addGroups();
        ot.connect();
        // Autoflush makes each println reach the buffer at once, where waitFor can see it.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void disconnect()
    {
        // The streams are put back first, so later output goes to the real console again.
        System.setOut(stdout);
        System.setIn(stdin);
        ot.disconnect();
        server.close();
    }

    private OpcCtrl.Group held()
    {
        return server.group(OpcTest.GROUP_NAME);
    }

    private void waitFor(String text) throws InterruptedException
    {
        // Up to 100 checks 50 ms apart; the failure message shows everything printed.
        for ( int i = 0 ; i < 100 && !printed.toString().contains(text) ; i++ )
            Thread.sleep(50);
        assertTrue(printed.toString(), printed.toString().contains(text));
    }

    @Test
    public void connectAddsTheTestGroup()
    {
        assertTrue(ot.opc.isConnected());
        assertEquals(OpcTest.items.length, held().ids.length);
        assertTrue(held().active);
    }

    @Test
    public void writeStoresTheValueAndShowsIt() throws Exception
    {
        // The result is printed later, so the test waits for "(good)".
        ot.writeItemValue();
        waitFor("(good)");
        Item written = ot.opc.getGroup(0).getCachedActiveItems()[0];
        int index = ot.opc.getGroup(0).indexOfItem(written.getID());
        // Only the low byte is compared, which holds whatever width the item's type cuts the value
        // to.
        assertEquals(OpcTest.vt[index].iValue & 0xFF, written.getIntValue() & 0xFF);
        // The server's stored value equals the value decoded into the item.
        assertEquals(written.getIntValue(), held().values[index]);
    }

    @Test
    public void readPrintsTheChosenItemsValue() throws Exception
    {
        // The server still holds 0 for every item, so 10 + i in the printed line shows that read
        // prints the item's own value.
        for ( int i = 0 ; i < OpcTest.items.length ; i++ )
            ot.opc.getGroup(0).getItem(i).setIntValue(10 + i);
        ot.readItemValue();
        String line = printed.toString().trim();
        // The item ID is the text before " = ", which is turned back into its index.
        int index = ot.opc.getGroup(0).indexOfItem(line.substring(0, line.indexOf(" = ")));
        assertEquals(OpcTest.items[index] + " = " + (10 + index), line);
    }

    @Test
    public void asyncReadShowsEveryItem() throws Exception
    {
        ot.asyncReadAllItems();
        // Nothing was written, so each item comes back as 0 with good quality.
        for ( int i = 0 ; i < OpcTest.items.length ; i++ )
            waitFor(OpcTest.items[i] + " = 0 (good)");
    }

    @Test
    public void activeSwitchesTheGroupOffAndOn()
    {
        // The server's active flag follows each call.
        ot.activeGroup(false);
        assertFalse(held().active);
        ot.activeGroup(true);
        assertTrue(held().active);
    }

    @Test
    public void asyncWriteShowsItsResult() throws Exception
    {
        ot.asyncWriteItemValue();
        waitFor("(good)");
    }

    @Test
    public void quitDisconnects() throws Exception
    {
        // A single "q" line ends run.
        System.setIn(new ByteArrayInputStream("q\n".getBytes()));
        ot.run();
        assertFalse(ot.opc.isConnected());
        // The group is removed from the server, which then no longer finds it by name.
        for ( int i = 0 ; i < 100 && held() != null ; i++ )
            Thread.sleep(50);
        assertNull(held());
    }

    /**
     * The timeout stops the test if run keeps waiting at the end of input.
     */
    @Test(timeout = 20000)
    public void endOfInputDisconnects()
    {
        // Empty input: run must end and disconnect without any command.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        ot.run();
        assertFalse(ot.opc.isConnected());
    }
}
