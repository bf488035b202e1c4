package archive;

import arc.mf.client.ServerClient;
import arc.xml.XmlDocMaker;
import arc.xml.xpath.ExSyntaxError;

/**
 * Resolver that uploads each consumed asset through the queue, creating it unless the parameters
 * name an existing asset.
 */
final class RequestConsumer implements ConstructResolver
{
    private final ServiceRequestQueue queue;
    private final AbstractServerSession session;
    private final AssetParams params;

    RequestConsumer(ServiceRequestQueue queue, AbstractServerSession session, AssetParams params)
    {
        this.queue = queue;
        this.session = session;
        this.params = params;
    }

    public final OutputSink resolve(ProfileConstruct construct, String assetPath, ReferenceInfo info)
        throws ServerClient.ExNotConnected, XmlDocMaker.ExNoRootNode, ExSyntaxError
    {
        return new AssetOutputStream(this.queue, this.session, !this.params.exists(), assetPath, this.params, info);
    }
}
