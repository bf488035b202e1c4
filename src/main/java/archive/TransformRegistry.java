/*
 * Lazily builds one table from transform type id to factory, then hands out the inverse (reading)
 * transform for an id.
 */
package archive;

import java.util.HashMap;
import java.util.Map;

public final class TransformRegistry {
  /**
   * Map from transform type id to the factory for that type.
   */
  private static Map<Integer, TransformFactory> factories = null;

  private static synchronized void init(int compressionLevel) {
    if (factories != null) {
      return;
    }
    // The map is set before registering, so the init call inside register returns at once instead
    // of recursing; the deflate factory gets level 6.
    factories = new HashMap<Integer, TransformFactory>();

    register(PassThroughTransform.factory);
    register(new DeflateTransformFactory(compressionLevel));
  }

  private static void register(TransformFactory factory) {
    init(6);
    factories.put(factory.typeId(), factory);
  }

  public static Transform create(int typeId, ChunkListener next) {
    init(6);
    TransformFactory factory = factories.get(typeId);
    if (factory == null) {
      // Ids other than 1 (pass-through) and 2 (deflate) have no factory and fail here.
      throw new AssertionError("Transform type not found: " + typeId);
    }
    return factory.createInverse(next);
  }
}
