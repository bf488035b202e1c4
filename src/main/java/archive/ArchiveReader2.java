package archive;

import arc.xml.XmlDoc;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This class is used for reading entries from an archive.
 * The input source must be connected to an archive of the
 * supported version (2) in order to work properly.
 *
 */
public final class ArchiveReader2 extends Archive {

  private CompressedInputStream dataReader;
  public int compressionLevel;
  public int version;
  public String creationDate;
  public String metadataXml;

  private ArchiveInput source;
  private boolean seekable;

  private long entryIndex;
  private Item currentEntry;
  private long ratOffset;
  /** ratBaseIndex is the index of the first entry in the loaded ratOffsets array. */
  private long ratBaseIndex;
  private long[] ratOffsets;

  /**
   * Open an arc version 2 archive for reading on the given input source.
   * @param source
   */
  public ArchiveReader2(ArchiveInput source) {
    // Public opens always expect a header; legacy is false.
    this(source, false);
  }

  /** 
   * Open an arc version 2 archive for reading on the given input source.
   *
   * @param source
   * @param legacy - set to true if the archive has no header (magic number
   *   and version), in which case version 2 is assumed.
   */
  private ArchiveReader2(ArchiveInput source, boolean legacy) {
    this.source = source;
    ratBaseIndex = -1L;
    ratOffsets = null;
    if (source.isSeekable()) {
      seekable = true;
    }
    open(this.source, legacy);
  }

  public ArchiveReader2(ArchiveInput source, int mode) throws IOException {
    this(source, mode, false);
  }

  public ArchiveReader2(ArchiveInput source, int mode, boolean legacy) throws IOException {
    if (mode == 2) {
      // Mode 2 needs a seekable source; buffer sources that cannot seek.
      if (source.isSeekable()) {
        this.source = source;
      } else {
        this.source = new BufferedSource(null, source);
      }
      seekable = true;      
    } else {
      this.source = source;
      seekable = source.isSeekable();
    }
    ratBaseIndex = -1L;
    ratOffsets = null;
    open(this.source, legacy);
  }

  /**
   * If the metadata XML has been loaded then this will return
   * the metadata xml as an XmlElement object.
   * @return The metadata XML root element if it was available. Null otherwise.
   */
  public final XmlElement parseMetadata() throws XmlDoc.ExParseError, ParserConfigurationException, SAXException {
    if (metadataXml == null) {
      return null;
    }
    XmlDoc doc = new XmlDoc();
    doc.parse(new StringReader(metadataXml));
    return doc.root();
  }

  /**
   * Check whether this archive has a RAT offset. If it does
   * then the file is seekable when reading.
   * @return true if the archive has a RAT offset.
   */
  public final boolean hasRatOffset() {
    // A stored offset of -1 means the archive has no RAT.
    return ratOffset != -1L;
  }

  /**
   * Go back to the start of the archive.
   */
  @Override
  public final boolean rewind() {
    // Non-seekable sources cannot go back, so false tells the caller nothing moved.
    if (!seekable) {
      return false;
    }
    source.seek(0);
    // Reopening re-reads the header and resets entryIndex and currentEntry.
    open(source, false);
    return true;
  }

  @Override
  public final long getEntryCount() {
    return entryIndex;
  }

