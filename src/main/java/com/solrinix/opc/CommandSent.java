/*
 * Sink for request lists whose fields ItemGroup.syncWrite separates with DELIMETER.
 */
package com.solrinix.opc;

import java.io.IOException;
import java.util.List;

public interface CommandSent
{
    char DELIMETER = '\t';

    void request(List reqs) throws IOException;
}
