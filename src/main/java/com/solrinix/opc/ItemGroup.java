package com.solrinix.opc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Ordered list of items plus update settings. index stays -1 until set from within the package,
 * and syncWrite refuses to run while it is -1.
 */
public class ItemGroup
{
    private String name;
    /**
     * Specifies the requested update rate in ms (wanted data exchange rate
     * between server and client)The update rate is in an integer in ms.
     */
    private int updateRate = 500;
    
    /**
     * The active state defines if the group has to poll the server for data.
     */
    private boolean active = true;
    
    /**
     * A group contains several Items, each item can be watched
     * optionally.
     */
    private List items = new ArrayList();
    
    private String topic;

    /**
     * Index of this group once bound, -1 if not bound
     */
    int index = -1;
            
    /** Sends the requests */
    CommandSent cmdSentHook;

    /**
     * The cached array of active items. This approach is same as <CODE>Vector</CODE>.
     */
    transient Item cachedActiveItems[] = {};
    
    /**
     * The cached old value, it will be changed always with {@link #cachedActiveItems}
     * cache. <BR>NOTE: The index of old value is same to the index
     * of cached active items.
     */
    transient Variant cachedOldValues[];
    
    /**
     * Replaced with a copy on removal, so a fireDataChanged already iterating keeps the Vector it
     * read.
     */
    private transient Vector callbackListeners;
    
    /**
     * Constructor method of a group, the group name must not be null.
     * @param name Group name
     * 
     * @exception NullPointerException When the name is null
     */
    public ItemGroup(String name)
    {
        if (name == null)
        {
            throw new NullPointerException();
        }
        
        this.name = name;
    }
    
    /**
     * Query method for group name
     * @return Group name
     */
    public String getName()
    {
        return name;
    }
    
    /**
     * Query method for the counting of Items in group
     * @return Item counting
     */
    public int itemCount()
    {
        return items.size();
    }

    /**
     * Get the item array of this item group.
     * 
     * @return The item array, empty if <CODE>itemCount</CODE> is zero.
     */
    public Item[] getItems()
    {
        // Fresh array on each call; the Item objects are shared with the group.
        return (Item[]) items.toArray(new Item[itemCount()]);
    }
    
    /**
     * Add one item dynamically to the calling group.
     * @param an New item to add to group
     * @exception DuplicatedException Same but not equals reference Item in Group
     */
    public void addItem(Item an) throws DuplicatedException
    {
        if (indexOfItem(an.getID()) != -1)
        {
            throw new DuplicatedException(an.getID());
        }
        items.add(an);
    }

    /**
     * Add items to the calling group.
     * 
     * @param items The array of item to add
     * 
     * @param checkDuplicate Whether to remove an equal item already
     * in this group before adding the new one.
     * 
     * @see #addItem
     */
    public void addItems(Item[] items, boolean checkDuplicate)
    {
        // Items are appended in array order after the existing ones.
        for (int i = 0; i < items.length; i++)
        {
            if (checkDuplicate)
            {
                this.items.remove(items[i]);
            }
            
            this.items.add(items[i]);
        }
    }
 
    /**
     * Create a new list of Items from this item group to copy the active state to
     * another group, the new Items are cloned from this Items.
     * @param target
     */
    public void copyItemsTo(ItemGroup target)
    {
        // Replaces the target's whole list; the source group is unchanged. Each copy gets a fresh
        // Variant of the same type, so values, quality and owner are not copied.
        List duplicate = new ArrayList(items.size());
        for (int i = 0; i < items.size(); i++)
        {
            Item an = (Item) items.get(i);
            Item copy = new Item(an.getID(), new Variant(an.getValue()
                .getValueType()));
            copy.setActive(an.isActive());
            copy.setAlias(an.getAlias());
            
            duplicate.add(copy);
        }
        
        target.items = duplicate;
    }
    
    /**
     * Covers only the items present now; items added later keep their own owner.
     */
    public void recordItemsOwner(Object owner)
    {
        for (int i = 0; i < items.size(); i++)
        {
            Item an = (Item) items.get(i);
            an.setOwner(owner);            
        }        
    }
    
    /**
     * Find a Item in this group
     * @param itemId Item ID
     * @return The index of Item in this group or -1 if not found
     */
    public int indexOfItem(String itemId)
    {
        int index = -1;
        List items = this.items;
        final int cnt = items.size();
        // Scans from the end, so with duplicate IDs the most recently added match wins. Every item
        // must have a non-null ID.
        for (int i = cnt - 1; i >= 0; i--)
        {
            Item an = (Item) items.get(i);
            if (an.getID().equals(itemId))
            {
                index = i;
                break;
            }
        }
        
        return index;
    }
    
    /**
     * Find a Item in this group
     * @param itemId Item ID
     * @return The Item itself or null if not found
     */
    public Item findItem(String itemId)
    {
        int index = indexOfItem(itemId);
        return index != -1 ? getItem(index): null;
    }

    /**
     * Get an item by online index after {@link #indexOfItem}.
     * @param index The index of item which to be gotten
     * @return the item
     */
    public Item getItem(int index)
    {
        return (Item) items.get(index);
    }
    
    /**
     * Query method for update rate
     * @return Update rate of group
     */
    public int getUpdateRate()
    {
        return updateRate;
    }
    
