/*
 * Sends CRLF-terminated header lines over one socket, then reads the reply line by line. The
 * buffered output stream is created on the first write, and flushHeaders appends the blank line
 * that ends the header block, at most once. The first readHeader call finishes the headers, opens
 * the reader and shuts down the output side, so every write must come before it. close sends any
 * unfinished header block, closes both streams and the socket, and ignores I/O errors.
 */
package com.solrinix.opc;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpConnection
{

    private Socket          socket;
    private OutputStream    outputStream;
    private BufferedReader  reader;
    /**
     * Carriage return and line feed, appended after each header and once more to end the block.
     */
    private static final byte[] HEADER_TERMINAL = { 13, 10 };
    private boolean headerFlushed = false;

    TcpConnection(InetAddress host, int port)throws IOException, UnknownHostException
    {
        socket = new Socket(host, port);
    }

    void writeHeader(String header) throws IOException
    {
        // Encoded with the platform default charset.
        byte hdr[] = header.getBytes();
        writeHeader(hdr, 0, hdr.length);
    }

    
    void writeHeader(byte header[])throws IOException
    {
        writeHeader(header, 0, header.length);
    }

    
    void writeHeader(byte header[], int begin, int length)throws IOException
    {
        if(outputStream == null)
            outputStream = new BufferedOutputStream(socket.getOutputStream(), 512);
        outputStream.write(header, begin, length);
        // For example, "Host: x" goes out as 7 bytes plus 2, so 9 bytes.
        outputStream.write(HEADER_TERMINAL);
    }

    
    void flushHeaders() throws IOException
    {
        // Does nothing if nothing was written, or if the terminator was already sent.
        if(outputStream != null && !headerFlushed)
        {
            outputStream.write(HEADER_TERMINAL);
            outputStream.flush();
            headerFlushed = true;
        }
    }

    
    String readHeader()
        throws IOException
    {
        if(reader == null)
        {
            if(!headerFlushed)
                flushHeaders();
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()), 512);
            // Half-closes the socket so the peer sees the end of the request; any later
            // writeHeader call fails.
            socket.shutdownOutput();
        }
        // Returns null once the peer closes its side.
        return reader.readLine();
    }

    void close()
    {
        try
        {
            if(outputStream != null)
            {
                if(!headerFlushed)
                    flushHeaders();
                outputStream.close();
                outputStream = null;
            }
            if(reader != null)
            {
                reader.close();
                reader = null;
            }
        }
        catch(IOException ex) { }
        // Runs even if closing a stream failed, so the socket is released.
        try
        {
            socket.close();
        }
        catch(IOException ex) { }
    }
}
