// Stand-in for the measurement library's internal flag readers, which no served build offers under
// these names. Each reads its flag from a system property named after the class and method.
package com.google.android.gms.internal.measurement

private fun flag(name: String) = java.lang.Boolean.getBoolean(name)

object zznu {
    fun zzbd() = flag("zznu.zzbd")
    fun zzah(): Long = java.lang.Long.getLong("zznu.zzah", 0L)
    fun zzbn() = flag("zznu.zzbn")
}

object zzog {
    fun zzb() = flag("zzog.zzb")
}

object zzoh {
    fun zzc() = flag("zzoh.zzc")
}

object zzpl {
    fun zzg() = flag("zzpl.zzg")
    fun zzd() = flag("zzpl.zzd")
}

object zzpq {
    fun zzb() = flag("zzpq.zzb")
}
