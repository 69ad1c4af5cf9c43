/*
 * Exercises OpcConnector by hand: it points the connector at a configurable host, builds one group
 * of three items, and then drives connecting, reads, writes, activation and refreshes from console
 * keys or Swing buttons. Value changes come back through dataChanged, which prints each changed
 * item with its quality. Without arguments, main connects and runs the console loop on the calling
 * thread; with any argument it shows a window whose Connect button performs the connection.
 */
package com.solrinix.opc;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Random;

class OpcTest implements CallbackListener
{
    OpcConnector opc;
    static final String GROUP_NAME = "testGroup";
    /**
     * IDs and their Variant prototypes are paired by position; writeItemValue takes an item's
     * position in the group to equal its position here, which holds when addGroups adds all three.
     */
    static final String[] items = {"DB10,B1,1","DB10,B2,1","DB10,W3,1"};
    /**
     * These Variants are static and shared by every write; writeItemValue overwrites iValue in
     * place before sending.
     */
    static final Variant[] vt = {
        new Variant(),
        new Variant(),
        new Variant(Variant.VT_UI2),
    };
    
    OpcTest(OpcConnector opc) throws IOException
    {
        this.opc = opc;
        // The host comes from the opc.host system property with a fixed fallback; topic and
        // protocol are set here because connect refuses to run without them.
        opc.setHostRequest(InetAddress.getByName(System.getProperty("opc.host", "192.168.0.198")));
        opc.setTopic("DEMO");
        opc.setProtocol("S7");
    }
    
    /**
     * Changes the group's active flag, then resends activation; activateGroups lists only active
     * groups with handles, so a deactivated group is left out.
     */
    void activeGroup(boolean a){
        opc.getGroup(0).setActive(a);
        try {
            opc.activateGroups();
        } catch ( IOException ex ) {
            ex.printStackTrace();
        }
    }
    
    void addGroups(){
        
        ItemGroup group = new ItemGroup(GROUP_NAME);
        // The update rate is sent with the group in connectGroups.
        group.setUpdateRate(500);

        try {            
            // A DuplicatedException stops adding the remaining items and is ignored; the group is
            // still registered.
            for ( int i = 0 ; i < this.items.length ; i++ )
            {
                Item item = new Item(items[i],vt[i]);
                group.addItem(item);
            }
        }catch( DuplicatedException ex )
        {
            
        }
        opc.addGroup(group);
        group.addCallbackListener(this);
    }

    
    
    void connect() throws IOException
    {
        opc.connect();
    }

    void disconnect(){
        opc.disconnect();
    }

