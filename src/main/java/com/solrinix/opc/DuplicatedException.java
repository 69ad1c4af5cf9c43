package com.solrinix.opc;

/**
 * When try to add an Item into {@link ItemGroup},
 * sometimes an Item with the same ID can be found in the Group then throw
 * the exception.
 */
public class DuplicatedException extends Exception
{
    /**
     * No-argument form leaves the detail message null.
     */
    public DuplicatedException()
    {
    }

    public DuplicatedException(String message)
    {
        super(message);
    }
}
