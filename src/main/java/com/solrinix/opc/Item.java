package com.solrinix.opc;

public class Item
{
    /**
     * Quality codes; the top two bits give the class, as the inline comments group them: 0x00 bad,
     * 0x40 uncertain, 0xC0 good.
     */
    public static final short OPC_QUALITY_BAD                   = 0x00;     /* bad, non specific */
    public static final short OPC_QUALITY_UNCERTAIN             = 0x40;     /* uncertain, non specific */
    public static final short OPC_QUALITY_GOOD                  = 0xC0;      /* good, non specific */
    public static final short OPC_QUALITY_CONFIG_ERROR          = 0x04;     /* bad, configuration error */
    public static final short OPC_QUALITY_NOT_CONNECTED         = 0x08;     /* bad, item is not connected */
    public static final short OPC_QUALITY_DEVICE_FAILURE        = 0x0C;     /* bad, device failure */
    public static final short OPC_QUALITY_SENSOR_FAILURE        = 0x10;     /* bad, sensor failure */
    public static final short OPC_QUALITY_LAST_KNOWN            = 0x14;     /* bad, last known value */
    public static final short OPC_QUALITY_COMM_FAILURE          = 0x18;     /* bad, comm failure */
    public static final short OPC_QUALITY_OUT_OF_SERVICE        = 0x1C;     /* bad, out of service */
    public static final short OPC_QUALITY_WAITING_FOR_INITIAL_DATA      = 0x20;     /* bad, waiting for initial data */
    public static final short OPC_QUALITY_LAST_USABLE           = 0x44;     /* uncertain, last usable data value */
    public static final short OPC_QUALITY_SENSOR_CAL            = 0x50;     /* uncertain, sensor is not calibrated */
    public static final short OPC_QUALITY_EGU_EXCEEDED          = 0x54;     /* uncertain, out of range */
    public static final short OPC_QUALITY_SUB_NORMAL            = 0x58;     /* uncertain, multiple data sources */
    public static final short OPC_QUALITY_LOCAL_OVERRIDE        = 0xD8;     /* good, overriden */

    /**
     * Item ID, it can't be null
     */
    String ID;

    /**
     * Whether the Item to be watched in the Group
     */
    boolean active = true;

    /**
     * The last quality state of the Item, default is good
     */
    short quality = OPC_QUALITY_GOOD;

    /** Value of the Item */
    Variant value;
   
    /**
     * The alias of the item.
     */
    private String alias;
    
    private Object owner;

    /**
     * Starts with a Variant so that value is not null before any setValue call.
     */
    protected Item()
    {
        this.value = new Variant();
    }
    
    /**
     * Constructor method for Item, the ID must be unique
     * in a Group.
     * @param id Unique ID
     */
    public Item(String id)
    {
        this();
        this.ID = id;
    }
    
    /**
     * Constructor a Item with a value
     * @param id
     * @param value
     */
    public Item(String id, Variant value)
    {
        // Goes through setValue, so a null value throws NullPointerException here.
        setValue(value);
        this.ID = id;
    }
    
    /**
     * Query method for Item ID
     * @return Item ID
     */
    public String getID()
    {
        return ID;
    }
    
    /**
     * Modify method for Item ID
     * @param ID New item ID
     */
    public void setID(String ID)
    {
        this.ID = ID;
    }
    
    /**
     * Set the Item whether to be update to activate or not.
     * @param active Active state 
     */
    public void setActive(boolean active)
    {
        this.active = active;
    }
    
    /**
     * Query the Item if it will be updated or not
     * @return Active state
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Rejecting null lets getIntValue, setIntValue and setValue(byte[], int) use value without
     * checks.
     */
    public void setValue(final Variant value)
    {
        if (value == null)
        {
            throw new NullPointerException("value is null");
        }

        this.value = value;
    }

    /** 
     * Get the data value of the item. The data value is returned in a 
     * Variant object. This object is of type Variant, and therefore, it can take any form: short, 
     * int, float, double, etc ... . The type is returned by the <b> getValueType </b> method.
     * @return the value of the item
     */
    public Variant getValue()
    {
        return value;
    }
    
    /**
     * Get the integer data value of the item whose data type is short or
     * integer.
     * @return the integer value of the item.
     */
    public int getIntValue()
    {
        return value.iValue;
    }
    
