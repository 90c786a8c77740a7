/*
 * Finds resource ids by name and type inside the context's own package, loads images from a fixed
 * assets folder, and converts between dp, sp and pixels. Every get*Id method delegates to
 * Resources.getIdentifier, which returns 0 when nothing matches. getString builds on getStringId
 * and turns any lookup failure into null. The conversions add 0.5 before truncating to an Int,
 * which rounds positive values to the nearest whole number.
 */
package com.britezo.sdk.helper

import android.content.Context
import android.graphics.drawable.Drawable
import io.github.aakira.napier.Napier

object ResourceUtils{
    /**
     * Looks only in mContext.packageName, so a name that matches no resource of this type gives 0.
     */
    fun getAttrId(mContext: Context,name: String?) :Int{
        return mContext.resources.getIdentifier(name, "attr", mContext.packageName)
    }
    fun getColorId(mContext: Context,name: String?) :Int{
        return mContext.resources.getIdentifier(name, "color", mContext.packageName)
    }
    fun getDimenId(mContext: Context,name: String?) :Int{
        return mContext.resources.getIdentifier(name, "dimen", mContext.packageName)
    }
    fun getDrawableId(mContext: Context,name: String?) :Int{
        return mContext.resources.getIdentifier(name, "drawable", mContext.packageName)
    }
    /**
     * Reads yhsdk/config/img/<imgName>, and use closes the stream after decoding. A missing file
     * or a decode error is logged and gives null.
     */
    fun loadDrawableFromAssets(context: Context, imgName: String): Drawable? {
        return try {
            val inputStream = context.assets.open("yhsdk/config/img/${imgName}")
            inputStream.use { Drawable.createFromStream(it, null) }
        } catch (e: Throwable) {
            Napier.e(e) { "getDrawableImg fail,${imgName}" }
            null
        }
    }
    fun getViewId(mContext: Context,name: String?) :Int{
        return mContext.resources.getIdentifier(name, "id", mContext.packageName)
    }
    fun getLayoutId(mContext: Context,name: String?) :Int{
        return mContext.resources.getIdentifier(name, "layout", mContext.packageName)
    }
    fun getMenuId(mContext: Context,name: String?) :Int{
        return mContext.resources.getIdentifier(name, "menu", mContext.packageName)
    }
    fun getStringId(mContext: Context,name: String?) :Int{
        return mContext.resources.getIdentifier(name, "string", mContext.packageName)
    }
    fun getString(mContext: Context,name: String) :String?{
        try {
            // An unknown name gives id 0, which makes getString throw. That exception is caught so
            // the method returns null.
            return mContext.getString(getStringId(mContext, name))
        }catch(e:Throwable){

        }
        return null
    }
    fun getStyleId(mContext: Context,name: String?) :Int{
        return mContext.resources.getIdentifier(name, "style", mContext.packageName)
    }
    fun dpToPx(context: Context,dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Example: 10dp at density 2.75 is 27.5 + 0.5, which becomes 28px.
        return (dpValue * scale + 0.5f).toInt()
    }

    fun pxToDp(context: Context,pxValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Example: 28px at density 2.75 is about 10.18 + 0.5, which truncates to 10dp.
        return (pxValue / scale + 0.5f).toInt()
    }
    fun pxToSp(context: Context, pxValue: Float): Int {
        // scaledDensity includes the user's font size setting, so sp conversions follow it while
        // dp conversions do not.
        val fontScale: Float = context.resources.displayMetrics.scaledDensity
        return (pxValue / fontScale + 0.5f).toInt()
    }
    fun spToPx(context: Context, spValue: Float): Int {
        val fontScale: Float = context.resources.displayMetrics.scaledDensity
        // Example: 14sp with a scaledDensity of 3.0 is 42 + 0.5, which becomes 42px.
        return (spValue * fontScale + 0.5f).toInt()
    }
}
