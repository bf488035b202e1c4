package archive;

import arc.mf.client.ServerClient;
import arc.xml.XmlDocMaker;
import arc.xml.xpath.ExSyntaxError;

/**
 * Gives the sink that the files a construct consumed are written to; null writes nothing.
 */
public interface ConstructResolver
{
    OutputSink resolve(ProfileConstruct construct, String assetPath, ReferenceInfo info)
        throws ServerClient.ExNotConnected, XmlDocMaker.ExNoRootNode, ExSyntaxError;
}
