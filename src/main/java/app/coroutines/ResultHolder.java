package app.coroutines;

import app.common.ObjectTriple;

public abstract class ResultHolder {
   /**
    * Shared instance whose three slots are all null.
    */
   public static final ObjectTriple EMPTY = new ObjectTriple((Object) null, (Object)null, (Object)null, 3);
   public static ObjectTriple current;
}
