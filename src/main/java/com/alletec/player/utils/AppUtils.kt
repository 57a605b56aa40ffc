/*
 * Reports whether a package is installed by asking the package manager for its info; the not-found
 * exception means no.
 */
package com.alletec.player.utils

import android.content.Context
import android.content.pm.PackageManager

object AppUtils {
    fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
