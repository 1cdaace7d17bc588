/*
 * Posts a lambda to the main thread's queue and returns whether posting succeeded.
 */
@file:JvmName("SDKExecutorsKt")

package evlaria

import android.os.Handler
import android.os.Looper

import com.google.android.gms.common.annotation.KeepForSdk

@KeepForSdk
fun runOnMainThread(command: () -> Unit) =
    Handler(Looper.getMainLooper()).post(command)
