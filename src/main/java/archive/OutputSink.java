/*
 * Output target: a stream to write to, along with finish and submit steps.
 */
package archive;

import java.io.OutputStream;

public interface OutputSink {
    OutputStream getStream();
    
    void finish();
    
    void submit();
}
