package unnamed;

import java.io.ByteArrayOutputStream;

/** The bytes of one stored record; getBuffer() is the internal array, valid up to size(). */
class RecordBuffer extends ByteArrayOutputStream {
   RecordBuffer(int size) {
      super(size);
   }

   byte[] getBuffer() {
      return this.buf;
   }
}
