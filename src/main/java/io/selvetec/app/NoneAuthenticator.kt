/*
 * Answers every account-authenticator request from the system with null, so no sign-in, token,
 * feature check or credential change is ever provided. The Authenticator service constructs it
 * with itself as the context and hands the system its binder; it holds no state, so one instance
 * can serve every bind.
 */
package io.selvetec.app

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.content.Context
import android.os.Bundle

/**
 * An account authenticator that supports nothing: every request is answered
 * with null.
 */
@Suppress("DEPRECATION")
class NoneAuthenticator internal constructor(authenticator: Authenticator) :
    AbstractAccountAuthenticator(authenticator) {
    override fun getAuthTokenLabel(authTokenType: String): String? = null
    override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String,
        authTokenType: String?, requiredFeatures: Array<String>?, options: Bundle?): Bundle? = null
    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account,
        options: Bundle?): Bundle? = null
    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String): Bundle? = null
    /**
     * Returns no token bundle for any account or token type, and ignores both the options and the
     * response callback.
     */
    override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account,
        authTokenType: String, options: Bundle?): Bundle? = null
    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account,
        features: Array<String>?): Bundle? = null
    override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account,
        authTokenType: String?, options: Bundle?): Bundle? = null
}
