package okio

import android.util.CloseGuard
import java.util.StringJoiner

// Creates platform types that only exist on newer API levels.
public object NioSystemFileSystemExternalSyntheticApiModelOutline0 {
   /**
    * Java callers invoke these statically, without INSTANCE.
    */
   @JvmStatic
   public fun newCloseGuard(): CloseGuard {
      return CloseGuard()
   }

   /**
    * With no elements added, the joiner's toString returns prefix immediately followed by suffix.
    */
   @JvmStatic
   public fun newStringJoiner(delimiter: CharSequence, prefix: CharSequence, suffix: CharSequence): StringJoiner {
      return StringJoiner(delimiter, prefix, suffix)
   }
}
