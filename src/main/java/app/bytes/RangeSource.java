/*
 * Contract for cutting a byte array into partSize-byte parts and returning part number index.
 */
package app.bytes;

public interface RangeSource {

    byte[] slice(byte[] source, int index, int partSize);
}
