/*
 * Wraps a firmware image for block-and-chunk transfer. The constructor copies the image once into
 * a buffer one byte longer, with the XOR of all image bytes as the final byte. The buffer is never
 * cut up in advance: the counts and chunk arrays are worked out on each call from the current
 * fileBlockSize and chunkSize. Changing the sizes therefore changes every later count and block
 * index.
 */
package com.meltavik.service.dialog;

/**
 * A SUOTA image with its XOR checksum byte appended, cut into blocks of fileBlockSize bytes and
 * each block into chunks of chunkSize bytes.
 */
public class OtaData {
    private final byte[] bytes;
    private final byte crc;
    private int type;
    private int fileBlockSize = 240;
    private int chunkSize = 20;

    public OtaData(byte[] bin) {
        // For an empty bin the checksum stays 0, so the buffer is the single byte 0.
        byte x = 0;
        for (byte b : bin) x ^= b;
        crc = x;
        bytes = new byte[bin.length + 1];
        System.arraycopy(bin, 0, bytes, 0, bin.length);
        bytes[bin.length] = crc;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte getCrc() {
        return crc;
    }

    public int getNumberOfBytes() {
        return bytes.length;
    }

    public int getFileBlockSize() {
        return fileBlockSize;
    }

    /**
     * Both sizes must be positive, since every count below divides by them.
     */
    public void setFileBlockSize(int fileBlockSize, int chunkSize) {
        this.fileBlockSize = fileBlockSize;
        this.chunkSize = chunkSize;
    }

    public int getNumberOfBlocks() {
        // Ceiling division, so a short tail still counts as a block. For example, 481 bytes in
        // 240-byte blocks gives 3 blocks: 240, 240 and 1.
        return (bytes.length + fileBlockSize - 1) / fileBlockSize;
    }

    public int getChunksPerBlockCount() {
        // This is the count for a full block only (240 / 20 = 12). The last block may need fewer
        // chunks.
        return (fileBlockSize + chunkSize - 1) / chunkSize;
    }

    public int getTotalChunkCount() {
        int total = 0;
        // Builds each block in turn and adds up its chunk count, so the shorter last block is
        // counted exactly.
        for (int i = 0; i < getNumberOfBlocks(); i++) total += getBlock(i).length;
        return total;
    }

    public byte[][] getBlock(int index) {
        int start = index * fileBlockSize;
        // The last block takes only what remains. For example, with 481 bytes, index 2 starts at
        // 480 and has size 1, which gives one 1-byte chunk.
        int size = Math.min(fileBlockSize, bytes.length - start);
        byte[][] chunks = new byte[(size + chunkSize - 1) / chunkSize][];
        for (int i = 0; i < chunks.length; i++) {
            int len = Math.min(chunkSize, size - i * chunkSize);
            chunks[i] = new byte[len];
            System.arraycopy(bytes, start + i * chunkSize, chunks[i], 0, len);
        }
        return chunks;
    }
}
