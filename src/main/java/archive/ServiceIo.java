package archive;

import java.io.IOException;
import java.util.Vector;

/**
 * Holds the inputs and outputs of a service call.
 */
public final class ServiceIo {
    /**
     * Both stay null until the first add; closeAll skips them if null.
     */
    public Vector inputs = null;
    public SourceChain outputs = null;

    /**
     * Append an input DataSource to this object.
     * The DataSource is added to the end of the list of inputs.
     * @param ds The DataSource to add to the back of the list of inputs.
     */
    public final void addInput(DataSource ds){
        if(inputs==null){
            inputs = new Vector(1);
        }
        inputs.add(ds);
    }

    /**
     * Append a sink to this object. 
     * The Sink is added to the back of the list of outputs.
     * @param rs The sink to write output to. 
     */
    public final void addOutput(ReadableSource rs){
        if(outputs==null){
            outputs = new SourceChain();
        }
        // Sinks keep the order they were added in.
        outputs.sources.add(rs);
    }

    /**
     * Close all inputs and outputs, allowing resources to be tidied up.
     * See {@link DataSource#close} and {@link SourceChain#close} for details.
     */
    public final void closeAll() throws IOException {
        // Close inputs, if any.
        if (inputs!=null){
            // Inputs are closed in the order added. An exception stops the remaining closes, and
            // the outputs are then not closed.
            for(int i = 0; i < inputs.size(); i++) {
                DataSource ds = (DataSource) inputs.get(i);
                ds.close();
            }
        }
        if (outputs!=null){
            outputs.close();
        }
    }
}
