/*
 * Prepares an inflater for the Deflate64 variant: a 64 KB output window plus length and distance
 * tables that extend plain deflate's. The constructor resets the byte counters, bit input, window
 * and block state and fills the four tables, so a new instance starts with no input or output
 * counted. Decoding itself is inherited; only the table contents and the window size are set here.
 */
package ZenleDor;

public class Deflate64Inflater extends DeflateInflater {
  public Deflate64Inflater() {
    // The tables are filled first, before any other state is reset. The 65536-byte window matches
    // the farthest distance the table can express: 49153 plus the 14-bit maximum of 16383 gives
    // 65536.
    initTables();
    this.totalIn = 0;
    this.totalOut = 0;
    this.bitInput = new BitInput();
    this.outputWindow = new OutputWindow(65536);
    this.blockState = 0;
  }
  
  // Deflate64 length and distance tables
  @Override
  protected void initTables() {
    // A length code's match length is its base plus the value of its extra bits. For example, base
    // 11 with 1 extra bit covers 11 and 12, so the next base is 13. The length tables hold 29
    // entries and the distance tables 32, and each base table must stay in step with its
    // extra-bits table.
    int i = 0;
    this.lengthBase[i++] = 3;
    this.lengthBase[i++] = 4;
    this.lengthBase[i++] = 5;
    this.lengthBase[i++] = 6;
    this.lengthBase[i++] = 7;
    this.lengthBase[i++] = 8;
    this.lengthBase[i++] = 9;
    this.lengthBase[i++] = 10;
    this.lengthBase[i++] = 11;
    this.lengthBase[i++] = 13;
    this.lengthBase[i++] = 15;
    this.lengthBase[i++] = 17;
    this.lengthBase[i++] = 19;
    this.lengthBase[i++] = 23;
    this.lengthBase[i++] = 27;
    this.lengthBase[i++] = 31;
    this.lengthBase[i++] = 35;
    this.lengthBase[i++] = 43;
    this.lengthBase[i++] = 51;
    this.lengthBase[i++] = 59;
    this.lengthBase[i++] = 67;
    this.lengthBase[i++] = 83;
    this.lengthBase[i++] = 99;
    this.lengthBase[i++] = 115;
    this.lengthBase[i++] = 131;
    this.lengthBase[i++] = 163;
    this.lengthBase[i++] = 195;
    this.lengthBase[i++] = 227;
    // The last length entry has base 3 with 16 extra bits, so it covers lengths 3 to 65538, far
    // past the 227 to 258 range of the entry before it.
    this.lengthBase[i++] = 3;
    // The index is reset so that each table is filled from position 0.
    i = 0;
    this.lengthExtraBits[i++] = 0;
    this.lengthExtraBits[i++] = 0;
    this.lengthExtraBits[i++] = 0;
    this.lengthExtraBits[i++] = 0;
    this.lengthExtraBits[i++] = 0;
    this.lengthExtraBits[i++] = 0;
    this.lengthExtraBits[i++] = 0;
    this.lengthExtraBits[i++] = 0;
    this.lengthExtraBits[i++] = 1;
    this.lengthExtraBits[i++] = 1;
    this.lengthExtraBits[i++] = 1;
    this.lengthExtraBits[i++] = 1;
    this.lengthExtraBits[i++] = 2;
    this.lengthExtraBits[i++] = 2;
    this.lengthExtraBits[i++] = 2;
    this.lengthExtraBits[i++] = 2;
    this.lengthExtraBits[i++] = 3;
    this.lengthExtraBits[i++] = 3;
    this.lengthExtraBits[i++] = 3;
    this.lengthExtraBits[i++] = 3;
    this.lengthExtraBits[i++] = 4;
    this.lengthExtraBits[i++] = 4;
    this.lengthExtraBits[i++] = 4;
    this.lengthExtraBits[i++] = 4;
    this.lengthExtraBits[i++] = 5;
    this.lengthExtraBits[i++] = 5;
    this.lengthExtraBits[i++] = 5;
    this.lengthExtraBits[i++] = 5;
    this.lengthExtraBits[i++] = 16;
    i = 0;
    // Distances follow the same rule: base 5 with 1 extra bit covers 5 and 6, and base 7 then
    // continues the range.
    this.distanceBase[i++] = 1;
    this.distanceBase[i++] = 2;
    this.distanceBase[i++] = 3;
    this.distanceBase[i++] = 4;
    this.distanceBase[i++] = 5;
    this.distanceBase[i++] = 7;
    this.distanceBase[i++] = 9;
    this.distanceBase[i++] = 13;
    this.distanceBase[i++] = 17;
    this.distanceBase[i++] = 25;
    this.distanceBase[i++] = 33;
    this.distanceBase[i++] = 49;
    this.distanceBase[i++] = 65;
    this.distanceBase[i++] = 97;
    this.distanceBase[i++] = 129;
    this.distanceBase[i++] = 193;
    this.distanceBase[i++] = 257;
    this.distanceBase[i++] = 385;
    this.distanceBase[i++] = 513;
    this.distanceBase[i++] = 769;
    this.distanceBase[i++] = 1025;
    this.distanceBase[i++] = 1537;
    this.distanceBase[i++] = 2049;
    this.distanceBase[i++] = 3073;
    this.distanceBase[i++] = 4097;
    this.distanceBase[i++] = 6145;
    this.distanceBase[i++] = 8193;
    this.distanceBase[i++] = 12289;
    this.distanceBase[i++] = 16385;
    this.distanceBase[i++] = 24577;
    // The last two entries carry 14 extra bits each and together reach from 32769 to 65536. That
    // is beyond a 32 KB window, which is why the window is 64 KB.
    this.distanceBase[i++] = 32769;
    this.distanceBase[i++] = 49153;
    i = 0;
    this.distanceExtraBits[i++] = 0;
    this.distanceExtraBits[i++] = 0;
    this.distanceExtraBits[i++] = 0;
    this.distanceExtraBits[i++] = 0;
    this.distanceExtraBits[i++] = 1;
    this.distanceExtraBits[i++] = 1;
    this.distanceExtraBits[i++] = 2;
    this.distanceExtraBits[i++] = 2;
    this.distanceExtraBits[i++] = 3;
    this.distanceExtraBits[i++] = 3;
    this.distanceExtraBits[i++] = 4;
    this.distanceExtraBits[i++] = 4;
    this.distanceExtraBits[i++] = 5;
    this.distanceExtraBits[i++] = 5;
    this.distanceExtraBits[i++] = 6;
    this.distanceExtraBits[i++] = 6;
    this.distanceExtraBits[i++] = 7;
    this.distanceExtraBits[i++] = 7;
    this.distanceExtraBits[i++] = 8;
    this.distanceExtraBits[i++] = 8;
    this.distanceExtraBits[i++] = 9;
    this.distanceExtraBits[i++] = 9;
    this.distanceExtraBits[i++] = 10;
    this.distanceExtraBits[i++] = 10;
    this.distanceExtraBits[i++] = 11;
    this.distanceExtraBits[i++] = 11;
    this.distanceExtraBits[i++] = 12;
    this.distanceExtraBits[i++] = 12;
    this.distanceExtraBits[i++] = 13;
    this.distanceExtraBits[i++] = 13;
    this.distanceExtraBits[i++] = 14;
    this.distanceExtraBits[i++] = 14;
  }
}
