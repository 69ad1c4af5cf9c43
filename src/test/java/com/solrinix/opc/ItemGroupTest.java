/*
 * Checks ItemGroup rules in one test. First, against a local OpcCtrl, it checks that each item ID
 * the server records on connect is the protocol, a colon, the topic in brackets and the item's ID.
 * Then, with no connection, it covers duplicate handling, lookups, alias indexing, copying and
 * quality text.
 */
package com.solrinix.opc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import opcctrl.OpcCtrl;

import org.junit.Test;

public class ItemGroupTest
{
    @Test
    public void itemRules() throws Exception
    {
        // The item IDs sent take the group's own topic, else the connector's.
        OpcCtrl server = new OpcCtrl(0);
        OpcConnector opc = new OpcConnector(0);
        try {
            opc.setPortRequest(server.getPort());
            opc.setTopic("DEMO");
            opc.setProtocol("S7");
            ItemGroup plain = new ItemGroup("plain");
            plain.addItem(new Item("DB1"));
            ItemGroup own = new ItemGroup("own");
            own.setTopic("MINE");
            own.addItem(new Item("DB1"));
            opc.addGroup(plain);
            opc.addGroup(own);
            opc.connect();
            // Worked: protocol S7, the connector's topic DEMO and ID DB1 give "S7:[DEMO]DB1"; the
            // group named own uses its own topic MINE instead.
            assertEquals("S7:[DEMO]DB1", server.group("plain").ids[0]);
            assertEquals("S7:[MINE]DB1", server.group("own").ids[0]);
        } finally {
            // Runs even when an assertion fails, so the connector and the server's socket are
            // released before the rest of the test.
            opc.disconnect();
            server.close();
        }

        ItemGroup g = new ItemGroup("g");
        g.addItem(new Item("A"));
        try {
            // A second item with the same ID is refused with a DuplicatedException whose message
            // is just that ID.
            g.addItem(new Item("A"));
            fail("duplicate ID added");
        } catch ( DuplicatedException ex ) {
            assertEquals("A", ex.getMessage());
        }
        // With true the duplicate is passed over without an error, leaving one item; with false at
        // 69 it is added anyway, giving two.
        g.addItems(new Item[]{new Item("A")}, true);
        assertEquals(1, g.itemCount());
        Item last = new Item("A");
        g.addItems(new Item[]{last}, false);
        assertEquals(2, g.itemCount());
        // Both lookups find the later of the two "A" items, the one at index 1.
        assertEquals(1, g.indexOfItem("A"));
        assertSame(last, g.findItem("A"));
        assertNull(g.findItem("B"));

        last.setAlias("x");
        g.getItem(0).setAlias("y");
        // Aliases map to positions in the order asked: x is the item at 1, y the one at 0.
        assertArrayEquals(new int[]{1, 0}, g.getIndex(new String[]{"x", "y"}));
        try {
            // One unknown alias fails the whole call, even though x alone would resolve.
            g.getIndex(new String[]{"x", "z"});
            fail("missing alias found");
        } catch ( IllegalArgumentException ex ) {
            assertEquals("Not found item: z", ex.getMessage());
        }

        last.setActive(false);
        last.setIntValue(9);
        ItemGroup copy = new ItemGroup("copy");
        copy.addItem(new Item("old"));
        // The item "old" in copy is gone afterwards (count 2, not 3), and g keeps its own two
        // items.
        g.copyItemsTo(copy);
        assertEquals(2, copy.itemCount());
        Item c = copy.getItem(1);
        // The copies are new objects that keep ID, alias and the inactive flag but not the value:
        // 9 comes back as 0.
        assertNotSame(last, c);
        assertEquals("A", c.getID());
        assertEquals("x", c.getAlias());
        assertFalse(c.isActive());
        assertEquals(0, c.getIntValue());
        assertEquals(2, g.itemCount());

        assertEquals("uncertain", Item.getQualityText(Item.OPC_QUALITY_UNCERTAIN));
        // A configuration-error quality has no text of its own and falls under "unknown error".
        assertEquals("unknown error", Item.getQualityText(Item.OPC_QUALITY_CONFIG_ERROR));
    }
}
