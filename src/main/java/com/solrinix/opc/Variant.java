/*
 * Holds an integer value tagged with a short type code fixed at construction; toString prints the
 * integer for the five listed codes and an empty string for any other code.
 */
package com.solrinix.opc;

import java.io.Serializable;

public class Variant implements Serializable {
    public static final short VT_I2  = 2;
    public static final short VT_I4  = 3;
    public static final short VT_I1  = 16;
    public static final short VT_UI1 = 17;
    public static final short VT_UI2 = 18;


    final short vt;
    /**
     * Set directly by callers and not checked against the range that vt implies.
     */
    public int iValue;


    public Variant()
    {
        // With no type given, VT_I1 is used.
        this(Variant.VT_I1);
    }

    public Variant(short valueType)
    {
        vt = valueType;
    }

    public short getValueType()
    {
        return vt;
    }

    public String toString()
    {
        String s;
        switch(vt)
        {
            // Any unlisted code, for example 5, prints as an empty string.
            default:
                s = "";
                break;

            case VT_I1:
            case VT_I2:
            case VT_I4:
            case VT_UI1:
            case VT_UI2:
               s = "" + iValue;
                break;
        }
        return s;
    }

}
