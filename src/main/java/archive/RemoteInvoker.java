/*
 * Runs a probe against the one session given at construction and returns whatever the probe
 * produces, letting its termination, not-connected and I/O exceptions pass through unchanged.
 */
package archive;

import arc.file.matching.FileSystemCompiler;
import arc.mf.client.ServerClient;

import java.io.IOException;

public final class RemoteInvoker implements ProbeRunner {
  private final AbstractServerSession session;

  public RemoteInvoker(AbstractServerSession session) {
    this.session = session;
  }

  public final Object runProbe(Probe probe)
    throws FileSystemCompiler.ExTerminated, ServerClient.ExNotConnected,
    IOException {
    return probe.probe(session);
  }
}
