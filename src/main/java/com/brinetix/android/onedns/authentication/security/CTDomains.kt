package com.brinetix.android.onedns.authentication.security

class CTDomains {
    companion object {
        /**
         * The provider's hosts whose certificates get the certificate transparency check.
         */
        const val S_DOMAIN_CT_1_ALLOWED = "*.provider.example"
    }
}