    /**
     * Set the integer data value of the item whose data type is short or
     * integer.
     * @param intVal the integer value of the item to set.
     */
    public void setIntValue(int intVal)
    {
        // Mutates the current Variant in place, so every holder of the object returned by getValue
        // sees the change.
        value.iValue = intVal;
    }
    /**
     * @param data
     * @param offset
     * @return 返回之前的值
     */
    public Variant setValue(byte[] data, int offset)
    {
        // The old Variant is left untouched and a new one of the same type is filled, so the
        // returned object still holds the previous reading for comparison. Reads big-endian, and
        // data must hold enough bytes from offset for the type, or ArrayIndexOutOfBoundsException.
        Variant old = value;
        value = new Variant(old.vt);
        switch (old.vt)
        {
            // One byte, sign-extended: 0xFF gives -1.
            case Variant.VT_I1:
                value.iValue = data[offset];
                break;
            // One byte, unsigned: 0xFF gives 255.
            case Variant.VT_UI1:
                value.iValue = data[offset] & 0xFF;
                break;
            // Two bytes, signed: 0xFF 0x38 gives -200.
            case Variant.VT_I2:
                value.iValue = (data[offset] << 8) | (data[offset+1] & 0xFF);
                break;
            // Two bytes, masked to unsigned: 0xFF 0x38 gives 65336.
            case Variant.VT_UI2:
                value.iValue = 0xFFFF & ((data[offset] << 8) | (data[offset+1] & 0xFF));
                break;
            case Variant.VT_I4:
                // Four bytes. The masks stop sign extension of a lower byte from overwriting the
                // higher ones: 0x00 0x00 0x01 0x2C gives 300.
                value.iValue = (data[offset] << 24)
                    | (0xFF0000 & (data[offset+1] << 16))
                    | (0xFF00 & (data[offset+2] << 8))
                    | (0xFF & data[offset+3]);
                break;
  
            default:
                // Other types only log. The new Variant keeps whatever new Variant(vt) gave it,
                // and no exception is thrown.
                System.err.println("Caution: illegal valueType " + value.vt
                    + " for item " + ID);
                break;
        }
        return old;
    }
    
    /**
     * Query the current state of quality attached to the item value.
     * @return Quality state of the item value
     */
    public short getQuality()
    {
        return quality;
    }
    
    /**
     * Only the ID; equals relies on this.
     */
    public String toString()
    {
        return ID;
    }
    
    public boolean equals(Object o)
    {
        return o instanceof Item && toString().equals(o.toString());
    }
    
    /**
     * 
     * @param qnr The quality number
     * @return The string representation of a quality number
     */
    public static String getQualityText(short qnr)
    {
        String qstr;
        
        // Exact codes only, with no bit masking. Values without a case, including CONFIG_ERROR and
        // WAITING_FOR_INITIAL_DATA, fall to "unknown error".
        switch (qnr) {
        case OPC_QUALITY_BAD:
            qstr = "bad";
            break;
        case OPC_QUALITY_NOT_CONNECTED:
            qstr = "not_connected";
            break;
        case OPC_QUALITY_DEVICE_FAILURE:
            qstr = "device_failure";
            break;
        case OPC_QUALITY_SENSOR_FAILURE:
            qstr = "sensor_failure";
            break;
        case OPC_QUALITY_LAST_KNOWN:
            qstr = "last_known";
            break;
        case OPC_QUALITY_COMM_FAILURE:
            qstr = "comm_failure";
            break;
        case OPC_QUALITY_OUT_OF_SERVICE:
            qstr = "out_of_service";
            break;
        case OPC_QUALITY_UNCERTAIN:
            qstr = "uncertain";
            break;
        case OPC_QUALITY_LAST_USABLE:
            qstr = "last_usable";
            break;
        case OPC_QUALITY_SENSOR_CAL:
            qstr = "sensor_cal";
            break;
        case OPC_QUALITY_EGU_EXCEEDED:
            qstr = "egu_exceeded";
            break;
        case OPC_QUALITY_SUB_NORMAL:
            qstr = "sub_normal";
            break;
        case OPC_QUALITY_GOOD:
            qstr = "good";
            break;
        case OPC_QUALITY_LOCAL_OVERRIDE:
            qstr = "local_override";
            break;
        default:
            qstr = "unknown error";
        break;
        }
        
        return qstr;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Object getOwner() {
        return owner;
    }

    /**
     * Not carried over by ItemGroup.copyItemsTo.
     */
    public void setOwner(Object owner) {
        this.owner = owner;
    }
}
