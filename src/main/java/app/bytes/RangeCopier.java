/*
 * Copies one partSize-byte part of a source array; the last part may be shorter, and a part past
 * the end yields null.
 */
package app.bytes;

public final class RangeCopier implements RangeSource {

    @Override
    public byte[] slice(byte[] source, int index, int partSize) {
        int begin = index * partSize;
        int end = Math.min(begin + partSize, source.length);
        int byteCount = end - begin;
        // For a 10-byte source and partSize 4, index 2 gives bytes 8..9, while index 3 gives begin
        // 12, a negative count and so null.
        if (byteCount > 0) {
            byte[] bytes = new byte[byteCount];
            System.arraycopy(source, begin, bytes, 0, byteCount);
            return bytes;
        } else {
            return null;
        }
    }
}
