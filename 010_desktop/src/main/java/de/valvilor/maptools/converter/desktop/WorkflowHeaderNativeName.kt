package de.valvilor.maptools.converter.desktop

import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to AppLanguage.nativeName used by the workflow header.
private object WorkflowHeaderNativeName : PropertyReference1Impl(
    AppLanguage::class.java,
    "nativeName",
    "getNativeName()Ljava/lang/String;",
    0,
) {
    /**
     * Casting the receiver means anything other than an AppLanguage throws ClassCastException
     * instead of returning null.
     */
    override fun get(receiver: Any?): Any? = (receiver as AppLanguage).nativeName
}
