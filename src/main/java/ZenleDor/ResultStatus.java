/*
 * Holds a source fixed at construction, a status code that starts at 0 and an exception that stays
 * null until setError.
 */
package ZenleDor;

class ResultStatus {
   private StatusSource source;
   private int code;
   private Exception error;

   public ResultStatus(StatusSource source) {
      this.source = source;
      this.code = 0;
   }

   public void setCode(int code) {
      this.code = code;
   }

   public void setError(Exception error) {
      this.error = error;
   }

   public int getCode() {
      return this.code;
   }

   public Exception getError() {
      return this.error;
   }
}