  /**
   * Read the next entry from the archive. This will skip to the
   * next entry's header and prepare for reading the data. If
   * there are no more entry headers then null will be returned.
   */
  @Override
  public final ArchiveEntryInfo nextEntry(boolean retainTransforms) {
    try {
      long crc = 0;
      if (currentEntry != null) {
        // Complete the data stream.
        // The unread data of the previous entry is drained, so the stream reaches the record after
        // it and its CRC is complete.
        currentEntry.payload.finish();
        crc = dataReader.getCrc();
      }

      boolean findingEntry = true;
      while (findingEntry) {
        long recordMagic = dataReader.readLong();
        // A value of -1 marks the end of the entries.
        if (recordMagic == -1L) {
          return null;
        } else if (recordMagic == 280379743338241L) {
          // CRC record of the previous entry
          long storedCrc = dataReader.readLong();
          // With no previous entry, crc stays 0 and is compared as such.
          if (crc != storedCrc) {
            throw new Exception("Archive is corrupt at entry number " + entryIndex + ": invalid CRC value. Expected "
              + storedCrc + " found: " + crc);
          }
        } else if (recordMagic == 280379743338242L) {
          // RAT section
          skipRatEntry();
        } else if (recordMagic != 280379743338240L) {
          throw new Exception("Archive is corrupt at entry number " + entryIndex + ": invalid entry type: "
              + recordMagic);
        } else {
          // Entry header
          findingEntry = false;
        }
      }

      //--- Read the item data from the archive.
      ++entryIndex;
      String itemName = dataReader.readString();
      String mimeType = dataReader.readString();
      boolean directory = dataReader.readBoolean();
      long length = dataReader.readLong();

      // Length -1 is rejected, so every entry has a known size.
      if (length == -1) {
        throw new Exception("Archive contains an undefined length (-1) for entry: " + entryIndex 
                                       + " name=" + itemName);
      }
      dataReader.resetTo(length);
      EntryBytes bytes = new EntryBytes(dataReader, length);
      bytes.setMimeType(mimeType);

      currentEntry = new Item(itemName, directory, new EntryStream(bytes), length);
      return currentEntry;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private void skipRatEntry() {
    try {
      // The RAT layout is an int, the next-RAT offset, a count, that many offsets, then an end
      // marker. The fields are read only to move past them.
      dataReader.readInt();
      dataReader.readLong();
      int count = dataReader.readInt(); // num entries in this section
      for (int i = 0; i < count; ++i) {
        dataReader.readLong(); // entry offset
      }
      long end = dataReader.readLong();
      if (end != 280379743338243L) {
        throw new Exception("Archive is corrupt - missing end of RAT entry.");
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Seek to a given entry index in the archive.
   * @param ratIndex the index of the entry to seek to
   */
  @Override
  public final ArchiveEntryInfo seekEntry(long ratIndex) {
    try {
      if (hasRatOffset() && seekable) {
        // Reuse the loaded RAT when the index falls inside it.
        if (ratOffsets != null && ratBaseIndex != -1) {
          long offIndex = ratIndex - ratBaseIndex;
          if (offIndex > 0 && offIndex < ratOffsets.length) {
            long ratEntryOffset = ratOffsets[(int)offIndex];
            dataReader.seekInternal(ratEntryOffset);
            currentEntry = null;
            return nextEntry(false);
          }
        }
        // Otherwise walk the RAT chain from the start. Each RAT gives the offset of the next, and
        // -1 ends the chain.
        ratBaseIndex = 0;
        ratOffsets = null;
        long ratPos = ratOffset;
        while (ratPos != -1) {
          dataReader.seekInternal(ratPos);
          long ratMagic = dataReader.readLong();
          if (ratMagic != 280379743338242L) {
            throw new Exception("Archive is corrupt. Did not find RAT at: " + ratPos);
          }
          dataReader.readInt();
          ratPos = dataReader.readLong();
          int entryCount = dataReader.readInt();
          if (entryCount < 0) {
            throw new Exception("Archive is corrupt. Invalid RAT entry count at: " + ratPos);
          }
          if (ratIndex >= entryCount) {
            // Indexes are relative to each RAT. For example, with RATs of 1000 and 500 entries,
            // index 1200 becomes 200 in the second, with ratBaseIndex 1000.
            ratIndex -= entryCount;
            ratBaseIndex += entryCount;
          } else {
            // We must have found our RAT.
            long[] offsets = new long[Math.min(entryCount, 1024)];
            for (int i = 0; i < entryCount; ++i) {
              if (i == offsets.length) {
                offsets = Arrays.copyOf(offsets, (int) Math.min(entryCount, offsets.length * 2L));
              }
              offsets[i] = dataReader.readLong();
            }
            ratOffsets = offsets;
            break;
          }
        }
        if (ratOffsets == null) {
          // The chain ended before reaching the index, so there is no such entry.
          return null;
        }
        // ratIndex is now relative to the RAT found.
        long ratEntryOffset = ratOffsets[(int)ratIndex];
        dataReader.seekInternal(ratEntryOffset);
        currentEntry = null;
        return nextEntry(false);
      } else {
        // Without a RAT or seeking, the base class handles the seek.
        return super.seekEntry(ratIndex);
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
  * Open the given archive source for reading.
  * @param source The archive source to read
  * @param legacy true if the archive has no header
  */
  private void open(ArchiveInput source, boolean legacy) {
    try {
      // A new reader is built on each open, so rewind drops any stream state.
      dataReader = new CompressedInputStream(source);
      if (!legacy) {
        // The header order is magic, version, creation date, metadata XML, compression level and
        // RAT offset. Legacy archives start at the creation date.
        long magic = dataReader.readLong();
        if (magic != 132623518077183L) {
          throw new Exception("Not an Ovenbird archive. Invalid magic number");
        }
        version = dataReader.readInt();
        if (version != 2) {
          throw new Exception("Archive version not supported. Found version " + version 
            + " but this reader supports version " + 2);
        }
      } else {
        version = 2;
      }                                          
      creationDate = dataReader.readString();
      metadataXml = dataReader.readString();
      compressionLevel = dataReader.readInt();
      this.ratOffset = dataReader.readLong();
      // The header fields are read before this point. The inflater is set up only when the data is
      // compressed.
      if (compressionLevel > 0) {
        // Initialise the inflater for reading.
        dataReader.initInflater();
      }
      entryIndex = 0;
      currentEntry = null;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Rethrow the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased, so any throwable, checked or not, propagates unwrapped.
    throw (T) thrown;
  }
}
