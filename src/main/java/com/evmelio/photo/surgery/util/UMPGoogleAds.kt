/*
 * Runs the Google User Messaging Platform consent flow as soon as an instance is created and
 * reports the outcome through ConsentCallback. The steps chain in order: refresh the consent info,
 * show the consent form if one is required, then read the consent status. For an obtained status
 * it reads the IAB TCF strings that the consent SDK stores in default shared preferences to decide
 * whether ads may run and whether they may be personalized. When consent is required or
 * insufficient, it shows a blocking dialog that either restarts the flow or closes the app. The
 * companion helpers that read the consent strings can also be called on their own with any
 * Context.
 */
package com.evmelio.photo.surgery.util

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.evmelio.photo.surgery.R

/**
 * debug true resets stored consent before each info request, so the form flow is repeated on every
 * run.
 */
class UMPGoogleAds(
        private val activity: Activity,
        private val context: Context,
        private val callback: ConsentCallback,
        private val debug: Boolean = false
) {
    private val tag = " [ UMPGoogleAds ] "

    private val consentInfo: ConsentInformation

    // 동의 성공했는지 여부
    private var consentGranted: Boolean = false

    /**
     * Set to true in init before the asynchronous flow finishes, and overwritten by applyConsent
     * with its second argument.
     */
    private var consentChecked = false

    init {
        consentInfo = UserMessagingPlatform.getConsentInformation(context)
        consentChecked = true
        requestConsentInfo()
    }

    /**
     * The default body lets implementers ignore the result.
     */
    interface ConsentCallback {
        fun onConsentResult(consentSuccess: Boolean) {}
    }

    private fun requestConsentInfo() {
        val params = ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build()
        if (debug) {
            consentInfo.reset()
        }
        // Both the success and failure paths end in handleConsentStatus, so a failed update still
        // decides from whatever status the SDK already holds.
        consentInfo.requestConsentInfoUpdate(
                activity, params, { this@UMPGoogleAds.onConsentInfoUpdated() },
                { formError -> onConsentUpdateFailure(formError) })
    }

    /**
     * The form is shown only when the SDK says it is needed; its dismissal, with or without an
     * error, leads to the same status check.
     */
    private fun onConsentInfoUpdated() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                activity
        ) { formError -> onConsentUpdateSuccess(formError) }
    }

    private fun onConsentUpdateSuccess(formError: FormError?) {
        handleConsentStatus(formError)
    }

    private fun onConsentUpdateFailure(formError: FormError) {
        handleConsentStatus(formError)
    }

    /**
     * Delegates to the SDK, whose answer reflects the last completed consent update.
     */
    fun canRequestAds(): Boolean {
        return consentInfo?.canRequestAds() ?: false
    }

    /**
     * The error argument is not used; the decision rests only on the stored status and the TCF
     * strings.
     */
    private fun handleConsentStatus(formError: FormError?) {
        consentInfo?.let { consentInfo ->
            when (consentInfo.getConsentStatus()) {
                0 -> {
                    // Handle the unknown status
                    applyConsent(
                            false,
                            true
                    )
                }

                1 -> {
                    // Handle the not required status
                    applyConsent(
                            false,
                            true
                    )
                }

                2 -> {
                    // Handle the required status
                    showAdVersionDialog()
                }

                3 -> {
                    // Handle the obtained status
                    if (hasAdConsent(context)) {
                        // Ads count as granted only when the basic ad checks pass; the
                        // personalization check then sets the second flag, which applyConsent
                        // stores as consentChecked.
                        applyConsent(
                                true,
                                hasPersonalizedProvidersConsent(context)
                        )
                    } else {
                        showAdVersionDialog()
                    }
                }

                else ->                     // Handle the unknown status
                    applyConsent(
                            false,
                            true
                    )
            }
        }

    }

    fun getActivity(): Activity {
        return activity
    }

    fun getContext(): Context {
        return context
    }

    fun getCallback(): ConsentCallback {
        return callback
    }

    fun isDebug(): Boolean {
        return debug
    }

    fun isConsentGranted(): Boolean {
        return consentGranted
    }

    fun isConsentChecked(): Boolean {
        return consentChecked
    }

    fun isConsentApplied(): Boolean {
        return consentGranted
    }

    fun isConsentVerified(): Boolean {
        return consentChecked
    }

    // ==============
    // Helper Methods
    // ==============

    fun setConsentGranted(consentGranted: Boolean) {
        this.consentGranted = consentGranted
    }

    fun setConsentChecked(consentChecked: Boolean) {
        this.consentChecked = consentChecked
    }

    // =================
    // Privates Methods
    // =================

    private fun setConsentState(consentGranted: Boolean, consentChecked: Boolean) {
        this.consentGranted = consentGranted
        this.consentChecked = consentChecked
    }

    /**
     * The callback always receives true from this path, whatever the flags are, so listeners must
     * read isConsentGranted for the actual outcome; the dialog path never calls the callback.
     */
    private fun applyConsent(consentGranted: Boolean, consentChecked: Boolean) {
        setConsentState(consentGranted, consentChecked)
        callback.onConsentResult(true)
    }

    /**
     * REQUIRED means the SDK expects the app to offer a way to reopen the privacy options, for
     * example through showConsentForm.
     */
    fun isConsentRequired(): Boolean {
        return consentInfo!!.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    private fun showAdVersionDialog() {
        // A finishing activity cannot host the dialog, and the consent result is then never
        // delivered.
        if (activity.isFinishing) return

        val builder = AlertDialog.Builder(
                context,
                R.style.AppCompatAlertDialogStyle
        )

        builder.setMessage(
                "Currently, this app only has an ad version, and an ad-free purchase version is being prepared. We plan to provide an ad-free purchase version in the future. Thank you for your patience."
        )
        // Not cancelable, so the user must either change consent or quit.
        builder.setCancelable(false)
        // Resetting clears the stored consent, so the re-request shows the form again and the
        // whole flow reruns.
        builder.setNegativeButton(
                R.string.change_consent
        ) { dialog, which ->
            consentInfo.reset()
            requestConsentInfo()
        }
        // finishAffinity closes this activity and every activity below it in the same task.
        builder.setPositiveButton(
                R.string.quit
        ) { dialog, which -> activity.finishAffinity() }
        builder.show()
    }


    companion object {

        /**
         * flagNo is 1-based: flag 3 of "1011" reads index 2, which is '1', so true. A string
         * shorter than flagNo, including an empty one, gives false.
         */
        private fun checkBitString(input: String, flagNo: Int): Boolean {
            if (input.length < flagNo) return false
            return input[flagNo - 1] == '1'
        }

        // チェックする目的IDが1つでも同意を得ていなければfalse、すべて得ていればベンダーの同意の真偽値を返す
        private fun checkPurposesConsent(purposesSet: List<Int>, purposesConsent: String, ven: Boolean): Boolean {
            // Any missing purpose bit returns false at once; an empty list skips the loop and
            // returns only the vendor flag.
            purposesSet.forEach {
                if (!checkBitString(purposesConsent, it)) return false
            }
            // ベンダーが同意を得ている場合のみtrue
            return ven
        }

        // 各目的IDについて、Legitimate Interestまたは同意を（ベンダーの真偽値とあわせて）得ているかをチェックする
        private fun checkVendorsConsent(vendorsSet: List<Int>, purposesConsent: String, purposesLegitInt: String,
                                        ven: Boolean, leg: Boolean
        ): Boolean {
            // Each ID passes through either basis: its legitimate-interest bit together with the
            // vendor's legitimate interest, or its consent bit together with the vendor's consent;
            // the first ID that has neither fails the whole check.
            vendorsSet.forEach {
                when {
                    // 目的がLegitimate Interestsの対象で、ベンダーからLegitimate Interestsを得ている場合
                    checkBitString(purposesLegitInt, it) && leg -> {}
                    // 目的が同意の対象で、ベンダーから同意を得ている場合
                    checkBitString(purposesConsent, it) && ven -> {}
                    // いずれにも該当しない場合
                    else -> return false
                }
            }
            return true
        }

        /**
         * Reads the four TCF strings, with missing keys treated as empty strings, so that every
         * bit check on them returns false.
         */
        fun hasPersonalizedProvidersConsent(context: Context): Boolean {

            val preference = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            // 便宜上利用するものをPreferenceから取得する
            // ベンダーの同意
            val vendorsConsent = preference.getString(
                    "IABTCF_VendorConsents", ""
            ) ?: ""
            // 目的の同意
            val purposesConsent = preference.getString(
                    "IABTCF_PurposeConsents", ""
            ) ?: ""
            // ベンダーの正当な利益
            val vendorsLegitInt = preference.getString(
                    "IABTCF_VendorLegitimateInterests", ""
            ) ?: ""
            // 目的の正当な利益
            val purposesLegitInt = preference.getString(
                    "IABTCF_PurposeLegitimateInterests", ""
            ) ?: ""

            //GoogleのID(＝755)について有効であると実装されているかどうか
            val googleVendorConsent = checkBitString(vendorsConsent, 755)
            val googleVendorLegitInt = checkBitString(vendorsLegitInt, 755)

            // パーソナライズド広告の配信のための目的IDs
            val personalizedPurposesId = listOf(1, 3, 4)
            // データの利用目的
            val personalizedUseIds = listOf(2, 7, 9, 10)
            // Requires consent for purposes 1, 3 and 4 plus Google vendor consent, and either
            // basis for 2, 7, 9 and 10; with empty preferences the first check already gives
            // false.
            return checkPurposesConsent(personalizedPurposesId, purposesConsent, googleVendorConsent) &&
                    checkVendorsConsent(personalizedUseIds, purposesConsent, purposesLegitInt,
                            googleVendorConsent, googleVendorLegitInt)


        }

        fun isGdprApplicable(context: Context): Boolean {
            val preference = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            // A missing key defaults to 0, so an app that has no TCF data reports GDPR as not
            // applicable.
            return (preference.getInt("IABTCF_gdprApplies", 0) == 1)
        }

        /**
         * Same steps as hasPersonalizedProvidersConsent, except that only purpose 1 needs consent,
         * so it passes whenever the personalized check passes and sometimes when it does not.
         */
        fun hasAdConsent(context: Context): Boolean {

            val preference = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            // 便宜上利用するものをPreferenceから取得する
            // ベンダーの同意
            val vendorsConsent = preference.getString(
                    "IABTCF_VendorConsents", ""
            ) ?: ""
            // 目的の同意
            val purposesConsent = preference.getString(
                    "IABTCF_PurposeConsents", ""
            ) ?: ""
            // ベンダーの正当な利益
            val vendorsLegitInt = preference.getString(
                    "IABTCF_VendorLegitimateInterests", ""
            ) ?: ""
            // 目的の正当な利益
            val purposesLegitInt = preference.getString(
                    "IABTCF_PurposeLegitimateInterests", ""
            ) ?: ""

            //GoogleのID(＝755)について有効であると実装されているかどうか
            val googleVendorConsent = checkBitString(vendorsConsent, 755)
            val googleVendorLegitInt = checkBitString(vendorsLegitInt, 755)

            // 非パーソナライズド広告の配信
            val nonPersonalizedPurposesId = listOf(1)
            val personalizedUseIds = listOf(2, 7, 9, 10)
            return checkPurposesConsent(nonPersonalizedPurposesId, purposesConsent, googleVendorConsent) &&
                    checkVendorsConsent(personalizedUseIds, purposesConsent, purposesLegitInt,
                            googleVendorConsent, googleVendorLegitInt)
        }

        // 구글의 ump 동의 다이얼로그를 호출한다.
        fun showConsentForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
            // Opens the privacy options form so the user can review or change consent after the
            // first flow, and reports the dismissal to the listener.
            UserMessagingPlatform.showPrivacyOptionsForm(
                    activity, listener
            )
        }
    }
}
