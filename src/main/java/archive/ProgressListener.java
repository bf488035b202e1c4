package archive;

import arc.file.matching.FileSystemCompiler;

/**
 * Used to listen on the progress of a long processing task.
 */
public interface ProgressListener
{
  /** Triggered when processing starts */
  void onStart();
  
  /** Reports an update of the given type */
  void onUpdate(int updateType, long value);
  
  /** Triggered as work is done */
  void onProgress(int phase, long value);
  
  /** Triggered on completion of work, with the total size.
   * 
   * @param total
   * @throws FileSystemCompiler.ExTerminated if processing was terminated.
   */
  void onComplete(long total) throws FileSystemCompiler.ExTerminated;
  
  /** Triggered when processing cannot be completed */
  void onCancel();
}
