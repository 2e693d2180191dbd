/*
 * Receives each entry from MediaSessionHolder.report, logs its text under the OBNELIA_KEY tag, and
 * returns Unit.
 */
package callbacks

import android.util.Log

import app.core.ValueCallback

// MediaSessionHolder 가 보고한 항목을 로그로 찍는다.
class HolderCallback(private val activity: Any?, private val kind: Int) : ValueCallback {
    override fun invoke(value: Any?): Any {
        Log.i("OBNELIA_KEY", value.toString())
        return Unit
    }
}
