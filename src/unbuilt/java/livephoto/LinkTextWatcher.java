/*
 * A TextWatcher that acts only after the text changes, in one of two modes set by the constructor.
 * A fragment target gets the new text for validation, and a callback target is run with no
 * arguments. The before-change and on-change hooks do nothing in either mode.
 */
package livephoto;

import android.text.Editable;
import android.text.TextWatcher;

import com.brarorio.nortemex.widget.dialog.OnlineAddLinkDialogFragment;

public final class LinkTextWatcher implements TextWatcher {
   public final int action;
   public final Object target;

    /**
     * Fragment mode, action 1. Any action other than 0 takes this path in afterTextChanged.
     */
    public LinkTextWatcher(OnlineAddLinkDialogFragment fragment) {
        action = 1;
        target = fragment;
    }

   /**
    * Callback mode, action 0. A callback that is not a k5.h_2 fails here with a
    * ClassCastException.
    */
   public LinkTextWatcher(j5.a_2 callback) {
      action = 0;
      target = (k5.h_2) callback;
   }

   @Override
   public final void afterTextChanged(Editable editable) {
      switch (action){
         default: {
            OnlineAddLinkDialogFragment fragment = (OnlineAddLinkDialogFragment) target;
            String text;
            // A null editable, or a null from toString, is passed on as "", so validateInput gets
            // non-null text.
            if (editable != null) {
                text = editable.toString();
            } else {
                text = null;
            }

            if (text == null) {
                text = "";
            }

            fragment.validateInput(text);
            return;
         }

         case 0: {
            // The editable's content is ignored in this mode, and the callback runs on each
            // change.
            j5.a_2 callback = (j5.a_2) (k5.h_2) target;
            callback.invoke();
         }
      }

   }

   @Override
   public final void onTextChanged(CharSequence s, int start, int before, int count) {
      switch (action){
         default:
            return;

         case 0:

      }

   }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
         switch (action){
             default:
             case 0:
                 break;
         }
    }
}
