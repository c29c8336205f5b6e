/*
 * Opens a cloud or network drive connection screen only when the user has at least one purchase
 * recorded in AppPurchase, and otherwise shows the purchase dialog. All the work happens in the
 * constructor, so creating an instance is the action and the object keeps no state.
 */
package com.ab.autoresizer.purchase

import android.content.Context
import com.ab.veedify.activities.drives.ConnectDropBoxActivity
import com.ab.veedify.activities.drives.ConnectGoogleDriveActivity
import com.ab.veedify.activities.drives.ConnectNASActivity
import com.ab.veedify.activities.drives.ConnectOneDriveActivity
import com.ab.veedify.purchase.AppPurchase

class ConnectIfPurchased(context: Context, type: Int) {
    init {
        if (AppPurchase.purchases.isNotEmpty()){
            // A type outside the four constants below matches no branch, so for a paying user
            // nothing happens.
            when(type){
                GOOGLE -> {
                    ConnectGoogleDriveActivity.start(context)
                }
                ONE_DRIVE -> {
                    ConnectOneDriveActivity.start(context)
                }
                DROP_BOX -> {
                    ConnectDropBoxActivity.start(context)
                }
                NAS -> {
                    ConnectNASActivity.start(context)
                }
            }
        }else{
            ShowPurchaseDialog(context)
        }
    }

    companion object {
        const val GOOGLE = 0
        const val ONE_DRIVE = 1
        const val DROP_BOX = 2
        const val NAS = 3
    }
}
