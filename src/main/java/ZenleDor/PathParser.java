/*
 * Splits a dotted or bracketed path into parts and hands them out one at a time; isPathExpression
 * is a separate test of whether a string looks like such a path.
 */
package ZenleDor;

import java.util.Vector;

class PathParser {
   private Vector<String> parts = null;
   private int index = 0;

   public void setPath(String path) {
      // path must be non-null; reading restarts from the first part.
      this.parts = splitPath(path);
      this.index = 0;
   }

   public String nextPart() {
      // Returns null once every part has been read.
      return this.parts != null && this.hasNext() ? this.parts.get(this.index++) : null;
   }

   public boolean hasNext() {
      return this.parts != null && this.index < this.parts.size();
   }

   public static boolean isPathExpression(String path) {
      if (ByteUtils.isNullOrEmpty(path)) {
         return false;
      } else if (path.charAt(0) == '$') {
         return true;
      } else if (path.charAt(0) == '/') {
         return false;
      } else if (path.indexOf("['") >= 0 && path.indexOf("']") > 0) {
         return true;
      } else {
         int dot = path.indexOf('.');
         // Example: a.b is a path, while a..b, a./b, .a and a. are not.
         return dot > 0 && path.length() > dot + 1 && path.charAt(dot + 1) != '.' && path.charAt(dot + 1) != '/';
      }
   }

   // Splits a path at dots and bracketed segments; quoted text is skipped over
   private static Vector<String> splitPath(String path) {
      Vector<String> result = new Vector<>();
      int start = 0;
      int length = path.length();
      char previous = '0';
      if (length <= 0) {
         return result;
      } else {
         for(int i = 0; i < length; ++i) {
            char current = path.charAt(i);
            switch(current) {
            // Text inside quotes is skipped, so dots and brackets in it do not split; an unclosed
            // quote leaves i unchanged.
            case '\'':
               for(int j = i + 1; j < length; ++j) {
                  if (path.charAt(j) == '\'') {
                     i = j;
                     break;
                  }
               }
               break;
            case '.':
               // Example: a..b gives a, .., b.
               if (previous == '.') {
                  result.add("..");
               } else if (i - start > 0) {
                  result.add(ByteUtils.substring(path, start, i));
               }

               start = i + 1;
               break;
            case '[':
               if (i - start > 0) {
                  result.add(ByteUtils.substring(path, start, i));
               }

               start = i;
               break;
            case ']':
               // A quoted key loses its [' and ']: a['b.c'][0] gives a, b.c and [0], while an
               // unquoted index keeps its brackets.
               if (previous == '\'') {
                  result.add(ByteUtils.substring(path, start + 2, i - 1));
               } else {
                  result.add(ByteUtils.substring(path, start, i + 1));
               }

               start = i + 1;
            }

            previous = current;
         }

         if (start < length) {
            result.add(ByteUtils.substring(path, start));
         }

         return result;
      }
   }
}
