/*
 * Holds one parsed token's fields, which package code reads and sets directly.
 */
package ZenleDor;

class ParsedToken {
  TokenType type;
  
  int offset;
  
  String name;
  
  int size;
  
  String value;
  
  String label;
  
  TokenSource source;
}