    /**
     * Modify method for update rate
     * @param updateRate New update rate of group
     */
    public void setUpdateRate(int updateRate)
    {
        this.updateRate = updateRate;
    }
    
    /**
     * Set the group whether to be update to activate or not.
     * @param active Active state
     */
    public void setActive(boolean active)
    {
        this.active = active;
    }
    
    /**
     * Query the group whether to be active or not
     * @return Active state
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * @param aliasOfItems
     * @return The index of specific items
     * @throws IllegalArgumentException When couldn't find one of items by alias.
     */
    public int[] getIndex(String[] aliasOfItems)
    {
       // The result runs parallel to aliasOfItems: indexes[i] is the first item whose alias equals
       // aliasOfItems[i]. An empty input gives an empty array. Items with a null alias never
       // match, and a null entry throws NullPointerException when the group has items.
       int n = aliasOfItems.length;
       int[] indexes = new int[n];
       
       int cntItems;
       int i, j;
       List items = this.items;
       String alias;
       for (i = 0, cntItems = items.size(); i < n; i++)
       {
           alias = aliasOfItems[i];
           int index = -1;
           for (j = 0; j < cntItems; j++)
           {
                if (alias.equals(((Item) items.get(j)).getAlias()))
                {
                    index = j;
                    break;
                }
           }
            
            // Stops at the first missing alias; no partial result is returned.
            if (index == -1)
            {
                throw new IllegalArgumentException("Not found item: " + alias);
            }
               
            indexes[i] = index;
       }
       
       return indexes;
    }    
    
    /**
     * Ensure that this group can hold at least the
     * number of components specified by the minimum
     * size argument. If the current capacity of this
     * group is less than <CODE>minCapacity</CODE>, then its
     * capacity is increased to contain the specified
     * number of components in other words. 
     * 
     * @param minCapacity the desired minimum capacity
     */
    void ensureCapacity(int minCapacity) {
        // Only grows. Both arrays are replaced together rather than copied, so earlier entries are
        // lost and must be refilled. They keep the same length, which keeps their indexes aligned.
        if (cachedActiveItems.length < minCapacity) {
            cachedActiveItems = new Item[minCapacity];
            cachedOldValues = new Variant[minCapacity];
        }
    }
    
    /**
     * Write value of one or more output items.
     * 
     * @param indexItems indexes of items which would be update values
     * @param cntItems The number of items to be updated.
     * @param pvalues The array of values to assign to the items in the <code>indexItems</code> array.
     * 
     * @exception IOException If happen I/O error
     * @exception OpcException When this group hasn't been bound.
     */
    public void syncWrite(int[] indexItems, int cntItems, Variant[] pvalues) throws IOException
    {
        // Checked before anything is built, so an unbound group sends nothing.
        if (index == -1) 
        {
            throw new OpcException("Has't bound to OpcCtrl");
        }
        
        // The request is one string per line: a header "SW", group index and count, then one
        // "itemIndex TAB value" line per item. Example: group index 2, items 5 and 7 with values
        // 10 and 20 gives SW\t2\t2, 5\t10, 7\t20. Only iValue is sent. indexItems and pvalues need
        // at least cntItems entries.
        List headers = new ArrayList(cntItems);
        
        StringBuffer header = new StringBuffer();
        header.append("SW")
            .append(CommandSent.DELIMETER)
            .append(index)
            .append(CommandSent.DELIMETER)
            .append(cntItems);
        headers.add(header.toString());
        for (int indexItem, i = 0; i < cntItems; i++)
        {
            indexItem = indexItems[i];
            
            // The buffer is reused; toString has already copied the previous line into the list.
            header.setLength(0);
            header
                .append(indexItem)
            .append(CommandSent.DELIMETER)
                .append(pvalues[i].iValue);
            headers.add(header.toString());
        }

        // All lines go in one request call; an IOException from it propagates.
        cmdSentHook.request(headers);        
    }
    
    public synchronized void removeCallbackListener(CallbackListener l)
    {
        // Copy-on-write, so an iteration already in progress keeps the old Vector.
        if (callbackListeners != null && callbackListeners.contains(l)) { 
            Vector v = (Vector) callbackListeners.clone();
            v.removeElement(l);
            callbackListeners = v;
        }
    }
    
    public synchronized void addCallbackListener(CallbackListener l)
    {
        Vector v = callbackListeners == null
            ? new Vector(1)
            : callbackListeners;
        // Duplicates are ignored, so each listener is called at most once per event.
        if (!v.contains(l)) {
            v.addElement(l);
            callbackListeners = v;
        }
    }

    protected void fireDataChanged(CallbackEvent e)
    {
        if (callbackListeners != null) {
            // The field and the count are read once. Listeners run in registration order on the
            // caller's thread.
            Vector listeners = callbackListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++)
            {
                ((CallbackListener) listeners.elementAt(i)).dataChanged(e);
            }
        }
    }

    /**
     * Returns the internal array, not a copy. It may be longer than the entries in use, since
     * ensureCapacity only grows it.
     */
    public Item[] getCachedActiveItems() {
        return cachedActiveItems;
    }

    /**
     * Index-aligned with getCachedActiveItems; null until ensureCapacity first allocates it.
     */
    public Variant[] getCachedOldValues() {
        return cachedOldValues;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    
}
