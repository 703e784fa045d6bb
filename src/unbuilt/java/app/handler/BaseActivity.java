/*
 * The constructor ties the "androidx:appcompat" saved-state key and a context-available listener
 * to this activity.
 */
package app.handler;

public abstract class BaseActivity extends f.k_2 {
    public BaseActivity() {
        getSavedStateRegistry().c("androidx:appcompat", new f.i_2(this));
        addOnContextAvailableListener(new f.j_2(this));
    }
}
