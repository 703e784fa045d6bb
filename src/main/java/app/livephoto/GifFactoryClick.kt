/*
 * Routes the GIF factory buttons by action: close, open the works list, pick the first or second
 * image through a system chooser, or start generation. Generation first validates the inputs. It
 * then spends one unit of the daily allowance stored in app_ad_Preferences, resets the activity's
 * result views and runs GifTask action 2 on a new thread, which posts its result back to the UI
 * thread.
 */
package app.livephoto

import android.content.Context
import android.content.Intent
import android.view.View
import com.brarorio.nortemex.R
import com.brarorio.nortemex.data.AdRewardHelper
import com.brarorio.nortemex.data.AppGlobals
import com.brarorio.nortemex.gif.GifFactoryActivity
import com.brarorio.nortemex.gif.GifWorksActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * GIF 工厂页按钮点击（按 action 分发：0=关闭，1=查看作品，2=选第一张图，3=选第二张图，其余=生成）。
 */
internal class GifFactoryClick(private val activity: GifFactoryActivity, private val action: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> {
                activity.finish()
            }
            1 -> {
                activity.startActivity(Intent(activity, GifWorksActivity::class.java))
            }
            2 -> {
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                }
                // This uses a different request code from the second-image pick, so the two
                // returned results can be told apart.
                activity.startActivityForResult(Intent.createChooser(intent, null), 4101)
            }
            3 -> {
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                }
                activity.startActivityForResult(Intent.createChooser(intent, null), 4102)
            }
            else -> {
                // A tap while running is true is ignored; this handler sets running just before
                // the worker starts.
                if (!activity.running) {
                    // The checks run in order and the first one that fails shows its toast. Card
                    // mode needs both images; other modes need the first image and at least two
                    // selected items.
                    if (activity.galleryMode != "card" && activity.firstImagePath == null) {
                        activity.showToast(activity.getString(R.string.gf_need_photo))
                    } else if (activity.galleryMode == "card" && (activity.firstImagePath == null || activity.secondImagePath == null)) {
                        activity.showToast(activity.getString(R.string.gf_need_two_photos))
                    } else if (activity.galleryMode != "card" && activity.selectedItems.size < 2) {
                        // For type 10 with fewer than two custom templates, the hint points the
                        // user to adding captions rather than selecting.
                        val hint = if (activity.selectedType == 10 && activity.templates.size < 2) activity.getString(R.string.gf_need_custom_captions) else activity.getString(R.string.gf_need_select)
                        activity.showToast(hint)
                    } else {
                        // The allowance is touched only after every input check passes, so a
                        // rejected tap costs nothing.
                        val prefs = activity.getSharedPreferences("app_ad_Preferences", Context.MODE_PRIVATE)
                        // Holding AdRewardHelper.lock, as RewardGate.countDailyExport also does,
                        // keeps this read-check-write on the preferences from interleaving with
                        // other code that uses the same lock.
                        val canProceed = synchronized(AdRewardHelper.lock) {
                            val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(System.currentTimeMillis()))
                            var count = prefs.getInt("gif_gen_count", 0)
                            // A new day resets the count to AppGlobals.gifDailyQuota, and
                            // this same call then uses one. With an allowance of 3, the first run
                            // of the day leaves 2.
                            if (today != prefs.getString("gif_gen_day", "")) {
                                count = AppGlobals.gifDailyQuota
                                prefs.edit().putString("gif_gen_day", today).putInt("gif_gen_count", count).apply()
                            } else {
                                // A negative stored count is treated as zero, so it blocks
                                // generation.
                                count = Math.max(count, 0)
                            }
                            // Each run takes one unit. At zero the run is refused and the stored
                            // count is left as it is.
                            if (count > 0) {
                                prefs.edit().putInt("gif_gen_count", count - 1).apply()
                                true
                            } else {
                                false
                            }
                        }
                        if (!canProceed) {
                            activity.showToast(activity.getString(R.string.gf_gen_quota_exhausted))
                        } else {
                            // The flags and views are reset before the thread starts, so the
                            // disabled button and the progress views stay visible for the whole
                            // run.
                            activity.generated = false
                            activity.running = true
                            activity.resultBox.removeAllViews()
                            activity.submitBtn.isEnabled = false
                            activity.progress.visibility = View.VISIBLE
                            activity.progressText.visibility = View.VISIBLE
                            // GifTask action 2 runs the generation off the main thread and hands
                            // its result to the UI thread itself.
                            Thread { GifTask(2, activity).invoke() }.apply {
                                name = "GifFactoryWork"
                                start()
                            }
                        }
                    }
                }
            }
        }
    }
}
