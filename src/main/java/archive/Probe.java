/*
 * Declares an operation run against a server session that returns an untyped result or throws one
 * of three checked exceptions.
 */
package archive;

import arc.file.matching.FileSystemCompiler;
import arc.mf.client.ServerClient;

import java.io.IOException;

public interface Probe {
    Object probe(AbstractServerSession session)
            throws FileSystemCompiler.ExTerminated, ServerClient.ExNotConnected, IOException;
}
