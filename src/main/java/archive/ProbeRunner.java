/*
 * Declares a runner that takes a Probe and returns an untyped result, with the same checked
 * exceptions as Probe.
 */
package archive;

import arc.file.matching.FileSystemCompiler;
import arc.mf.client.ServerClient;

import java.io.IOException;

public interface ProbeRunner {
    Object runProbe(Probe probe)
            throws FileSystemCompiler.ExTerminated, ServerClient.ExNotConnected, IOException;
}
