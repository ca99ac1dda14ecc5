/*
 * Builds a hash that starts at 1 and, for each appended value, multiplies by 31 and adds that
 * value's code; appendBoolean(true) on a new builder gives 32.
 */
package unnamed;

public class HashBuilder {

   static int hashPrime = 31;
   private int hash;


   public int getHash() {
      return this.hash;
   }
   
   public HashBuilder appendObject(Object obj) {
      this.hash = hashPrime * this.hash + (obj == null?0:obj.hashCode());
      return this;
   }
   
   public HashBuilder appendBoolean(boolean bool) {
      this.hash = hashPrime * this.hash + (bool?1:0);
      return this;
   }
   
   public HashBuilder() {
      this.hash = 1;
   }
}
