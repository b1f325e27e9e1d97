/*
 * Keeps a FIFO queue of bytes in a ring of 1024-byte blocks. The read position and the write
 * position are each a block index plus an offset, and both wrap back to block 0. A block is
 * attached only when writing reaches it. Once fully read, it goes back to a pool shared by every
 * instance.
 */
package com.zaldatix;

public class ByteRingBuffer 
{
  byte[][] blocks;
  short readBlock;
  short readOffset;		// next block to read and offset

  short writeBlock;
  short writeOffset;		// next block to write to and offset

  static final short BLOCKSIZE = 1024;
  static final short MAX_POOL_SIZE = 100;
  static byte[][] blockPool = new byte[MAX_POOL_SIZE][];
  static int pooledCount = 0;

 public ByteRingBuffer(int nBlocks)
 {
   blocks = new byte[nBlocks][];
   readBlock = writeBlock = 0;
   readOffset = writeOffset = 0;
 }

  public int available()
  {
    // A negative distance wraps by the ring size. With 4 blocks, read at 3:1000 and write at 0:24
    // give -3072 - 976 = -4048, plus 4096 = 48 bytes.
    int avail = (writeBlock - readBlock)*BLOCKSIZE;
    avail += writeOffset - readOffset;
    if (avail < 0) avail += blocks.length * BLOCKSIZE;
    return avail;
  }

  public int remaining()
  {
    // One byte always stays free so a full ring is never mistaken for an empty one; 2 blocks hold
    // at most 2047 bytes.
    return blocks.length*BLOCKSIZE - available() - 1;
  }

  public int read(byte[] destBuf, int destOffset, int length)
  {
    int availBytes = available();
    if (availBytes == 0) return 0;

    if (length > availBytes) length = availBytes;
    int totalCopied = length;

    while (length > 0)
    {
      int chunkSize = BLOCKSIZE - readOffset; 
      if (chunkSize > length) chunkSize = length;

      System.arraycopy(blocks[readBlock], readOffset, destBuf, destOffset,
		       chunkSize);
      destOffset += chunkSize; 
      length -= chunkSize;
      readOffset += chunkSize;

      if (readOffset == BLOCKSIZE)
	{
	  if (writeBlock != readBlock)
	    {
	      recycleBlock(blocks[readBlock]);
	      blocks[readBlock] = null;
	    }
	  
	  readOffset = 0;
	  readBlock++;
	  if (readBlock == blocks.length) readBlock = 0;
	}
    }
    return totalCopied;
  }

  public boolean write(byte[] srcBuf, int srcOffset, int length)
  {
    // All or nothing: a write that does not fit returns false and changes nothing.
    if (remaining() < length) return false;
    while (length>0)
    {
      int chunkSize = BLOCKSIZE - writeOffset;
      if (chunkSize > length) chunkSize = length;

      // A fresh block is attached at each block start, except when the reader is still inside this
      // same block.
      if (writeOffset == 0 && 
	  (writeBlock != readBlock || readOffset == 0))
	blocks[writeBlock] = obtainBlock();

      System.arraycopy(srcBuf, srcOffset, 
		       blocks[writeBlock], writeOffset, chunkSize);
      srcOffset += chunkSize; 
      length -= chunkSize;
      writeOffset += chunkSize;
      if (writeOffset == BLOCKSIZE)
	{
	  writeOffset = 0;
	  writeBlock++;
	  if (writeBlock == blocks.length) writeBlock = 0;
	}
    }
    return true;
  }

  synchronized static byte[] obtainBlock()
  {
    if (pooledCount == 0) return new byte[BLOCKSIZE];

    return blockPool[--pooledCount];
  }

  synchronized static void recycleBlock(byte[] buf)
  {
    if (pooledCount == MAX_POOL_SIZE) return;

    blockPool[pooledCount++] = buf;
  }
}