    void asyncReadAllItems() throws IOException
    {        
        opc.refreshGroups();
    }
    void asyncWriteItemValue() throws IOException
    {        
        // The write runs on a new thread, so the console loop keeps reading input during the TCP
        // round trip.
        new Thread(new Runnable(){
            public void run(){
                try {
                    writeItemValue();
                } catch ( IOException ex ) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    Random random = new Random();
    void readItemValue() throws IOException
    {   
        // Example: nextInt() = -7 gives -7 % 3 = -1, abs 1, the second item; taking abs after the
        // remainder keeps the result in 0..2.
        String itemName = items[Math.abs(random.nextInt() % items.length)];
        System.out.println(itemName + " = " + opc.getGroup(0).findItem(itemName).getValue());
    }
    void writeItemValue() throws IOException
    {   
    
        int index = Math.abs(random.nextInt() % items.length);
        Variant value = vt[index];
        value.iValue = random.nextInt();
        // Writes one value to the item at position index of group 0.
        opc.getGroup(0).syncWrite(new int[]{index},1,new Variant[]{value});
    }

    
    public static void main(String args[])
    {
        try {
            if( args.length < 1 )
                testUnderDosMode();
            else
                testUnderGUIMode();
        } catch ( IOException ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Console loop reading up to 50 bytes per read; only the first one or two bytes pick the
     * command: q, Q or end of input disconnects and returns, r reads, w writes, aw writes on
     * another thread, ar refreshes, and a toggles activation. Typing a then Enter gives 'a','\n',
     * which falls through to the toggle. Exceptions are printed and the loop continues.
     */
    public void run(){
       
        byte[] bytes = new byte[50];
        // Starts false, so the first toggle activates the group.
        boolean active = false;
        for( ;; )
        {
            try {
                
                int len = System.in.read(bytes);
                if( len < 0 ) //end of input quits as q does
                {
                    disconnect();
                    break;
                }
                if( len > 0 )
                {
                    byte command = bytes[0];
                    if( command == 'q' || command == 'Q' )
                    {
                        disconnect();
                        break;
                    }
                    else if( command == 'r')
                    {
                        readItemValue();
                    }
                    else if( command == 'w'){
                        writeItemValue();
                    }
                    else if( command == 'a' &&  len > 1 && bytes[1] == 'w' ){
                        asyncWriteItemValue();
                    }
                    else if( command == 'a' &&  len > 1 && bytes[1] == 'r' ){
                        asyncReadAllItems();
                    }
                    else if( command == 'a' ){
                        activeGroup(active = !active);
                    }
                }
                
            }catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Prints the first getCntItems entries of the group's cached changed items, which
     * OpcConnector.dataChanged filled for this packet; it runs on the connector's receive thread.
     */
    public void dataChanged(CallbackEvent e){
        Item[] changed = e.getTarget().getCachedActiveItems();
        for ( int i = 0 ; i < e.getCntItems() ; i++ )
        {
            System.out.println(changed[i].getID() + " = " + changed[i].getValue()
                + " (" + Item.getQualityText(changed[i].getQuality()) + ")");
        }
    }

    static void testUnderDosMode() throws IOException
    {
        // Default ports are used, and connecting happens before the loop starts.
        OpcTest ot = new OpcTest(new OpcConnector());
        ot.addGroups();
        ot.connect();
        ot.run();
    }    
    
    static void testUnderGUIMode()throws IOException
    {
        javax.swing.JButton
            cmdConnect = new javax.swing.JButton(),
            cmdDisconnect = new javax.swing.JButton(),
            cmdAsyncRead = new javax.swing.JButton(),
            cmdSyncRead = new javax.swing.JButton(),
            cmdSyncWrite = new javax.swing.JButton();
        javax.swing.JCheckBox chkActive = new javax.swing.JCheckBox("Active");
        
        // Final so the button actions can use it.
        final OpcTest ot = new OpcTest(new OpcConnector());
        ot.addGroups();
        
        javax.swing.JPanel
            testPanel = new javax.swing.JPanel(new java.awt.BorderLayout()),
            commandsPane = new javax.swing.JPanel();
                    
        cmdConnect.setAction( new javax.swing.AbstractAction("Connect"){
            public void actionPerformed(java.awt.event.ActionEvent e ){
                try {
                    ot.connect();
                    // Connect and Disconnect each enable the other and disable themselves; a
                    // failed connect leaves both buttons as they were.
                    cmdDisconnect.setEnabled(true);
                    setEnabled(false);
                } catch ( IOException ex ) {
                    ex.printStackTrace();
                }
            }
        });
        
        chkActive.addItemListener(new java.awt.event.ItemListener(){
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                ot.activeGroup(chkActive.isSelected());
            }
        });
        
        cmdAsyncRead.setAction( new javax.swing.AbstractAction("AsyncRead"){
            public void actionPerformed(java.awt.event.ActionEvent e ){
                try {
                    ot.asyncReadAllItems();
                } catch ( IOException ex ) {
                    ex.printStackTrace();
                }                
            }
        });
                
        cmdSyncRead.setAction( new javax.swing.AbstractAction("SyncRead"){
            public void actionPerformed(java.awt.event.ActionEvent e ){
                try {
                    ot.readItemValue();
                } catch ( IOException ex ) {
                    ex.printStackTrace();
                }                
            }
        });
        
        cmdSyncWrite.setAction( new javax.swing.AbstractAction("SyncWrite"){
            public void actionPerformed(java.awt.event.ActionEvent e ){
                try {
                    ot.writeItemValue();
                } catch ( IOException ex ) {
                    ex.printStackTrace();
                }                                
            }
        });
                
        cmdDisconnect.setAction( new javax.swing.AbstractAction("Disconnect"){
            public void actionPerformed(java.awt.event.ActionEvent e ){
                ot.disconnect();
                cmdConnect.setEnabled(true);
                setEnabled(false);
            }
        });
        // Only Connect is usable at start.
        cmdDisconnect.setEnabled(false);
        
        commandsPane.add(cmdConnect);
        commandsPane.add(chkActive);
        commandsPane.add(cmdAsyncRead);
        commandsPane.add(cmdSyncRead);
        commandsPane.add(cmdSyncWrite);
        commandsPane.add(cmdDisconnect);
        
        testPanel.add(commandsPane);
        
        
        
        javax.swing.JFrame f = new javax.swing.JFrame();
        // Closing the window exits the JVM, which also ends the connector's receive thread.
        f.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        f.setContentPane(testPanel);
        f.pack();
        f.setLocation(450,350);
        f.show();
    }
    
}
