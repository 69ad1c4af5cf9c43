package com.solrinix.opc;

import java.io.IOException;

/**
 * Thrown when OpcCtrl refuses a request, or a request can't be sent yet.
 */
public class OpcException extends IOException
{
    public OpcException(String message)
    {
        super(message);
    }
}
