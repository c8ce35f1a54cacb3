/*
 * Reads and writes individual bits of a byte array, most significant bit first. Position is a bit
 * cursor shared by read, write and seek, and each read or write leaves it after the last bit it
 * handled.
 */
package com.calrazo;

public class BitStream{
    private byte[] Source;
    public long Position;

    public long getLength() {
        // The length is in bits, so a 4-byte source gives 32.
        return Source.length * 8;
    }

    public BitStream(int capacity){
        Source = new byte[capacity];
    }

    public BitStream(byte[] source){
        Source = source;
    }

    /**
     * Here offset is in bits and skips that many bits past Position in the source. The bits are
     * always copied into buffer starting at its first bit.
     */
    public int read(byte[] buffer, int offset, int count){

        long tempPos = Position;
        tempPos += offset;
        int readPosCount=0;
        int readPosMod=0;

        long posCount = tempPos >> 3;
        // This is the bit index within the byte, tempPos mod 8. For example, position 13 gives
        // byte 1, bit 5, counted from the top bit.
        int posMod = (int)(tempPos - ((tempPos>>3)<<3));
        while(tempPos < Position + offset + count && tempPos < getLength()){
            if((Source[(int)posCount] & (byte)(1<<(7-posMod))) != 0){
                buffer[readPosCount] |= (byte)(1<<(7-readPosMod));
            }else{
                // Clearing the bit as well as setting it overwrites whatever buffer held, so
                // buffer need not be zeroed first.
                buffer[readPosCount] &= (byte)(255-(1<<(7-readPosMod)));
            }

            tempPos++;
            if(posMod == 7){
                posMod = 0;
                posCount ++;
            }else{
                posMod ++;
            }

            if(readPosMod == 7){
                readPosMod = 0;
                readPosCount ++;
            }else{
                readPosMod ++;
            }
        }
        // This counts only the bits actually copied, so a result below count means the source
        // ended. Position also advances past the skipped offset.
        int bits = (int)(tempPos - Position - offset);
        Position = tempPos;
        return bits;
    }

    /**
     * With origin -1 Position is set to offset, with 0 it moves by offset, and with 1 it counts
     * back from the end. Any other origin leaves Position unchanged.
     */
    public long seek(long offset, int origin){
        switch (origin) {
            case -1:
                Position = offset;
                break;
            case 0:
                Position += offset;
                break;
            case 1:
                Position = getLength() + offset;
                break;
        }
        return (int)Position;
    }

    public void write(byte[] buffer, int offset, int count){
        long tempPos = Position;
        // Unlike read, offset here is a bit offset into buffer, not into the stream. Offset 10
        // starts at buffer byte 1, bit 2.
        int readPosCount = offset >> 3;
        int readPosMod = offset - ((offset>>3)<<3);

        long posCount = tempPos >> 3;
        int posMod = (int)(tempPos - ((tempPos>>3)<<3));
        // Bits that would land past the end of Source are dropped silently.
        while(tempPos < Position + count && tempPos < getLength()){
            if((buffer[readPosCount] & (byte)(1<<(7-readPosMod))) != 0){
                Source[(int)posCount] |= (byte)(1<<(7-posMod));
            }else{
                Source[(int)posCount] &= (byte)(255-(1<<(7-posMod)));
            }
            tempPos++;
            if(posMod == 7){
                posMod = 0;
                posCount++;
            }else{
                posMod++;
            }
            if(readPosMod == 7){
                readPosMod = 0;
                readPosCount++;
            }else{
                readPosMod++;
            }
        }
        Position = tempPos;
    }
}
