/*
 * The "Me" tab: it wires rows to open drafts, open settings and start an image upload, keeps a
 * personal-ads switch stored in shared preferences, and shows the app version and a license badge.
 * Each resume re-reads the remote switch config to show or hide the upload row, starts a
 * background cache cleanup and recomputes the license text from entitlement preferences. An upload
 * runs pickWorksImage, then onActivityResult, then uploadWorks, which copies the picked content to
 * a cache file, compresses it and submits it. The uploading flag blocks a new pick while a submit
 * is in flight.
 */
package com.brarorio.nortemex.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import app.reward.Entitlement
import app.util.AppHelper
import com.brarorio.nortemex.R
import com.brarorio.nortemex.activity.MagicSettingActivity
import com.brarorio.nortemex.activity.PaintDraftActivity
import publish.PendingThumbStore
import publish.ResultCallback
import publish.SwitchConfig
import publish.UploadUtils
import java.io.File

class MeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Row clicks go through companion functions that take the fragment explicitly.
        view.findViewById<View>(R.id.me_drafts).setOnClickListener { openDrafts(this, it) }
        view.findViewById<View>(R.id.me_settings).setOnClickListener { openSettings(this, it) }
        view.findViewById<View>(R.id.me_upload).setOnClickListener { onUploadClick(this, it) }
        initPersonalAdsRow(view)
        // Version
        var version = ""
        // Any failure while reading package info leaves version empty, so the label reads just
        // "v".
        try {
            version = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName
        } catch (_: Throwable) {}
        view.findViewById<TextView>(R.id.me_version).text = "v$version"
    }

    override fun onResume() {
        super.onResume()
        // The callback re-applies visibility once the fetched config arrives, and the direct call
        // below applies whatever value is current.
        SwitchConfig.fetchConfig { applyUploadSwitch() }
        applyUploadSwitch()
        val appContext = requireContext().applicationContext
        // Only the application context is captured, so the thread holds no reference to the
        // fragment or its activity.
        Thread { AppHelper.cleanCacheDirs(appContext) }.start()
        updateLicenseStatus()
    }

    private fun applyUploadSwitch() {
        // The view may already be gone when the config callback fires, hence the null-safe lookup.
        view?.findViewById<View>(R.id.me_upload)?.visibility = if (SwitchConfig.uploadEnabled) View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Other request codes, a cancelled pick or a missing URI are ignored.
        if (requestCode == REQ_PICK_WORKS && resultCode == Activity.RESULT_OK && uri != null) {
            uploadWorks(uri)
        }
    }

    private fun pickWorksImage() {
        // A second pick is refused while a submit is pending.
        if (uploading) return
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        startActivityForResult(Intent.createChooser(intent, null), REQ_PICK_WORKS)
    }

    private fun uploadWorks(uri: Uri) {
        // The switch is checked again at upload time: if uploads were turned off meanwhile, the
        // row is hidden and nothing is sent.
        if (!SwitchConfig.uploadEnabled) { applyUploadSwitch(); return }
        val context = requireContext().applicationContext

        // Copy the picked image to a local temp file.
        val tempFile = File(context.cacheDir, "works_${System.currentTimeMillis()}.img")
        // A null stream from the resolver hits the elvis and returns without uploading, and copy
        // errors are logged and also abort.
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                tempFile.outputStream().use { input.copyTo(it) }
            } ?: return
        } catch (e: Throwable) { e.printStackTrace(); return }

        // compressImage yields a pair of the compressed file and its md5, or null on failure; the
        // temp copy is deleted either way before the result is checked.
        val result = UploadUtils.compressImage(tempFile.absolutePath)
        tempFile.delete()
        if (result == null) {
            Toast.makeText(requireContext(), R.string.upload_failed, Toast.LENGTH_SHORT).show()
            return
        }

        // The flag is set only after compression succeeds, so an early return never leaves it
        // stuck.
        uploading = true
        val compressed = result.first
        val md5 = result.second
        val thumbSourcePath = compressed.absolutePath

        // The callback clears the flag and deletes the compressed file on both outcomes. On
        // success with a work id it records a pending thumbnail for that id. Toasts use the
        // application context so they still show if the fragment has left.
        UploadUtils.submit(compressed, null, "", md5, object : ResultCallback {
            override fun onResult(success: Boolean, workId: String?, errorMsg: String?) {
                uploading = false
                if (success) {
                    workId?.let { PendingThumbStore.addPending(thumbSourcePath, "", it) }
                    compressed.delete()
                    Toast.makeText(context, R.string.upload_submitted, Toast.LENGTH_LONG).show()
                } else {
                    compressed.delete()
                    Toast.makeText(context, UploadUtils.errorMessageFor(errorMsg), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private var uploading = false

    /**
     * Returns early when the view or context is gone. For a paid premium tier, the remaining
     * seconds are rounded up to hours, e.g. 3601 s gives (3601+3599)/3600 = 2 hours. 90000 s gives
     * 25 hours, which is 24 or more, so it shows 25/24 = 1 day. Paid but not premium, or already
     * expired, shows 0 hours. Any exception is logged and leaves the texts unchanged.
     */
    private fun updateLicenseStatus() {
        val v = view ?: return
        val ctx = context ?: return
        val tvBadge = v.findViewById<TextView>(R.id.me_license_badge)
        val tvSub = v.findViewById<TextView>(R.id.me_license_sub)
        try {
            val isPaid = Entitlement.hasEntitlement(ctx, "unlimited_export")
            if (!isPaid) {
                tvBadge.setText(R.string.me_license_trial)
                tvSub.setText(R.string.me_license_none)
            } else {
                tvBadge.setText(R.string.me_license_paid)
                var hours = 0
                val sp = ctx.getSharedPreferences("app_entitlement_Preferences", Context.MODE_PRIVATE)
                if (sp.getString("tier", "free") == "premium") {
                    val secsLeft = sp.getLong("expires_at", 0L) -
                        Entitlement.serverTimeSeconds(sp)
                    if (secsLeft > 0) hours = ((secsLeft + 3599) / 3600).toInt()
                }
                tvSub.text = if (hours >= 24) getString(R.string.me_license_remaining_days, hours / 24)
                             else getString(R.string.me_license_remaining, hours)
            }
        } catch (e: Throwable) { e.printStackTrace() }
    }

    private fun initPersonalAdsRow(root: View) {
        val row = root.findViewById<View>(R.id.ad_enable_personal)
        root.findViewById<View>(R.id.me_ads_divider)
        val ctx = root.context
        val switch = root.findViewById<SwitchCompat>(R.id.enable_personal_ads)
        val sp = ctx.getSharedPreferences("app_ad_Preferences", Context.MODE_PRIVATE)
        // The saved state (default on) is set before the listener is attached, so loading it does
        // not write it back.
        switch.isChecked = sp.getBoolean("ad_personal_ads_enable", true)
        switch.setOnCheckedChangeListener { buttonView, isChecked ->
            saveAdPreference(ctx, buttonView, isChecked)
        }
        // Tapping the whole row flips the switch, which fires the listener above and saves the
        // change.
        row.setOnClickListener { toggleAdsSwitch(switch, it) }
    }

    companion object {
        /**
         * Request code matched in onActivityResult to recognise the image pick.
         */
        private const val REQ_PICK_WORKS = 2001

        @JvmStatic
        fun onUploadClick(fragment: MeFragment, view: View) {
            fragment.pickWorksImage()
        }

        @JvmStatic
        fun openDrafts(fragment: MeFragment, view: View) {
            val intent = Intent(fragment.requireContext(), PaintDraftActivity::class.java)
            fragment.startActivity(intent)
        }

        @JvmStatic
        fun openSettings(fragment: MeFragment, view: View) {
            val intent = Intent(fragment.requireContext(), MagicSettingActivity::class.java)
            fragment.startActivity(intent)
        }

        private fun toggleAdsSwitch(switch: SwitchCompat, view: View) {
            // Changing isChecked triggers the check-change listener, so row taps are persisted
            // too.
            switch.isChecked = !switch.isChecked
        }

        private fun saveAdPreference(ctx: Context, buttonView: CompoundButton?, isChecked: Boolean) {
            ctx.getSharedPreferences("app_ad_Preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("ad_personal_ads_enable", isChecked).apply()
        }
    }
}
