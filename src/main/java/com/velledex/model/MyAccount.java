package com.velledex.model;

import com.gigya.android.sdk.account.models.GigyaAccount;

/**
 * The app's account model: the Gigya account scheme that GigyaBridge signs in and reads (UID,
 * profile email and names, signature timestamp and UID signature).
 */
public class MyAccount extends GigyaAccount {
}
